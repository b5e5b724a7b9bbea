/*
 * Builds a button background that shows the pressedId image while the button is pressed and
 * enabled, and the normalId image in every other state.
 */
package com.hj.nhkbz.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonSelector {
	public static StateListDrawable getDrawable(Context context, int normalId, int pressedId) {
		StateListDrawable sd = new StateListDrawable();
		Drawable normal = context.getResources().getDrawable(normalId);
		Drawable pressed = context.getResources().getDrawable(pressedId);

		// A StateListDrawable uses the first state set that matches. The pressed entry must come
		// first, and the empty set last catches the disabled state.
		sd.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		sd.addState(new int[] { android.R.attr.state_enabled }, normal);
		sd.addState(new int[] {}, normal);
		return sd;
	}
}
