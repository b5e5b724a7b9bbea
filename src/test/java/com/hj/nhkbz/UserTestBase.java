package com.hj.nhkbz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Menu, key, dialog and toast steps shared by the menu, account and start tests. */
public abstract class UserTestBase extends AppTestBase {
	protected RoboMenu menu;

	/** Starts the app and turns down the update offer every start makes. */
	protected void launchPastUpdate() {
		launch();
		click(dialog(R.string.findNewVersion), DialogInterface.BUTTON_NEGATIVE);
	}

	protected void select(int id) {
		if (menu == null) {
			menu = new RoboMenu(library);
			library.onCreateOptionsMenu(menu);
		}
		library.onMenuItemSelected(0, menu.findItem(id));
	}

	/** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
	protected static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected AlertDialog loginDialog() {
		select(3);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void back() {
		library.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for a showing AlertDialog with this message. */
	protected AlertDialog dialog(int message) {
		String text = library.getString(message);
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& text.equals(shadowOf(d).getMessage().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void toast(int text) {
		assertEquals(library.getString(text), ShadowToast.getTextOfLatestToast());
	}

	protected void awaitToast(int text) {
		idleUntil(() -> library.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	protected void assertShelf() {
		assertNotNull(library.findViewById(R.id.library_workspace));
	}
}
