/*
 * Checks the download and storage rules: FileDownloader resumes only from rows that fit the temp
 * file, FileService updates rows instead of duplicating them, BookDB seeds and updates book
 * states, Page toggles its open book, and UnZip keeps entries inside the resource folder.
 */
package com.hj.nhkbz;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import com.hj.nhkbz.download.FileDownloader;
import com.hj.nhkbz.download.FileService;
import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.structure.NEJ;
import com.hj.nhkbz.utils.BookDB;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.UnZip;
import com.hj.nhkbz.view.BookView;
import com.hj.nhkbz.view.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadRuleTest extends AppTestBase {
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void downloaderResumesOnlyFromRecordsThatFit() throws Exception {
		String url = ConstantData.DOWNLOAD_URL + "/nhkbz_1_1_8.hj";
		byte[] zip = VolumeTest.archive("nhkbz_1_1_8");
		// Uses the same ceiling division as FileDownloader with three parts, so the seeded offsets
		// line up with its parts.
		int n = zip.length, block = (n + 2) / 3;
		// Part 2 is seeded as fully done, so its thread is never started.
		int[] pos = { 100, block, 5 };
		byte[] seeded = new byte[n], expected = zip.clone();
		for (int i = 0; i < 3; i++) {
			// The seeded bytes are 7 rather than the archive's, so the expected file shows which
			// ranges were kept instead of fetched again.
			Arrays.fill(seeded, i * block, i * block + pos[i], (byte) 7);
			Arrays.fill(expected, i * block, i * block + pos[i], (byte) 7);
		}
		File dir = new File(ConstantData.DOWNLOAD_DIR), tmp = new File(dir, "nhkbz_1_1_8.hj.tmp");
		dir.mkdirs();
		Files.write(tmp.toPath(), seeded);
		FileService rows = new FileService(app, 3);
		rows.save(url, Map.of(1, pos[0], 2, pos[1], 3, pos[2]), 1);
		List<Integer> sizes = new ArrayList<>();
		FileDownloader d = new FileDownloader(app, url, dir, 3, 1);
		assertEquals(tmp.getPath(), d.getFilePath());
		assertEquals(n, d.download(sizes::add));
		assertArrayEquals(expected, Files.readAllBytes(tmp.toPath()));
		assertEquals(n, (int) sizes.get(sizes.size() - 1));
		assertTrue(rows.getData(url, 1).isEmpty());

		rows.save(url, Map.of(1, pos[0], 2, pos[1], 3, pos[2]), 1);
		// A temp file one byte short fails the length check, so every part restarts and the 7s are
		// overwritten.
		Files.write(tmp.toPath(), Arrays.copyOf(seeded, n - 1));
		new FileDownloader(app, url, dir, 3, 1).download(null);
		assertArrayEquals(zip, Files.readAllBytes(tmp.toPath()));
	}

	@Test
	public void fileServiceUpdatesRowsItAlreadyHas() {
		FileService rows = new FileService(app, 2);
		rows.save("u", Map.of(1, 10, 2, 20), 4);
		rows.save("u", Map.of(1, 15, 2, 20), 4);
		rows.save("v", Map.of(1, 3), 5);
		assertEquals(Map.of(1, 15, 2, 20), rows.getData("u", 4));
		assertEquals(Map.of(1, 3), rows.getData("v", 5));
		assertTrue(rows.getData("u", 5).isEmpty());
		// Three rows in all: saving u/4 a second time added no rows.
		assertEquals(3, rows.getPath().size());
	}

	@Test
	public void bookDbFillsReadsAndUpdates() {
		BookDB db = new BookDB(app);
		assertEquals(0, db.read()[0].size());
		db.putData();
		LinkedList<BookInfo>[] books = db.read();
		// Each shelf page holds six books after putData, and the last book on page 2 spans 91 to
		// 100.
		assertEquals(6, books[0].size());
		BookInfo last = books[1].get(5);
		assertEquals(NEJ.nhkbz_2, last.getNCE());
		assertEquals(91, last.getFrom());
		assertEquals(100, last.getTo());
		assertEquals(ConstantData.DOWNLOAD_URL + "/nhkbz_2_91_100.hj", last.getPath());
		last.changeState();
		db.update(last);
		books = db.read();
		// Only the updated book changes state; its neighbours on both pages stay at 0.
		assertEquals(1, books[1].get(5).getState());
		assertEquals(0, books[1].get(4).getState());
		assertEquals(0, books[0].get(5).getState());
	}

	@Test
	public void pageTogglesAndMovesFocus() {
		launch();
		Page p = page(0);
		View a = book(0, 0).getBook(), b = book(0, 1).getBook();
		StringBuilder seen = new StringBuilder();
		for (View v : new View[] { a, a, a, b, a }) {
			p.doInClick(v);
			seen.append(VolumeTest.shown(book(0, 0), R.id.book_downimport) ? 'A' : '-')
					.append(VolumeTest.shown(book(0, 1), R.id.book_downimport) ? 'B' : '-').append(' ');
		}
		// Clicking a book shows its download button, clicking it again hides it, and clicking
		// another book moves the button there.
		assertEquals("A- -- A- -B A- ", seen.toString());
	}

	@Test
	public void unZipSkipsEntriesOutsideItsFolder() throws Exception {
		launch();
		File dir = new File(ConstantData.DOWNLOAD_DIR), zip = new File(dir, "nhkbz_1_1_8.hj");
		dir.mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// One normal entry, three that climb upward with .. and either / or a backslash, and
			// a\b.txt, which the assertions expect at a/b.txt.
			for (String name : new String[] { "nhkbz_1_1_8/list.bat", "../x", "nhkbz_1_1_8/../../y", "..\\w", "a\\b.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(1);
			}
		}
		BookView book = book(0, 0);
		new UnZip(zip, book).start();
		idleUntil(() -> book.getMode() == BookView.Mode.ready);
		String res = ConstantData.RESOURCE_DIR;
		assertTrue(new File(res, "nhkbz_1_1_8/list.bat").exists());
		assertTrue(new File(res, "a/b.txt").exists());
		// Nothing escaped into the download folder: res is its only entry, so the archive itself
		// is gone as well.
		assertArrayEquals(new String[] { "res" }, dir.list());
	}
}
