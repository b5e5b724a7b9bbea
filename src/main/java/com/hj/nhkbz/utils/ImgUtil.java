package com.hj.nhkbz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Scales bitmaps, and draws the lesson numbers on the covers from digit images made in code.
 */
public class ImgUtil {
	public static Bitmap lesson;
	private static Bitmap[] digits;

	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		Matrix matrix = new Matrix();
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static void loadNumbers(Context context, int w, int h) {
		int size = Math.max(8, w / 30);
		lesson = textBitmap("Lesson", size);
		digits = new Bitmap[10];
		for (int i = 0; i < 10; i++)
			digits[i] = textBitmap(String.valueOf(i), size);
	}

	private static Bitmap textBitmap(String text, int size) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(size);
		p.setColor(Color.WHITE);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		Bitmap b = Bitmap.createBitmap((int) Math.ceil(p.measureText(text)) + 1, size + size / 3,
				Bitmap.Config.ARGB_4444);
		new Canvas(b).drawText(text, 0, size, p);
		return b;
	}

	/**
	 * Draws the digits of num from x, y and returns the x after the last one.
	 */
	public static int drawNum(int num, Canvas canvas, int x, int y) {
		for (char c : String.valueOf(num).toCharArray()) {
			Bitmap d = digits[c - '0'];
			canvas.drawBitmap(d, x, y, null);
			x += d.getWidth();
		}
		return x;
	}

	public static void releaseImg() {
		lesson = null;
		digits = null;
	}
}
