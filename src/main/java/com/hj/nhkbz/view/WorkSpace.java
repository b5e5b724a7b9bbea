/*
 * Adds drag-to-scroll to ExerciseFlipper: onInterceptTouchEvent claims a gesture once the finger
 * passes the touch slop, onTouchEvent scrolls with it and snaps on release, and snapToScreen
 * reports screen changes.
 */
package com.hj.nhkbz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ExerciseFlipper that follows horizontal drags, snaps to the nearest screen on release and tells
 * its listener when the current screen changes.
 */
public class WorkSpace extends ExerciseFlipper {
	private OnWorkSpaceChanged listener;
	private float lastX;
	private float downX;
	private boolean dragging = false;
	private int touchSlop;

	public interface OnWorkSpaceChanged {
		void onChanged(int screen);
	}

	public WorkSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnWorkSpaceChangedListener(OnWorkSpaceChanged listener) {
		this.listener = listener;
	}

	@Override
	public void snapToScreen(int whichScreen) {
		int old = getCurScreen();
		super.snapToScreen(whichScreen);
		// Compares the screen before and after the snap, so a snap back to the same screen calls
		// no listener.
		if (getCurScreen() != old && listener != null)
			listener.onChanged(getCurScreen());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance is measured from the down point, not from the last move, so a slow drag
			// still crosses the slop.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left gives a positive delta and scrolls right; the scroll is
			// clamped to 0..(children-1)*width, for example 0..640 for three screens 320 px wide.
			int delta = (int) (lastX - ev.getX());
			lastX = ev.getX();
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(max, getScrollX() + delta)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			snapToDestination();
			break;
		}
		return true;
	}
}
