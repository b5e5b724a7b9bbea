/*
 * Exercises the options menu items through select: about (1), more apps (2), login (3) and share
 * (4). It also checks how BACK leaves the more-apps and register pages and asks before quitting.
 */
package com.hj.nhkbz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MenuTest extends UserTestBase {

	@Test
	public void aboutShowsPackageVersionAndTouchOrBackReturns() {
		launch();
		// About shows the package version. A touch on its page or BACK returns to the shelf and
		// removes the page.
		select(1);
		TextView version = library.findViewById(R.id.copyright_version);
		assertEquals("版本：1.0", version.getText().toString());
		((View) version.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertShelf();
		select(1);
		back();
		assertShelf();
		assertNull(library.findViewById(R.id.copyright_version));
	}

	@Test
	public void moreAppsListsServerAppsOpensLinkAndNeedsNetwork() {
		launch();
		select(2);
		ListView list = library.findViewById(R.id.recommend_listView);
		// The rows come from the server, so the test waits for three of them and for the icon to
		// differ from R.drawable.hj.
		idleUntil(() -> list.getChildCount() == 3);
		View row = list.getChildAt(0);
		assertEquals("日语五十音", ((TextView) row.findViewById(R.id.recommend_text_title)).getText().toString());
		assertEquals("平假名、片假名的读写练习", ((TextView) row.findViewById(R.id.recommend_text_desc)).getText().toString());
		ImageView icon = row.findViewById(R.id.recommend_image_icon);
		idleUntil(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.hj);

		// Tapping a row opens its link with ACTION_VIEW.
		row.performClick();
		Intent open = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://apps.example/app/kana", open.getDataString());

		// With no active network, opening more apps shows netNotAvailable instead.
		shadowOf(library.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		select(2);
		toast(R.string.netNotAvailable);
	}

	@Test
	public void shareSendsAppTextThroughChooser() {
		launch();
		select(4);
		Intent chooser = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(library.getString(R.string.shareTo), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backLeavesMoreAppsAndRegisterPagesThenConfirmsQuit() {
		// The update offer is declined first so that BACK reaches the pages under test.
		launchPastUpdate();
		select(2);
		back();
		assertShelf();

		// Declining login leaves the register page. Its email button shows child 1, and BACK steps
		// back one child, then to the shelf.
		click(loginDialog(), DialogInterface.BUTTON_NEGATIVE);
		library.findViewById(R.id.register_button_email).performClick();
		assertEquals(1, library.registerView.getCurrentChildId());
		back();
		assertEquals(0, library.registerView.getCurrentChildId());
		back();
		assertShelf();

		// BACK on the shelf asks sureQuit. The negative button keeps the activity, and the
		// positive one finishes it.
		back();
		click(dialog(R.string.sureQuit), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(library.isFinishing());
		back();
		click(dialog(R.string.sureQuit), DialogInterface.BUTTON_POSITIVE);
		assertTrue(library.isFinishing());
	}
}
