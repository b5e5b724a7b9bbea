/*
 * Builds the shared animations into static fields: 300 ms fades and 500 ms horizontal slides.
 */
package com.hj.nhkbz.utils;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Fade animations for the button groups and slides for the page switches.
 */
public class AnimationLoader {
	public static Animation inAnim;
	public static Animation outAnim;
	public static Animation leftin;
	public static Animation leftout;
	public static Animation rightin;
	public static Animation rightout;

	/**
	 * Must run before any field is read, since each stays null until then.
	 */
	public static void load(Context context) {
		inAnim = new AlphaAnimation(0.0f, 1.0f);
		inAnim.setDuration(300);
		outAnim = new AlphaAnimation(1.0f, 0.0f);
		outAnim.setDuration(300);
		leftin = slide(-1, 0);
		leftout = slide(0, -1);
		rightin = slide(1, 0);
		rightout = slide(0, 1);
	}

	private static Animation slide(float from, float to) {
		// X offsets are in parent widths: slide(-1, 0) starts one full width to the left and ends
		// in place, and Y stays at 0.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from,
				Animation.RELATIVE_TO_PARENT, to, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);
		anim.setDuration(500);
		return anim;
	}
}
