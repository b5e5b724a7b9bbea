/*
 * Checks the shelf at launch: twelve volumes laid out six to a page on two workspace pages, the
 * page indicator, and a swipe to the second page.
 */
package com.hj.nhkbz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.hj.nhkbz.structure.NEJ;
import com.hj.nhkbz.view.WorkSpace;

import org.junit.Test;

public class ShelfTest extends AppTestBase {

	@Test
	public void startShowsTwelveVolumesOnTwoPagesAndSwipes() {
		launch();
		WorkSpace workspace = (WorkSpace) library.findViewById(R.id.library_workspace);
		assertEquals(2, workspace.getChildCount());
		assertEquals(NEJ.nhkbz_1, book(0, 0).getBookinfo().getNCE());
		// Volume ranges: the sixth book on the first page starts at 41, and the last book on the
		// second page ends at 100.
		assertEquals(41, book(0, 5).getBookinfo().getFrom());
		assertEquals(100, book(1, 5).getBookinfo().getTo());
		assertEquals(R.drawable.point_on,
				shadowOf(library.findViewById(R.id.library_point1).getBackground()).getCreatedFromResId());

		long t = SystemClock.uptimeMillis();
		// A drag 240 px left, from x 300 to 60, snaps to page 1 and moves point_on to the second
		// indicator.
		workspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 200, 0));
		workspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, 200, 0));
		assertEquals(1, workspace.getCurScreen());
		assertEquals(R.drawable.point_on,
				shadowOf(library.findViewById(R.id.library_point2).getBackground()).getCreatedFromResId());
	}
}
