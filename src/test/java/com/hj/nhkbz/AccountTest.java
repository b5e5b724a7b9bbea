/*
 * Drives Library's login and register dialogs against StandInServer through the UserTestBase
 * helpers, checking toasts, ConstantData.hasLogin, menu titles and the DownloadSettings
 * preferences. The login cases cover empty fields, a wrong password, saved encrypted credentials,
 * the statistics post, auto login on a fresh start, and logout. The register case follows the
 * email path's field checks in order, then the mobile path with its SMS code, and ends on a
 * logged-in shelf.
 */
package com.hj.nhkbz;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.core.RegisterLogicProvider;
import com.hj.nhkbz.utils.AES;
import com.hj.nhkbz.utils.ConstantData;

import java.util.List;

import org.junit.Test;

import stubs.server.StandInServer;

public class AccountTest extends UserTestBase {

	/**
	 * Ticks remember so that a successful login stores the user in preferences, which the
	 * auto-login check later relies on.
	 */
	private AlertDialog login(String user, String pwd) {
		AlertDialog d = loginDialog();
		((EditText) d.findViewById(R.id.login_userid)).setText(user);
		((EditText) d.findViewById(R.id.login_password)).setText(pwd);
		((CheckBox) d.findViewById(R.id.login_remember_info)).setChecked(true);
		click(d, DialogInterface.BUTTON_POSITIVE);
		return d;
	}

	private SharedPreferences prefs() {
		return library.getSharedPreferences("DownloadSettings", Context.MODE_PRIVATE);
	}

	@Test
	public void loginWithEmptyFieldsToastsAndKeepsTheDialog() {
		launchPastUpdate();
		AlertDialog d = login("", "");
		toast(R.string.noUserName);
		// The dialog must stay on screen after the empty-name toast.
		assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
		login("tester", "");
		toast(R.string.noPassword);
		assertFalse(ConstantData.hasLogin);
	}

	@Test
	public void loginChecksAccountSavesUserAutoLogsInAndLogsOut() {
		launchPastUpdate();
		login("tester", "wrong");
		awaitToast(R.string.passwordWrong);
		assertFalse(ConstantData.hasLogin);

		// Posts are counted first so that only those sent by this login are searched for the user
		// and userid pair.
		int posts = StandInServer.posts().size();
		login("tester", "secret123");
		awaitToast(R.string.loginSuccess);
		assertTrue(ConstantData.hasLogin);
		assertEquals("注销", menu.getItem(2).getTitle().toString());
		assertEquals("tester", prefs().getString("user_name", null));
		assertEquals("20001", prefs().getString("user_id", null));
		String saved = prefs().getString("password", null);
		// The stored password must not be plain text, yet must decrypt back with
		// ConstantData.password.
		assertNotEquals("secret123", saved);
		assertEquals("secret123", AES.decryptHexStr(saved, ConstantData.password));
		List<String> after = StandInServer.posts();
		assertTrue(after.subList(posts, after.size()).stream().anyMatch(p -> p.contains("&user=tester&userid=20001&")));

		// Destroying and relaunching checks that the saved preferences alone log the user back in.
		controller.pause().stop().destroy();
		launch();
		idleUntil(() -> ConstantData.hasLogin);
		menu = null;
		select(3);
		toast(R.string.quitSuccess);
		assertFalse(ConstantData.hasLogin);
		assertEquals("登录", menu.findItem(3).getTitle().toString());
		assertFalse(prefs().getBoolean("autologin", true));
	}

	@Test
	public void registerByEmailAndByMobileThenBackLogsIn() {
		launchPastUpdate();
		click(loginDialog(), DialogInterface.BUTTON_NEGATIVE);
		View v = library.registerView.getView();
		v.findViewById(R.id.register_button_email).performClick();
		assertEquals(1, library.registerView.getCurrentChildId());
		assertEquals(View.GONE, v.findViewById(R.id.register_rl_phone).getVisibility());
		assertNotNull(((ImageView) v.findViewById(R.id.register_verifyImage)).getDrawable());

		View register = v.findViewById(R.id.register_button_register);
		// Each row holds the toast expected for the current state, then the field and text to fill
		// before the next click; the last row corrects the mismatched confirm password after the
		// passwordIsEqual toast.
		Object[][] steps = { { R.string.accountIsEmpty, R.id.register_edit_account, "mailuser" },
				{ R.string.passwordIsEmpty, R.id.register_edit_password, "pw1" },
				{ R.string.confirmpswIsEmpty, R.id.register_edit_confirm_psw, "pw2" },
				{ R.string.emailIsEmpty, R.id.register_edit_email, "a@qq.com" },
				{ R.string.verifyCodeIsEmpty, R.id.register_edit_verifyCode, code() },
				{ R.string.passwordIsEqual, R.id.register_edit_confirm_psw, "pw1" } };
		for (Object[] s : steps) {
			register.performClick();
			toast((Integer) s[0]);
			((EditText) v.findViewById((Integer) s[1])).setText((String) s[2]);
		}
		register.performClick();
		idleUntil(() -> library.registerView.getCurrentChildId() == 3);
		assertEquals(View.VISIBLE, v.findViewById(R.id.register_ll_activate).getVisibility());

		// Two backs lead from the activation screen to the chooser, child 0.
		back();
		back();
		assertEquals(0, library.registerView.getCurrentChildId());
		v.findViewById(R.id.register_button_mobile).performClick();
		((EditText) v.findViewById(R.id.register_edit_account)).setText("mobileuser");
		((EditText) v.findViewById(R.id.register_edit_verifyCode)).setText(code());
		register.performClick();
		toast(R.string.phoneIsEmpty);
		((EditText) v.findViewById(R.id.register_edit_mobile)).setText("13800000000");
		register.performClick();
		idleUntil(() -> library.registerView.getCurrentChildId() == 2);
		// Reads the expected SMS code from RegisterLogicProvider's private smsCode field.
		int sms = field(RegisterLogicProvider.getInstance(), "smsCode", Integer.class);
		((EditText) v.findViewById(R.id.register_edit_msgVerifyCode)).setText(String.valueOf(sms));
		v.findViewById(R.id.register_button_verify).performClick();
		assertEquals(3, library.registerView.getCurrentChildId());

		v.findViewById(R.id.register_button_back).performClick();
		assertShelf();
		assertTrue(ConstantData.hasLogin);
		toast(R.string.loginSuccess);
		idleUntil(() -> "mobileuser".equals(prefs().getString("user_name", null)));
		// Back on the shelf asks to confirm quitting instead of leaving.
		back();
		dialog(R.string.sureQuit);
	}

	/**
	 * The image verify code is read the same way, from the private verifyCode field.
	 */
	private static String code() {
		return field(RegisterLogicProvider.getInstance(), "verifyCode", String.class);
	}
}
