/*
 * Checks the parsing and mapping rules the lesson screens rely on, without the full app flow.
 * Article reads an AES-encrypted section file laid out by ConstantData.PARAMETERS. LRCUtils orders
 * and splits timed lines. The Setting dialog maps seek bar progress to text size and line spacing.
 * ExerciseView turns [u] and [br] tags into spans. Tests write into the static ConstantData, so
 * restore puts the four default section names back after each one.
 */
package com.hj.nhkbz;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.SeekBar;

import com.hj.nhkbz.structure.Article;
import com.hj.nhkbz.structure.Exercise;
import com.hj.nhkbz.structure.TimeLrc;
import com.hj.nhkbz.utils.AES;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.LRCUtils;
import com.hj.nhkbz.view.ExerciseView;
import com.hj.nhkbz.view.Setting;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules the lesson screens rest on: Article, LRCUtils/TimeLrc, Setting seek bars, ExerciseView.tagsToSpan. */
public class LessonRulesTest extends AppTestBase {

	@After
	public void restore() {
		ConstantData.PARAMETERS = new String[] { "*jianjie", "*yuanwen", "*yiwen", "*zhujie" };
		// Counts and English names go back to empty four-slot arrays, matching the four default
		// section names.
		ConstantData.PARAMETERS_NUM = new int[4];
		ConstantData.PARAMETERS_EN = new String[4];
	}

	@Test
	public void articleReadsSectionsAndKeepsAnswerWithShuffledOption() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		ConstantData.bookResourcePath = dir.getPath();
		ConstantData.position = 0;
		// The suffix after '#' picks how a section is read: plain text lands in getTexts,
		// '#shuangyu' in getShuangyus and '#lrc' in getLrclists, each at the index of its name
		// here (0, 1, 2).
		ConstantData.PARAMETERS = new String[] { "*a", "*b#shuangyu", "*c#lrc", "*exercise" };
		ConstantData.PARAMETERS_EN = new String[] { "a", "b", "c", "exercise" };
		ConstantData.PARAMETERS_NUM = new int[] { 1, 2, 3, 4 };
		// Each section ends with a lone '*'. An exercise block is '@title', then options split by
		// '|', then a 1-based answer, then an explanation. Answer 2 of A|B|C is B, and answer 3 of
		// A|B|C|D is C.
		String text = "*a\nx\n*\n*b#shuangyu\no1\n\nt1\no2\nt2\n*\n*c#lrc\n[00:02.00]q\n[00:01.00]p\n*\n"
				+ "*exercise\n@q1\nA|B|C\n2\nwhy\n@q2\nA|B|C|D\n3\nwhy2\n*\n";
		// The lesson file is written as AES hex text under the app's password, the form Article
		// decrypts.
		Files.write(new File(dir, "1.dat").toPath(), AES.encryptHexStr(text, ConstantData.password).getBytes());
		// Only the third section gets audio, named after the lesson and that section's English
		// name, as in 1_c. So getMp3urls is null at 0, the path at 2, and audioNum counts one.
		new File(dir, "1_c.hjmp3").createNewFile();
		Set<Integer> slots = new HashSet<>();
		// Options are shuffled on each read, so thirty reads are made. Every read must keep the
		// right option at getAnswer and the others in their written order. Across all reads the
		// answer must land in more than two slots.
		for (int n = 0; n < 30; n++) {
			Article a = new Article();
			assertEquals("x\n", a.getTexts()[0].toString());
			assertEquals("\n1. o1\n\nt1\n\n2. o2\n\nt2\n", a.getShuangyus()[1].toString());
			// Timed lines come back sorted by time: the 00:01 line p comes first though it is
			// written second.
			assertEquals("p", a.getLrclists()[2].get(0).getOriginal());
			assertNull(a.getMp3urls()[0]);
			assertEquals(dir + "/1_c.hjmp3", a.getMp3urls()[2]);
			assertEquals(1, ConstantData.audioNum);
			assertEquals(2, a.getExercise().size());
			for (Exercise e : a.getExercise()) {
				String right = e.getTitle().equals("q1") ? "B" : "C", rest = "";
				assertEquals(right, e.getOption(e.getAnswer()));
				for (int i = 0; i < e.getOptionNum(); i++)
					rest += i == e.getAnswer() ? "" : e.getOption(i);
				assertEquals(e.getOptionNum() == 3 ? "AC" : "ABD", rest);
				slots.add(e.getAnswer());
			}
			assertEquals("why", a.getExercise().get(0).getExplain());
		}
		assertTrue(slots.size() > 2);
	}

	@Test
	public void lrcTimesOrderAndSplit() throws Exception {
		LRCUtils u = new LRCUtils();
		// A line with two time tags gives two entries. The 'b^中B' line splits at '^', and the
		// untagged text splits where すみません ends and 对不起 begins. Untagged and malformed lines are
		// dropped, and nothing after the 'end*' line is kept.
		u.readLRC(new BufferedReader(new StringReader(
				"[01:02.50]b^中B\n[00:01][00:03.10]すみません对不起\nnoise\n[xx:yy]bad\nend*\n[00:00.10]after")));
		String got = "";
		for (TimeLrc t : u.lrclist)
			got += t.getTimePoint() + " " + t.getOriginal() + "|" + t.getTranslation() + ";";
		// Times are milliseconds: [00:01] gives 1000, [00:03.10] gives 3100, and [01:02.50] gives
		// 62*1000+500 = 62500, listed in ascending order.
		assertEquals("1000 すみません|对不起;3100 すみません|对不起;62500 b|中B;", got);
		// timeToLong returns -1 for text not in mm:ss form, such as '1-02'.
		assertEquals(-1, u.timeToLong("1-02"));
		TimeLrc t = new TimeLrc();
		// With no separator the whole string is the original and the translation is empty.
		t.setLrcString("abc");
		assertEquals("abc|", t.getOriginal() + "|" + t.getTranslation());
	}

	@Test
	public void settingSeekBarsMapToSizeAndSpacing() {
		ConstantData.width = 320;
		ConstantData.height = 480;
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Stored values of text size 22 and line spacing 18 are read back when the dialog is
		// built.
		a.getSharedPreferences("Settings", 0).edit().putInt("textSize", 22).putInt("lineSpacing", 18).commit();
		Setting s = new Setting(a, null);
		s.initView(a);
		s.show();
		SeekBar size = field(s, "textSizesb", SeekBar.class), spacing = field(s, "lineSpacingsb", SeekBar.class);
		// Progress is ten times the stored offset: size (22-10)*10 = 120, and spacing 18*10 = 180.
		assertEquals(120, size.getProgress());
		assertEquals(180, spacing.getProgress());
		assertEquals(22, s.getTextSize());
		size.setProgress(0);
		spacing.setProgress(0);
		assertEquals(10, s.getTextSize());
		assertEquals(0, s.getLineSpacing());
		// Progress is divided by ten with truncation: size 89 gives 10 + 8 = 18, and spacing 75
		// gives 7.
		size.setProgress(89);
		spacing.setProgress(75);
		assertEquals(18, s.getTextSize());
		assertEquals(7, s.getLineSpacing());
	}

	@Test
	public void exerciseUnderlinesTaggedParts() {
		ConstantData.width = 320;
		SpannableString s = new ExerciseView(Robolectric.buildActivity(Activity.class).setup().get())
				.tagsToSpan("a[u]bc[/u]d[u]ef[/u]g[u]hi[/u][br]j");
		assertEquals("abcdefghi\nj", s.toString());
		String got = "";
		for (UnderlineSpan u : s.getSpans(0, s.length(), UnderlineSpan.class))
			got += s.subSequence(s.getSpanStart(u), s.getSpanEnd(u)) + ";";
		// Three separate spans, one per pair, returned in text order.
		assertEquals("bc;ef;hi;", got);
	}
}
