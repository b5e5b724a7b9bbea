/*
 * Lays its children side by side in one horizontal strip and moves between them as pages, either
 * at once with setToScreen or smoothly with a Scroller that snapToScreen starts and computeScroll
 * advances frame by frame. Each scroll also sets a rotation angle from the x offset, which
 * drawScreen uses to tilt a page about the Y axis. The current page index is read from the
 * "Settings" preferences at construction and written back by saveCurrentScreen, and onMeasure
 * scrolls to it on every measure pass.
 */
package com.hj.nhkbz.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ExerciseFlipper extends ViewGroup {
	private Scroller mScroller;// 滚动辅助类,提供值
	private int mCurScreen;// 当前屏幕索引
	private int currentDegree = 0;// 当前角度
	/**
	 * Degrees per pixel of scroll; scrollTo multiplies the x offset by it.
	 */
	private int degreeOffset = 5;//角速度
	private boolean move = false;//标志是否在滚动
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	private static final String STORE_NAME = "Settings";
	public ExerciseFlipper(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		settings = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		mScroller = new Scroller(context);
		mCurScreen = settings.getInt("screen", 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int childCount = getChildCount();
		int childLeft = 0;
		// Children flagged GONE take no space, so the next child starts where the last visible one
		// ended.
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				int childWidth = childView.getMeasuredWidth();// 取得每一个子view   占用的宽高
				childView.layout(childLeft, 0, childLeft + childWidth,
						childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(move) {
			long drawingTime = getDrawingTime();
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				drawChild(canvas, getChildAt(i), 3 * drawingTime);// 绘制每一个子孩子
			}
		}
		else super.dispatchDraw(canvas);
	}
	
	/**
	 * commit writes synchronously, so the saved page is what the next constructor reads back with
	 * default 0.
	 */
	public void saveCurrentScreen(){
		editor.remove("screen");
		editor.putInt("screen", mCurScreen);
		editor.commit();
	}
	
	protected void drawScreen(Canvas canvas, int screen, long drawingTime) {// 单独画出指定的屏幕
		final int width = getWidth();
		final int left = screen * width;
		final int right = left + width;
		final int scrollX = getScrollX();
		// Skips a page lying wholly outside the visible scroll range.
		if (left > (scrollX + width) || right < scrollX)
			return;
		View view = getChildAt(screen);
		// Each page sits 90 degrees from the previous one, e.g. currentDegree 45 gives page 1 an
		// angle of -45; pages beyond plus or minus 90 are not drawn.
		float angle = currentDegree - screen * 90;// 计算当前View旋转的角度。
		if (angle > 90 || angle < -90)
			return;
		final float centerX = view.getWidth();
		final float centerY = getHeight() / 2;// 上下固定
		final Camera camera = new Camera();
		final Matrix matrix = new Matrix();
		canvas.save();
		camera.save();
		camera.rotateY(-angle);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving to the pivot, rotating, then moving back turns the page about its right edge at
		// half the height instead of the origin.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
		canvas.concat(matrix);
		drawChild(canvas, view, drawingTime);
		view.setBackgroundColor(Color.TRANSPARENT);
		canvas.restore();
	}

	@Override
	public void scrollTo(int x, int y) {// 当发生滚动时，都会触发这一个方法
		// Returning early on an unchanged position avoids a useless redraw and angle reset.
		if (getScrollX() == x && getScrollY() == y)
			return;
		// super.scrollTo calls onScrollChanged itself.
		super.scrollTo(x, y);
		// E.g. x = 18 with 5 degrees per pixel gives 90 degrees.
		currentDegree = degreeOffset * x;// 约定以水平方向计算角度变化
		invalidate();// must call invalidate ，那样才执行onDraw方法
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);// measureSpec实际是个32位int值
		int width = MeasureSpec.getSize(widthMeasureSpec);//提取实际数据需要分别使用：
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Every child gets the parent's own specs, so each page is as wide as the flipper.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the saved page in view after each measure, e.g. page 2 at width 480 scrolls to
		// 960.
		scrollTo(mCurScreen*width, 0);
	}

	public void snapToDestination() {// 滚动到离当前位置最近的屏幕
		final int screenWidth = getWidth();
		// Adding half a width rounds to the nearest page, e.g. scroll 700 at width 480 gives (700
		// + 240) / 480 = 1.
		final int whichScreen = (getScrollX() + (screenWidth / 2))
				/ screenWidth;// 注意先和再除，否则每次返回0
		snapToScreen(whichScreen);
	}

	public void snapToScreen(int whichScreen) {// 平滑滚动到指定屏幕
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));// 限制返回的索引不要越界
		if (getScrollX() != (whichScreen * getWidth())) {
			final int delta = whichScreen * getWidth() - getScrollX();
			// Duration is 2 ms per pixel, e.g. a 220-pixel move takes 440 ms; the page index
			// updates at once, before the animation ends.
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			mCurScreen = whichScreen;
			invalidate();
		}
	}

	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	public void computeScroll() {// 微调
		// While the scroller runs, each frame moves to its current position and requests another
		// frame.
		if (mScroller.computeScrollOffset()) {

			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

}
