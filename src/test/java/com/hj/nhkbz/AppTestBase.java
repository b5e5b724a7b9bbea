package com.hj.nhkbz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.view.BookView;
import com.hj.nhkbz.view.Page;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.StandInServer;

/**
 * Starts Library the way the start runner does: stand-in server up, SD card mounted, audio 10 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public abstract class AppTestBase {
	protected ActivityController<Library> controller;
	protected Library library;

	@Before
	public void device() {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// A new process would read the new device's storage; the class stays loaded between tests.
		ConstantData.DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/HJApp/nhkbz";
		ConstantData.RESOURCE_DIR = ConstantData.DOWNLOAD_DIR + "/res";
	}

	/** Starts the app and waits for the shelf. */
	protected Library launch() {
		controller = Robolectric.buildActivity(Library.class).setup();
		library = controller.get();
		idleUntil(() -> library.findViewById(R.id.library_workspace) != null);
		return library;
	}

	/** Runs the main looper, giving background work time, until the condition holds (10 s at most). */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A volume's archive as the stand-in serves it. */
	protected static byte[] archive(String name) throws IOException {
		try (InputStream in = new URL(ConstantData.DOWNLOAD_URL + "/" + name + ".hj").openStream()) {
			return in.readAllBytes();
		}
	}

	protected Page page(int i) {
		return (Page) field(library, "pages", Page[].class)[i];
	}

	protected BookView book(int page, int i) {
		return field(page(page), "bookviews", BookView[].class)[i];
	}

	protected static <T> T field(Object owner, String name, Class<T> type) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return type.cast(f.get(owner));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
