// Stand-in for the registration service's RegisterLogicProvider (com.core): only the members
// RegisterView calls. Plain and in-process: every answer goes through the listener on the
// caller's thread (register's after the call returns). Image codes, registered names and SMS
// codes live in this object only.
package com.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.core.listener.OnRegisterResultListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RegisterLogicProvider {
	private static RegisterLogicProvider instance;

	private final Random random = new Random();
	private OnRegisterResultListener listener;
	private String action = "";
	private String email = "";
	private String method = "";
	private String mobile = "";
	private String source = "";
	private int timeOut;
	private String userName = "";
	private String userPwd = "";
	private String verificationCode = "";

	// The 4-digit code drawn on the last image shown, null before any image.
	private String verifyCode;
	// Registered user names and their ids.
	private final Map<String, Integer> users = new HashMap<String, Integer>();
	private int nextUserId = 100001;
	// The 6-digit SMS code "sent" for each user id registered by mobile; smsCode is the last one.
	private final Map<Integer, Integer> smsCodes = new HashMap<Integer, Integer>();
	private int smsCode;

	public static synchronized RegisterLogicProvider getInstance() {
		if (instance == null)
			instance = new RegisterLogicProvider();
		return instance;
	}

	public void setOnRegisterResultListener(OnRegisterResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Makes a new random 4-digit code and hands it over drawn on a bitmap.
	 */
	public void showVerificationCode() {
		listener.getVericationCodeBegin();
		String code = String.valueOf(1000 + random.nextInt(9000));
		Bitmap bitmap;
		try {
			bitmap = drawCode(code);
		} catch (Exception e) {
			listener.getVericationCodeFail("验证码获取失败");
			return;
		}
		verifyCode = code;
		listener.getVericationCodeSuccess(bitmap);
	}

	private Bitmap drawCode(String code) {
		Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(235, 235, 220));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		for (int i = 0; i < 4; i++) {
			paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			canvas.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40), paint);
		}
		paint.setTextSize(26);
		paint.setFakeBoldText(true);
		for (int i = 0; i < code.length(); i++) {
			paint.setColor(Color.rgb(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
			canvas.drawText(code.substring(i, i + 1), 10 + i * 22, 28 + random.nextInt(8), paint);
		}
		return bitmap;
	}

	/**
	 * Checks the form against the last image code and the names already taken; a mobile
	 * registration also gets a 6-digit SMS code kept for verificationMobileCode.
	 */
	public void register() {
		listener.registerBegin();
		// Like the service's network call, the answer comes after register() returns, on the
		// caller's looper.
		new Handler().post(new Runnable() {
			public void run() {
				answerRegister();
			}
		});
	}

	private void answerRegister() {
		if (verifyCode == null || verificationCode == null
				|| !verifyCode.equalsIgnoreCase(verificationCode.trim())) {
			listener.registerFail("验证码错误");
			return;
		}
		int id;
		synchronized (users) {
			if (users.containsKey(userName)) {
				listener.registerFail("用户名已存在");
				return;
			}
			id = nextUserId++;
			users.put(userName, id);
			if ("register_by_mobile".equals(action)) {
				smsCode = 100000 + random.nextInt(900000);
				smsCodes.put(id, smsCode);
			}
		}
		listener.registerSuccess(String.valueOf(id));
	}

	/**
	 * Compares the code the user typed with the SMS code kept for that user id.
	 */
	public void verificationMobileCode(int userId, int code) {
		listener.verificationBegin();
		Integer sent;
		synchronized (users) {
			sent = smsCodes.get(userId);
		}
		if (sent != null && sent.intValue() == code) {
			listener.verificationSuccess("验证成功");
		} else {
			listener.verificationFail("短信验证码错误");
		}
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}
}
