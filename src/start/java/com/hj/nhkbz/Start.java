/*
 * Runs under Robolectric with native graphics on a 320x480 mdpi screen, so launching Library,
 * reading the shelf and drawing the window behave as they would on a small device.
 */
package com.hj.nhkbz;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.utils.BookDB;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.StandInServer;

/**
 * Starts Library as Android would, with the device's part done here: the stand-in server up, the
 * SD card mounted and audio files given a length. Prints the shelf and saves target/shelf.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source gets a 30000 ms duration, so the audio players see a fixed length.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		Library library = Robolectric.buildActivity(Library.class).setup().get();
		long end = System.currentTimeMillis() + 20000;
		// Polls for the workspace view for up to 20 s and runs main-looper tasks on each pass,
		// since background work posts back to that looper.
		while (library.findViewById(R.id.library_workspace) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle after the view appears runs the tasks posted in the meantime before the
		// shelf is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each array element is one shelf page, and state 1 is printed as ready.
		LinkedList<BookInfo>[] shelf = new BookDB(library).read();
		for (int page = 0; page < shelf.length; page++) {
			System.out.println("page " + (page + 1) + ":");
			for (BookInfo book : shelf[page])
				System.out.println("  " + book.getNCE() + " " + book.getFrom() + "-" + book.getTo()
						+ (book.getState() == 1 ? " ready" : " not downloaded"));
		}
		View root = library.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the png path is relative to the
		// working directory.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/shelf.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
