/*
 * Covers what a start does. The update offer downloads nhkbz.apk and starts its installer. A
 * download that cannot write its part file fails. Each start posts statistics, and a start
 * following nineteen counted ones asks to share. That count is held under openTimes in
 * DownloadSettings.
 */
package com.hj.nhkbz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.hj.nhkbz.utils.ConstantData;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

public class StartTest extends UserTestBase {

	@Test
	public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
		launch();
		// Two confirmations: accept the found version, then confirm the update.
		click(dialog(R.string.findNewVersion), DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.sureToUpdate), DialogInterface.BUTTON_POSITIVE);
		File apk = new File(ConstantData.DOWNLOAD_DIR, "nhkbz.apk");
		// The download ends as a complete zip named nhkbz.apk, with the .tmp part gone, and an
		// installer intent opens that file.
		try (ZipFile zip = new ZipFile(apk)) {
			assertNotNull(zip.getEntry("README.txt"));
		}
		assertFalse(new File(ConstantData.DOWNLOAD_DIR, "nhkbz.apk.tmp").exists());
		Intent install = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void failedUpdateDownloadOffersNoInstall() {
		// the part file can't be written: a directory stands in its place
		new File(ConstantData.DOWNLOAD_DIR, "nhkbz.apk.tmp").mkdirs();
		launch();
		click(dialog(R.string.findNewVersion), DialogInterface.BUTTON_POSITIVE);
		// The write fails, so downloadFailed is shown, the dialog is dismissed and the progress
		// bar is hidden.
		awaitToast(R.string.downloadFailed);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(library.findViewById(R.id.library_progressbar).isShown());
	}

	@Test
	public void startPostsStatisticsAndTwentiethStartAsksToShare() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("DownloadSettings",
				Context.MODE_PRIVATE);
		sp.edit().putInt("openTimes", 19).commit();
		// Only posts made by this start are checked, counted from the list's earlier size.
		int posts = StandInServer.posts().size();
		launch();
		click(dialog(R.string.shareToFriends), DialogInterface.BUTTON_POSITIVE);
		List<String> after = StandInServer.posts();
		assertTrue(after.subList(posts, after.size()).stream()
				.anyMatch(p -> p.startsWith("rnd=1&mac=") && p.contains("&ostype=1&apptype=55&")));
		// openTimes is reset to 0 once the share prompt has been shown.
		assertEquals(0, sp.getInt("openTimes", -1));
		Intent chooser = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(library.getString(R.string.shareTo), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
