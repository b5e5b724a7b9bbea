/*
 * Drives the app end to end through Robolectric. It covers getting the sample volume nhkbz_1_1_8
 * ready, opening its lesson list and a lesson, and changing reading settings and keeping them. It
 * also covers the other section kinds a lesson can use and importing a volume through the file
 * browser. The helpers chain: lessons() launches, unzips the archive if the first book is not
 * ready, and waits for the list as the flipper's second child. lesson(i) then clicks a row and
 * returns the LyricList pushed as the third child. The child count of library.flipper tracks
 * depth: 1 for the shelf, 2 for the lesson list, 3 for a lesson. Private views are read by name
 * through field, so renaming them breaks these tests.
 */
package com.hj.nhkbz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.nhkbz.utils.BookDB;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.Player;
import com.hj.nhkbz.utils.UnZip;
import com.hj.nhkbz.view.BookView;
import com.hj.nhkbz.view.ExerciseFlipper;
import com.hj.nhkbz.view.ExerciseView;
import com.hj.nhkbz.view.ExplorerView;
import com.hj.nhkbz.view.LyricList;
import com.hj.nhkbz.view.WorkSpace;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Import, lesson list, lesson screen, reading settings, other section kinds. */
public class LessonTest extends AppTestBase {

	/**
	 * Writes the packed volume as nhkbz_1_1_8.hj in dir, creating dir first if needed, and returns
	 * the file for UnZip or the browser to consume.
	 */
	static File fetch(File dir) throws Exception {
		dir.mkdirs();
		File f = new File(dir, "nhkbz_1_1_8.hj");
		Files.write(f.toPath(), archive("nhkbz_1_1_8"));
		return f;
	}

	/**
	 * Clicking the cover of an unready book shows its buttons. The import button then opens the
	 * file browser, held in the BookView's private explorer field.
	 */
	ExplorerView explorer(BookView b) {
		b.getBook().performClick();
		b.getView().findViewById(R.id.book_import).performClick();
		return field(b, "explorer", ExplorerView.class);
	}

	/**
	 * Finds the browser row by its shown filename and clicks it, failing with that name when no
	 * row matches. Each row is built fresh from the adapter, so the text is read from a new view
	 * each time.
	 */
	void row(ExplorerView ex, String name) {
		ListView list = field(ex, "listView", ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.filename)).getText().equals(name)) {
				list.performItemClick(null, i, 0);
				return;
			}
		fail(name);
	}

	/**
	 * UnZip starts only when an earlier step has not already made the volume ready, and the wait
	 * below covers both cases.
	 */
	ListView lessons() throws Exception {
		launch();
		BookView b = book(0, 0);
		if (b.getMode() != BookView.Mode.ready)
			new UnZip(fetch(Environment.getExternalStorageDirectory()), b).start();
		idleUntil(() -> b.getMode() == BookView.Mode.ready);
		b.getBook().performClick();
		// Opening the list finishes on the main looper, so the second flipper child appears only
		// after idling.
		idleUntil(() -> library.flipper.getChildCount() == 2);
		return (ListView) library.findViewById(R.id.lesson_list);
	}

	LyricList lesson(int i) throws Exception {
		lessons().performItemClick(null, i, 0);
		idleUntil(() -> library.flipper.getChildCount() == 3);
		return (LyricList) library.flipper.getChildAt(2);
	}

	/**
	 * The lesson title is the first child of a list row.
	 */
	static String text(ListView l, int i) {
		return ((TextView) ((ViewGroup) l.getAdapter().getView(i, null, l)).getChildAt(0)).getText().toString();
	}

	@Test
	public void opensReadyVolumeToItsLessons() throws Exception {
		ListView list = lessons();
		// The list is the displayed child, holding the three lessons of this volume.
		assertEquals(1, library.flipper.getDisplayedChild());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("第2課 駅はどこですか", text(list, 1));
		// The list's back button and the BACK key both pop the list, leaving only the shelf shown.
		library.findViewById(R.id.lessonlist_back).performClick();
		assertEquals(1, library.flipper.getChildCount());
		book(0, 0).getBook().performClick();
		idleUntil(() -> library.flipper.getChildCount() == 2);
		library.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, library.flipper.getChildCount());
		assertEquals(0, library.flipper.getDisplayedChild());
	}

	@Test
	public void damagedLessonFilesShowToasts() throws Exception {
		ListView list = lessons();
		File dir = new File(ConstantData.RESOURCE_DIR, "nhkbz_1_1_8");
		list.performItemClick(null, 0, 0);
		idleUntil(() -> library.flipper.getChildCount() == 3);
		LyricList l = (LyricList) library.flipper.getChildAt(2);
		// Eleven seconds of playback runs past the ten-second track, so next becomes usable.
		field(l, "start", Button.class).performClick();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		// Lesson 2's file is replaced by short hex text that does not decrypt into a lesson. Going
		// next then returns to the list and releases the media player.
		Files.write(new File(dir, "2.dat").toPath(), "00ff".getBytes());
		field(l, "next", Button.class).performClick();
		idleUntil(() -> library.flipper.getChildCount() == 2);
		assertNull(l.player.mediaplayer);
		// A damaged file for the lesson being opened shows fileIsDamaged, and the list stays open
		// instead of the lesson.
		Files.write(new File(dir, "1.dat").toPath(), "00ff".getBytes());
		list.performItemClick(null, 0, 0);
		idleUntil(() -> library.getString(R.string.fileIsDamaged).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, library.flipper.getChildCount());
		library.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// A damaged list.bat makes opening the volume fail with listFileDamaged, leaving only the
		// shelf.
		Files.write(new File(dir, "list.bat").toPath(), "zz".getBytes());
		book(0, 0).getBook().performClick();
		idleUntil(() -> library.getString(R.string.listFileDamaged).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, library.flipper.getChildCount());
	}

	Dialog settings(LyricList l) {
		((ViewGroup) field(l, "titleRL", View.class)).getChildAt(2).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog d, int... ids) {
		for (int id : ids)
			d.findViewById(id).performClick();
	}

	@Test
	public void readingSettingsApplyAndAreKept() throws Exception {
		LyricList l = lesson(0);
		TextView title = field(l, "title", TextView.class);
		Dialog d = settings(l);
		// Three radio choices are picked. Size progress 85 and spacing 150 map to 10 + 85/10 = 18
		// and 150/10 = 15, the values asserted after confirming.
		click(d, R.id.radio1, R.id.radio5, R.id.radio8);
		((SeekBar) d.findViewById(R.id.textsize_seekbar)).setProgress(85);
		((SeekBar) d.findViewById(R.id.linespacing_seekbar)).setProgress(150);
		click(d, R.id.setting_sure);
		assertFalse(d.isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After layout each section's TextView has been resized to its measured height, so the new
		// size took effect.
		for (TextView s : field(l, "texts", TextView[].class))
			assertEquals(s.getMeasuredHeight(), s.getHeight());
		TextView t = field(l, "texts", TextView[].class)[1];
		assertEquals(18f, t.getTextSize(), 0);
		assertEquals(15f, t.getLineSpacingExtra(), 0);
		assertSame(Typeface.SERIF, t.getTypeface());
		field(l, "start", Button.class).performClick();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		// Eleven seconds into a ten-second track the audio is still playing from near its start,
		// with no next button. So the chosen play mode repeats the lesson.
		assertTrue(l.player.mediaplayer.isPlaying());
		assertTrue(l.player.mediaplayer.getCurrentPosition() < 2000);
		assertFalse(field(l, "next", Button.class).isShown());

		d = settings(l);
		// Cancel closes the dialog and discards the radio0 choice.
		click(d, R.id.radio0, R.id.setting_cancel);
		assertFalse(d.isShowing());
		d = settings(l);
		// With radio7 confirmed, the end of the track moves on to lesson 2 by itself.
		click(d, R.id.radio7, R.id.setting_sure);
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		idleUntil(() -> title.getText().toString().equals("第2課 駅はどこですか"));

		// Destroying the activity and relaunching through lesson(0) shows the settings are read
		// back from the Settings preferences.
		controller.pause().stop().destroy();
		l = lesson(0);
		assertEquals(18f, field(l, "texts", TextView[].class)[1].getTextSize(), 0);
		d = settings(l);
		// Stored size 18 comes back as (18-10)*10 = 80, not the 85 that was set, and spacing 15
		// comes back as 150.
		assertEquals(80, ((SeekBar) d.findViewById(R.id.textsize_seekbar)).getProgress());
		assertEquals(150, ((SeekBar) d.findViewById(R.id.linespacing_seekbar)).getProgress());
		assertEquals(R.drawable.radio1, shadowOf(d.findViewById(R.id.radio1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.radio1, shadowOf(d.findViewById(R.id.radio5).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.radio1, shadowOf(d.findViewById(R.id.radio7).getBackground()).getCreatedFromResId());
		// Default resets size to 14, spacing to 4, and align, font and playMode to 0. The BACK key
		// closes the dialog with those defaults applied and saved.
		click(d, R.id.setting_default);
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(d.isShowing());
		assertEquals(14f, field(l, "texts", TextView[].class)[1].getTextSize(), 0);
		assertEquals("{align=0, font=0, lineSpacing=4, playMode=0, textSize=14}",
				new TreeMap<>(library.getSharedPreferences("Settings", 0).getAll()).toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void lessonShowsSectionsAndPlays() throws Exception {
		LyricList l = lesson(0);
		TextView title = field(l, "title", TextView.class), cur = field(l, "currentTime", TextView.class);
		TextView[] texts = field(l, "texts", TextView[].class);
		LinkedList<TextView> tabs = field(l, "buttonlist", LinkedList.class);
		assertEquals("第1課 はじめまして", title.getText().toString());
		// Each of the four default section names gets a tab in this order.
		assertEquals("[简介, 原文, 译文, 注解]", tabs.stream().map(t -> t.getText()).collect(Collectors.toList()).toString());
		assertTrue(texts[1].getText().toString().startsWith("会話\n田中：はじめまして。田中です。"));
		assertTrue(texts[3].getText().toString().startsWith("注解\n1. はじめまして："));
		assertEquals("00:10", field(l, "totalTime", TextView.class).getText().toString());
		Button start = field(l, "start", Button.class);
		SeekBar bar = field(l, "seekBar", SeekBar.class);
		start.performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		idleUntil(() -> cur.getText().toString().equals("00:03"));
		// The bar runs in percent of the track: 3 s of 10 s is 30, and progress 50 seeks to 5000
		// ms.
		assertEquals(30, bar.getProgress());
		start.performClick();
		assertFalse(l.player.mediaplayer.isPlaying());
		bar.setProgress(50);
		ShadowLooper.idleMainLooper();
		// Seeking happens in onStopTrackingTouch, so that listener is called by hand after
		// setProgress.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper();
		assertEquals(5000, l.player.mediaplayer.getCurrentPosition());

		Player p = l.player;
		// Tapping a tab colours it black and the others white, and brings a new Player for that
		// section.
		tabs.get(1).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Color.BLACK, tabs.get(1).getCurrentTextColor());
		assertEquals(Color.WHITE, tabs.get(0).getCurrentTextColor());
		assertNotSame(p, l.player);
		assertEquals("原文", field(l, "columnTextView", TextView.class).getText().toString());
		p = l.player;
		WorkSpace ws = field(l, "workspace", WorkSpace.class);
		// Touches from x 300 to 99 are sent as down, three moves and up, which flips the workspace
		// one screen forward to section 2. This switch keeps the same Player.
		long t = SystemClock.uptimeMillis();
		ws.computeScroll();
		for (int x : new int[] { 300, 280, 200, 100, 99 })
			ws.dispatchTouchEvent(MotionEvent.obtain(t, t, x == 300 ? 0 : x == 99 ? 1 : 2, x, 100, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, ws.getCurScreen());
		assertEquals(Color.BLACK, tabs.get(2).getCurrentTextColor());
		assertSame(p, l.player);

		start.performClick();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		Button next = field(l, "next", Button.class), cancel = field(l, "cancel", Button.class);
		// Once the track ends, next and cancel replace the seek bar. Cancel hides them, and
		// playback is running again.
		assertTrue(next.isShown() && cancel.isShown() && !bar.isShown());
		cancel.performClick();
		assertFalse(next.isShown());
		assertTrue(l.player.mediaplayer.isPlaying());
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		// Next loads lesson 2 into the same LyricList and changes its title. Previous appears at
		// the end of that lesson and goes back.
		next.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		idleUntil(() -> title.getText().toString().equals("第2課 駅はどこですか"));
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertTrue(field(l, "previous", Button.class).isShown());
		field(l, "previous", Button.class).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		idleUntil(() -> title.getText().toString().equals("第1課 はじめまして"));
		// BACK from a lesson pops it and releases the media player.
		library.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(2, library.flipper.getChildCount());
		assertNull(l.player.mediaplayer);
	}

	@After
	public void restore() {
		// otherSectionKinds replaces the section list, so the defaults are put back after each
		// test.
		ConstantData.PARAMETERS = new String[] { "*jianjie", "*yuanwen", "*yiwen", "*zhujie" };
	}

	@Test
	public void otherSectionKinds() throws Exception {
		// The second section is read as timed lines, the third as paired sentences and the fourth
		// as exercises.
		ConstantData.PARAMETERS = new String[] { "*jianjie", "*lrc#lrc", "*duihua#shuangyu", "*exercise" };
		LyricList l = lesson(1);
		Spanned sy = (Spanned) field(l, "texts", TextView[].class)[2].getText();
		// Paired sentences are numbered, and each translation gets a green_classic span, three
		// spans for the three pairs.
		assertTrue(sy.toString().contains("\n1. すみません、駅はどこですか。\n") && sy.toString().contains("\n3. はい、銀行の隣ですよ。\n"));
		ForegroundColorSpan[] c = sy.getSpans(0, sy.length(), ForegroundColorSpan.class);
		assertEquals(3, c.length);
		assertEquals("对不起，请问车站在哪里？", sy.subSequence(sy.getSpanStart(c[0]), sy.getSpanEnd(c[0])).toString().trim());
		assertEquals(library.getColor(R.color.green_classic), c[0].getForegroundColor());

		ListView lrc = field(l, "lyricLists", ListView[].class)[1];
		// Seven timed lines in lesson 2's lyric section.
		assertEquals(7, lrc.getAdapter().getCount());
		((View) field(l, "buttonlist", LinkedList.class).get(1)).performClick();
		field(l, "start", Button.class).performClick();
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		// At 2.5 s the row tagged 1 is the current line and turns darkblue. Rows are found by
		// their index tag.
		idleUntil(() -> lrc.findViewWithTag(1) instanceof TextView
				&& ((TextView) lrc.findViewWithTag(1)).getCurrentTextColor() == library.getColor(R.color.darkblue));
		TextView line = (TextView) lrc.getAdapter().getView(4, null, lrc);
		assertEquals("はい、銀行の隣ですよ。", line.getText().toString());
		// Clicking a row seeks to that line's time, and row 4 starts at 5500 ms.
		line.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(5500, l.player.mediaplayer.getCurrentPosition());

		ExerciseView[] ex = field(l, "exerciseViews", ExerciseView[].class);
		// One ExerciseView per question, with titles numbered in order.
		assertEquals(3, ex.length);
		assertEquals("3.「隣」？", ((TextView) ex[2].getView().findViewById(R.id.exercise_title)).getText().toString());
		assertTrue(Arrays.stream(field(ex[2], "optionsText", TextView[].class)).anyMatch(t -> t.getText().toString().equals("となり")));
		int right = -1;
		// Options are shuffled, so the right one is found by its text before a wrong row is
		// picked.
		TextView[] opts = field(ex[0], "optionsText", TextView[].class);
		for (int i = 0; i < 4; i++)
			if (opts[i].getText().toString().equals("车站在哪里？"))
				right = i;
		View[] rows = field(ex[0], "selectionOptions", View[].class), marks = field(ex[0], "selections", View[].class);
		// A wrong choice shows the exercise_right mark on the right option and a mark on the
		// chosen one. It hides the other marks and shows the explanation.
		rows[(right + 1) % 4].performClick();
		assertEquals(View.VISIBLE, marks[right].getVisibility());
		assertEquals(R.drawable.exercise_right, shadowOf(marks[right].getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, marks[(right + 1) % 4].getVisibility());
		assertEquals(View.GONE, marks[(right + 2) % 4].getVisibility());
		TextView explain = (TextView) ex[0].getView().findViewById(R.id.exercise_explain);
		assertTrue(explain.getText().toString().startsWith("「どこ」是询问地点的疑问词"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(marks[right].getHeight() > 0 && explain.getHeight() > 0);
		ExerciseFlipper f = field(l, "exerciseFlipper", ExerciseFlipper.class);
		// Each view's next and previous buttons move the ExerciseFlipper one screen. computeScroll
		// finishes the first scroll before going back.
		ex[0].getNext().performClick();
		assertEquals(1, f.getCurScreen());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		f.computeScroll();
		ex[1].getPrevious().performClick();
		assertEquals(0, f.getCurScreen());

		TextView title = field(l, "title", TextView.class);
		// Moving between lessons rebuilds the exercise views, which must still get a height after
		// the switch.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		field(l, "previous", Button.class).performClick();
		idleUntil(() -> title.getText().toString().equals("第1課 はじめまして"));
		field(l, "start", Button.class).performClick();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		field(l, "next", Button.class).performClick();
		idleUntil(() -> title.getText().toString().equals("第2課 駅はどこですか"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(field(l, "exerciseViews", ExerciseView[].class)[0].getView().getHeight() > 0);

		// After BACK, reopening the first row shows lesson 1 again, not the lesson shown last.
		library.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		((ListView) library.findViewById(R.id.lesson_list)).performItemClick(null, 0, 0);
		idleUntil(() -> library.flipper.getChildCount() == 3);
		l = (LyricList) library.flipper.getChildAt(2);
		assertEquals("第1課 はじめまして", field(l, "title", TextView.class).getText().toString());
	}

	@Test
	public void importsVolumeWithTheFileBrowser() throws Exception {
		File root = Environment.getExternalStorageDirectory(), dl = new File(root, "dl");
		launch();
		BookView b = book(0, 0);
		ExplorerView ex = explorer(b);
		field(ex, "back", Button.class).performClick(); // empty storage: nothing above it
		// Back at the storage root leaves the dialog open and the book importing. Cancel or the
		// BACK key closes it and returns the book to unready.
		assertTrue(ex.getDialog().isShowing());
		assertEquals(BookView.Mode.importing, b.getMode());
		field(ex, "cancel", Button.class).performClick();
		assertFalse(ex.getDialog().isShowing());
		assertEquals(BookView.Mode.unready, b.getMode());
		ex = explorer(b);
		ex.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ex.getDialog().isShowing());
		assertEquals(BookView.Mode.unready, b.getMode());

		dl.mkdirs();
		ex = explorer(b);
		field(ex, "auto", Button.class).performClick();
		// the search walks the literal "/sdcard", which isn't this device's storage here
		idleUntil(() -> library.getString(R.string.connotFind).equals(ShadowToast.getTextOfLatestToast()));

		File zip = fetch(dl);
		new File(dl, "nhkbz_1_9_16.hj").createNewFile();
		row(ex, "dl");
		ListView list = field(ex, "listView", ListView.class);
		// Inside dl the browser lists its two files. Back then returns to the storage root,
		// listing every entry there.
		assertEquals(2, list.getAdapter().getCount());
		field(ex, "back", Button.class).performClick();
		assertEquals(root.listFiles().length, list.getAdapter().getCount());
		row(ex, "dl");
		// The empty nhkbz_1_9_16.hj is refused with an error toast.
		row(ex, "nhkbz_1_9_16.hj");
		assertEquals("书本文件错误", ShadowToast.getTextOfLatestToast());
		// Picking the archive closes the dialog and unpacks it. The archive is deleted afterwards,
		// and the book's state in BookDB becomes 1.
		row(ex, "nhkbz_1_1_8.hj");
		assertFalse(ex.getDialog().isShowing());
		idleUntil(() -> b.getMode() == BookView.Mode.ready);
		assertTrue(new File(ConstantData.RESOURCE_DIR, "nhkbz_1_1_8/2_lrc.hjmp3").exists());
		assertFalse(zip.exists());
		assertEquals(1, new BookDB(library).read()[0].get(0).getState());
	}
}
