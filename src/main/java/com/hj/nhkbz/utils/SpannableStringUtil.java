/*
 * Turns [h2] tagged text into styled headings within a SpannableStringBuilder.
 */
package com.hj.nhkbz.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class SpannableStringUtil {
	private static final String H2 = "[h2]";
	private static final String H2_END = "[/h2]";

	/**
	 * Styles each [h2]...[/h2] as a heading and removes the tags, so indexes are those of the
	 * text without tags.
	 */
	public static SpannableStringBuilder string2SpanStr(String text) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		int start;
		// Searching from the start each pass works because each pass deletes the tag it found;
		// after [h2] is removed, later indexes shift left by 4.
		while ((start = style.toString().indexOf(H2)) != -1) {
			style.delete(start, start + H2.length());
			int end = style.toString().indexOf(H2_END, start);
			// An [h2] with no closing tag is still removed, and the loop stops there, leaving the
			// rest unstyled.
			if (end == -1)
				break;
			style.delete(end, end + H2_END.length());
			style.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}
}
