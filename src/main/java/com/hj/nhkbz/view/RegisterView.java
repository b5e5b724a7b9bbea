/*
 * Builds the registration screen and drives it from a shared RegisterLogicProvider, whose results
 * come back through the listener methods this class implements. A ViewFlipper holds the steps: the
 * email or mobile button opens the form on child 1 and requests a captcha image. reg validates the
 * form, loads the provider with the request fields and calls register(). registerSuccess then
 * flips to child 2 to enter the SMS code on the mobile path, or to child 3 on the email path.
 * Visibility of rl_mobile decides the path throughout, and userId and email carry data from one
 * step to the next.
 */
package com.hj.nhkbz.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.core.RegisterLogicProvider;
import com.core.listener.OnRegisterResultListener;
import com.hj.nhkbz.Library;
import com.hj.nhkbz.R;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.LogUtil;

/**
 * 注册验证页面
 */
public class RegisterView implements OnRegisterResultListener {
	private InputMethodManager imm = null;
	/**
	 * Set by reg only on the email path; registerSuccess reads it to pick a mailbox link.
	 */
	private String email = "";
	/**
	 * Stays empty unless registerSuccess matches a known mail domain; while empty, the activate
	 * button does nothing.
	 */
	private String mailboxLoginUrl = "";
	/**
	 * Filled by registerSuccess; msgVerify parses it as an int, so before registration the parse
	 * of "" fails and the wrong-code toast is shown.
	 */
	String userId = "";
	Library context;
	View view;
	Resources res;
	public ViewFlipper vf;
	ProgressBar imageLoading;
	EditText edit_account;
	EditText edit_password;
	EditText edit_confirm_psw;
	EditText edit_email;
	EditText edit_mobile;
	EditText edit_verifyCode;
	EditText edit_msgVerifyCode;
	LinearLayout register_ll_reg;
	RelativeLayout rl_mobile;
	ImageView verifyImage;
	Button button_email;
	Button button_mobile;
	Button button_register;
	Button button_verify;
	Button button_back;
	RegisterLogicProvider mLogicProvider;
	ProgressDialog progressDialog;
	LinearLayout ll_activate;
	Button button_activate;

	public RegisterView(Library context) {
		this.context = context;
		view = View.inflate(this.context, R.layout.register, null);
		res=this.context.getResources();
		vf = (ViewFlipper) view.findViewById(R.id.register_viewflipper);
		imageLoading = (ProgressBar) view.findViewById(R.id.verifyImage_loading);
		edit_account = (EditText) view.findViewById(R.id.register_edit_account);
		edit_password = (EditText) view.findViewById(R.id.register_edit_password);
		edit_confirm_psw = (EditText) view.findViewById(R.id.register_edit_confirm_psw);
		edit_email = (EditText) view.findViewById(R.id.register_edit_email);
		edit_mobile = (EditText) view.findViewById(R.id.register_edit_mobile);
		edit_verifyCode = (EditText) view.findViewById(R.id.register_edit_verifyCode);
		edit_msgVerifyCode = (EditText) view.findViewById(R.id.register_edit_msgVerifyCode);
		register_ll_reg = (LinearLayout) view.findViewById(R.id.register_ll_reg);
		rl_mobile = (RelativeLayout) view.findViewById(R.id.register_rl_phone);
		verifyImage = (ImageView) view.findViewById(R.id.register_verifyImage);// 注册邮箱时的验证码图片
		verifyImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for a fresh captcha image; the outcome arrives through the
				// getVericationCode callbacks below.
				mLogicProvider.showVerificationCode();
			}
		});
		button_email = (Button) view.findViewById(R.id.register_button_email);// 邮箱注册
		button_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both register buttons open the same form on child 1 and differ only in
				// background and mobile row visibility, which reg and registerSuccess later test
				// with isShown.
				register_ll_reg.setBackgroundResource(R.drawable.bg02);
				rl_mobile.setVisibility(View.GONE);
				vf.setDisplayedChild(1);
				mLogicProvider.showVerificationCode();
			}
		});
		button_mobile = (Button) view.findViewById(R.id.register_button_mobile);// 手机注册
		button_mobile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				register_ll_reg.setBackgroundResource(R.drawable.bg03);
				rl_mobile.setVisibility(View.VISIBLE);
				vf.setDisplayedChild(1);
				mLogicProvider.showVerificationCode();
			}
		});
		button_register = (Button) view.findViewById(R.id.register_button_register);
		button_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reg();
			}
		});
		imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		button_verify = (Button) view.findViewById(R.id.register_button_verify);// 手机验证
		button_verify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				msgVerify();
			}
		});
		button_back = (Button) view.findViewById(R.id.register_button_back);//返回
		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//注册完成，返回登录
				RegisterView.this.context.loginAfterRegister(edit_account.getText().toString());
			}
		});
		// Provider results for captcha, register and verification requests all arrive through this
		// instance's listener methods.
		mLogicProvider = RegisterLogicProvider.getInstance();
		mLogicProvider.setOnRegisterResultListener(this);
		ll_activate = (LinearLayout) view.findViewById(R.id.register_ll_activate);
		button_activate = (Button) view.findViewById(R.id.register_button_activate);
		// Hidden until registerSuccess recognises the email domain and calls showButton.
		ll_activate.setVisibility(View.GONE);
		button_activate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//前往激活
				if(!"".equals(mailboxLoginUrl)){
					Uri uri = Uri.parse(mailboxLoginUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					RegisterView.this.context.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 验证手机验证码
	 */
	private void msgVerify(){
		// An empty code is caught here with its own toast before any parsing.
		if (TextUtils.isEmpty(edit_msgVerifyCode.getText())) {
			Toast.makeText(context, R.string.pleaseInputVerifyCode, 1000).show();
		}else{
			try{
				// Both userId and the typed code must parse as ints; a NumberFormatException, e.g.
				// for code "12a" or userId "", is caught and shown as a wrong code.
				mLogicProvider.verificationMobileCode(Integer.parseInt(userId), Integer.parseInt(edit_msgVerifyCode.getText().toString()));
			}catch (Exception e) {
				Toast.makeText(context, R.string.verifyCodeIsWrong, 1000).show();
			}
		}
	}
	
	/**
	 * 注册
	 */
	private void reg() {
		// Checks run in this order and only the first failure is reported, so with account and
		// password both empty only the account toast appears.
		if (TextUtils.isEmpty(edit_account.getText())) {
			Toast.makeText(context, R.string.accountIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_password.getText())) {
			Toast.makeText(context, R.string.passwordIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_confirm_psw.getText())) {
			Toast.makeText(context, R.string.confirmpswIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_email.getText())) {
			Toast.makeText(context, R.string.emailIsEmpty, 1000).show();
		} else if (rl_mobile.isShown() && TextUtils.isEmpty(edit_mobile.getText())) {
			Toast.makeText(context, R.string.phoneIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_verifyCode.getText())) {
			Toast.makeText(context, R.string.verifyCodeIsEmpty, 1000).show();
		} else if (!edit_password.getText().toString().equals(edit_confirm_psw.getText().toString())) {
			Toast.makeText(context, R.string.passwordIsEqual, 1000).show();
		}else{
			// The visible mobile row selects mobile registration; otherwise email registration is
			// sent.
			if(rl_mobile.isShown()){
				mLogicProvider.setAction("register_by_mobile");
			}else{
				mLogicProvider.setAction("register_by_email");
			}
			mLogicProvider.setEmail(edit_email.getText().toString().trim());
			mLogicProvider.setMethod("POST");
			// The mobile field is sent on both paths, possibly empty on the email path.
			mLogicProvider.setMobile(edit_mobile.getText().toString().trim());
			mLogicProvider.setSource(ConstantData.SOURCE);
			mLogicProvider.setTimeOut(5);
			mLogicProvider.setUserName(edit_account.getText().toString().trim());
			mLogicProvider.setUserPwd(edit_password.getText().toString().trim());
			mLogicProvider.setVerificationCode(edit_verifyCode.getText().toString());
			mLogicProvider.register();
			// The email is recorded only for email registration so registerSuccess can choose a
			// mailbox link from its domain.
			if(mLogicProvider.getAction().equals("register_by_email")){
				email=edit_email.getText().toString().trim();
			}
		}
	}

	@Override
	public void getVericationCodeBegin() {
		imageLoading.setVisibility(View.VISIBLE);
		verifyImage.setVisibility(View.GONE);
	}

	@Override
	public void getVericationCodeFail(String errorMessage) {
		imageLoading.setVisibility(View.GONE);
		verifyImage.setVisibility(View.VISIBLE);
		Toast.makeText(context, errorMessage, 1000).show();
	}

	@Override
	public void getVericationCodeSuccess(Bitmap bitmap) {
		imageLoading.setVisibility(View.GONE);
		verifyImage.setVisibility(View.VISIBLE);
		verifyImage.setImageBitmap(bitmap);
	}
	
	/**
	 * Returns the flipper's current step index, 0 to 3 for the pages this class uses.
	 */
	public int getCurrentChildId(){
		return vf.getDisplayedChild();
	}

	@Override
	public void registerBegin() {
		// A new dialog is made for each request; the key listener swallows Back so the user cannot
		// close it, leaving registerFail or registerSuccess to dismiss it.
		progressDialog=new ProgressDialog(context);
		progressDialog.setMessage(res.getString(R.string.onRegistering));
		progressDialog.show();
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dia, int keyCode, KeyEvent e) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	public View getView() {
		return view;
	}

	@Override
	public void registerFail(String errorResult) {
		// Depends on registerBegin having created progressDialog first.
		progressDialog.dismiss();
		Toast.makeText(context, errorResult, 1000).show();
	}

	@Override
	public void registerSuccess(String registerResult) {
		// The result string is kept as the user id that msgVerify later parses as an int.
		userId = registerResult;
		progressDialog.dismiss();
		// The mobile path goes to child 2 for the SMS code; the email path goes straight to child
		// 3.
		if(rl_mobile.isShown()){
			vf.setDisplayedChild(2);
		}else{
			LogUtil.d("tag", mLogicProvider.getAction());
			if(mLogicProvider.getAction().equals("register_by_email")){
				if(email.indexOf("@qq.") != -1){
					mailboxLoginUrl="http://mail.qq.com";
					showButton();
				} else if(email.indexOf("@126.") != -1){
					mailboxLoginUrl="http://mail.126.com";
					showButton();
				} else if(email.indexOf("@163.") != -1){
					mailboxLoginUrl="http://mail.163.com";
					showButton();
				} else if(email.indexOf("@gmail.") != -1){
					mailboxLoginUrl="http://mail.google.com";
					showButton();
				} else if(email.indexOf("@sina.") != -1){
					mailboxLoginUrl="http://mail.sina.com.cn";
					showButton();
				} else if(email.indexOf("@yahoo.") != -1){
					mailboxLoginUrl="http://mail.cn.yahoo.com";
					showButton();
				} else if(email.indexOf("@hotmail.") != -1 || email.indexOf("@live.") != -1){
					mailboxLoginUrl="http://mail.live.com";
					showButton();
				}
			}
			vf.setDisplayedChild(3);
		}
	}
	
	private void showButton(){
		ll_activate.setVisibility(View.VISIBLE);
	}

	@Override
	public void verificationBegin() {
		// Same non-cancellable dialog as registerBegin, dismissed by verificationFail or
		// verificationSuccess.
		progressDialog=new ProgressDialog(context);
		progressDialog.setMessage(res.getString(R.string.onVerifying));
		progressDialog.show();
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dia, int keyCode, KeyEvent e) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void verificationFail(String verificationResult) {
		progressDialog.dismiss();
		Toast.makeText(context, verificationResult, 1000).show();
	}

	@Override
	public void verificationSuccess(String verificationResult) {
		progressDialog.dismiss();
		// A verified phone ends on the same final page as the email path.
		vf.setDisplayedChild(3);
	}

}
