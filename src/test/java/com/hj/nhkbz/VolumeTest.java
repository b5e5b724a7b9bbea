/*
 * Exercises a volume's download life cycle on the shelf: button sets per state, a full download,
 * failures and the login gate, pause and resume, delete, and leaving mid-download. slowUrl points
 * a book at a local HttpServer that serves the archive whole or by Range. While hold is set, each
 * ranged request sends only K bytes, then blocks on the release latch, so a three-part download
 * stops at 3*K. stopSlow destroys the activity before releasing the latch and stopping the server.
 */
package com.hj.nhkbz;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.hj.nhkbz.download.FileService;
import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.structure.NEJ;
import com.hj.nhkbz.utils.BookDB;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.Player;
import com.hj.nhkbz.view.BookView;
import com.hj.nhkbz.view.BookView.Mode;
import com.hj.nhkbz.view.LyricList;
import com.hj.nhkbz.view.WorkSpace;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VolumeTest extends UserTestBase {
	/**
	 * Bytes each held part sends; three held parts give the 3*K progress that startSlow waits for.
	 */
	static final int K = 8000;
	HttpServer slow;
	/**
	 * Read once per request on server threads, so a request begun while held stays held.
	 */
	volatile boolean hold = true;
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Start offsets of ranged requests, added from server threads, hence the synchronized list.
	 */
	final List<Integer> starts = Collections.synchronizedList(new ArrayList<>());
	byte[] zip;

	@After
	public void stopSlow() {
		// leaving pauses a download still running, so it ends without failing into the next test
		if (controller != null)
			controller.pause().stop().destroy();
		release.countDown();
		if (slow != null)
			slow.stop(0);
	}

	/** Serves nhkbz_1_1_8 for the volume; while hold, each part sends K bytes then waits for release. */
	String slowUrl(BookView b) throws IOException {
		zip = archive("nhkbz_1_1_8");
		slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Daemon threads, so a handler still blocked cannot keep the JVM running.
		slow.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		slow.createContext("/", ex -> {
			try {
				String r = ex.getRequestHeaders().getFirst("Range");
				if (r == null) {
					ex.sendResponseHeaders(200, zip.length);
					ex.getResponseBody().write(zip);
				} else {
					// Parses 'bytes=a-b' after the six-character prefix. The end is inclusive, so
					// the length is b - a + 1.
					String[] p = r.substring(6).split("-");
					int a = Integer.parseInt(p[0]), len = Integer.parseInt(p[1]) - a + 1;
					boolean h = hold;
					starts.add(a);
					ex.sendResponseHeaders(206, len);
					// A held part declares the full length but writes only K bytes, then waits up
					// to 10 s, so the client sees a stalled transfer.
					ex.getResponseBody().write(zip, a, h ? K : len);
					ex.getResponseBody().flush();
					if (h)
						release.await(10, SECONDS);
				}
				ex.close();
			} catch (Exception e) {
			}
		});
		slow.start();
		// The book's url is replaced so its download goes to this server.
		return b.getBookinfo().url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/nhkbz_1_1_8.hj";
	}

	/**
	 * Matches by substring, unlike the inherited dialog(int), since the size message carries a
	 * number.
	 */
	static AlertDialog dialog(String text) {
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(BookView b, int button) {
		// A long click shows the state buttons, and the given button is then clicked.
		b.getBook().performLongClick();
		b.getView().findViewById(button).performClick();
	}

	static boolean shown(BookView b, int id) {
		return b.getView().findViewById(id).getVisibility() == android.view.View.VISIBLE;
	}

	static Bitmap cover(BookView b) {
		return ((BitmapDrawable) b.getBook().getDrawable()).getBitmap();
	}

	AlertDialog askSize(BookView b) {
		press(b, R.id.book_download);
		return dialog("立即下载");
	}

	void download(BookView b) {
		click(askSize(b), AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> b.getMode() == Mode.ready);
	}

	void startSlow(BookView b) throws IOException {
		slowUrl(b);
		click(askSize(b), AlertDialog.BUTTON_POSITIVE);
		// Progress counts bytes: three held parts of K each.
		idleUntil(() -> b.getSeekBar().getProgress() == 3 * K);
	}

	@Test
	public void selectingTogglesTheButtonsOfItsState() throws Exception {
		BookDB db = new BookDB(RuntimeEnvironment.getApplication());
		db.putData();
		// The updated row makes book(0, 1) show the delete buttons of a finished volume.
		db.update(new BookInfo(NEJ.nhkbz_1, 1, 9, 16, ""));
		launchPastUpdate();
		BookView fresh = book(0, 0), done = book(0, 1);
		// A click on an unready book shows download and import, and a long click hides them again.
		fresh.getBook().performClick();
		assertTrue(shown(fresh, R.id.book_downimport));
		fresh.getBook().performLongClick();
		assertFalse(shown(fresh, R.id.book_downimport));
		done.getBook().performLongClick();
		assertTrue(shown(done, R.id.book_deleterl));
		assertFalse(shown(done, R.id.book_downimport));

		startSlow(fresh);
		fresh.getBook().performClick();
		assertTrue(shown(fresh, R.id.book_pauserl));
		// A click while downloading shows pause and toasts the percent. That is 3*K bytes over the
		// archive length, times 100, truncated to int.
		assertEquals(library.getString(R.string.downloadProgress) + (int) (3f * K / zip.length * 100) + "%",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadMakesTheVolumeReady() throws Exception {
		launchPastUpdate();
		BookView b = book(0, 0);
		Bitmap before = cover(b);
		// a locale whose decimal mark is a comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		AlertDialog ask;
		try {
			ask = askSize(b);
		} finally {
			Locale.setDefault(locale);
		}
		// Size is in MB to two places: length / 10485.76 is rounded, then divided by 100. The
		// message must use a dot even though the German locale was active when it was built.
		assertEquals("该文件的大小为 " + Math.round(archive("nhkbz_1_1_8").length / 10485.76) / 100.0 + "M，立即下载？",
				shadowOf(ask).getMessage());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shown(b, R.id.book_seekbarrl));
		idleUntil(() -> b.getMode() == Mode.ready);
		assertFalse(shown(b, R.id.book_seekbarrl));
		assertEquals(1, new BookDB(library).read()[0].get(0).getState());
		assertTrue(new File(ConstantData.RESOURCE_DIR + "/nhkbz_1_1_8/list.bat").exists());
		// The archive is gone from DOWNLOAD_DIR after unpacking, and the cover has changed.
		assertEquals(0, new File(ConstantData.DOWNLOAD_DIR).listFiles(File::isFile).length);
		assertFalse(cover(b).sameAs(before));
	}

	@Test
	public void downloadErrorsAndBackRowLogin() throws Exception {
		launchPastUpdate();
		ConnectivityManager cm = (ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no network, download toasts netNotAvailable and the book stays unready.
		shadowOf(cm).setActiveNetworkInfo(null);
		press(book(0, 0), R.id.book_download);
		assertEquals(library.getString(R.string.netNotAvailable), ShadowToast.getTextOfLatestToast());
		assertEquals(Mode.unready, book(0, 0).getMode());
		shadowOf(cm).setActiveNetworkInfo(net);

		BookView cut = book(0, 0);
		startSlow(cut);
		// Stopping the server mid-transfer fails the download back to unready with downloadFailed
		// and hides the progress row.
		slow.stop(0);
		idleUntil(() -> cut.getMode() == Mode.unready);
		toast(R.string.downloadFailed);
		assertFalse(shown(cut, R.id.book_seekbarrl));

		BookView missing = book(0, 1);
		// The second volume's download ends in connectFailed and it stays unready.
		press(missing, R.id.book_download);
		String failed = library.getString(R.string.connectFailed);
		idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Mode.unready, missing.getMode());

		BookView back = book(0, 3);
		// The fourth volume asks for login first. After logging in, the size prompt appears and
		// the book is downloading.
		press(back, R.id.book_download);
		click(dialog(library.getString(R.string.loginFirst)), AlertDialog.BUTTON_POSITIVE);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.login_userid)).setText("tester");
		((EditText) login.findViewById(R.id.login_password)).setText("secret123");
		click(login, AlertDialog.BUTTON_POSITIVE);
		dialog("立即下载");
		assertEquals(Mode.downloading, back.getMode());
	}

	@Test
	public void pausedDownloadResumesFromSavedParts() throws Exception {
		launchPastUpdate();
		BookView b = book(0, 0);
		startSlow(b);
		press(b, R.id.book_pause);
		assertEquals(Mode.unready, b.getMode());
		assertFalse(shown(b, R.id.book_seekbarrl));
		// FileService(library, 3) reads the saved progress per part: parts 1 to 3 each hold K
		// bytes after the pause.
		FileService rows = new FileService(library, 3);
		String url = b.getBookinfo().getPath();
		assertEquals(Map.of(1, K, 2, K, 3, K), rows.getData(url, 1));

		hold = false;
		release.countDown();
		starts.clear();
		download(b);
		// Each part is (length + 2) / 3 bytes. Resumed requests start K bytes into each part, at
		// K, block+K and 2*block+K, so saved bytes are not fetched again. For a length of 30000
		// that is 8000, 18000 and 28000. The saved rows are cleared once the download is done.
		int block = (zip.length + 2) / 3;
		List<Integer> s = new ArrayList<>(starts);
		Collections.sort(s);
		assertEquals(List.of(K, block + K, 2 * block + K), s);
		assertTrue(rows.getData(url, 1).isEmpty());
		assertTrue(new File(ConstantData.RESOURCE_DIR + "/nhkbz_1_1_8/3.dat").exists());
	}

	@Test
	public void deleteReturnsTheVolumeToDownload() {
		launchPastUpdate();
		BookView b = book(0, 0);
		Bitmap before = cover(b);
		download(b);
		b.getBook().performLongClick();
		assertTrue(shown(b, R.id.book_deleterl));
		b.getView().findViewById(R.id.book_delete).performClick();
		// Delete empties the volume's directory, resets its state in BookDB to 0 and restores the
		// original cover.
		assertEquals(0, new File(ConstantData.RESOURCE_DIR + "/nhkbz_1_1_8").list().length);
		assertEquals(0, new BookDB(library).read()[0].get(0).getState());
		assertFalse(shown(b, R.id.book_deleterl));
		assertTrue(cover(b).sameAs(before));
		b.getBook().performLongClick();
		assertTrue(shown(b, R.id.book_downimport));
	}

	@Test
	public void leavingPausesAudioSavesThePageAndPausesDownloads() throws Exception {
		launchPastUpdate();
		download(book(0, 0));
		BookView loading = book(0, 1);
		startSlow(loading);
		book(0, 0).getBook().performClick();
		idleUntil(() -> library.flipper.getChildCount() == 2);
		ListView lessons = library.flipper.getChildAt(1).findViewById(R.id.lesson_list);
		lessons.performItemClick(null, 0, 0);
		idleUntil(() -> library.flipper.getChildCount() == 3);
		LyricList lesson = (LyricList) library.flipper.getChildAt(2);
		field(lesson, "start", android.widget.Button.class).performClick();
		Player player = field(lesson, "player", Player.class);
		assertTrue(player.mediaplayer.isPlaying());
		((WorkSpace) library.findViewById(R.id.library_workspace)).snapToScreen(1);

		// Pausing and stopping the activity pauses the audio and saves shelf page 1 under
		// 'screen'. Destroy then pauses the running download back to unready.
		controller.pause().stop();
		assertFalse(player.mediaplayer.isPlaying());
		assertEquals(1, library.getSharedPreferences("Settings", 0).getInt("screen", 0));
		controller.destroy();
		assertEquals(Mode.unready, loading.getMode());
		assertFalse(shown(loading, R.id.book_seekbarrl));

		// A new launch opens on the saved page.
		launch();
		assertEquals(1, ((WorkSpace) library.findViewById(R.id.library_workspace)).getCurScreen());
	}
}
