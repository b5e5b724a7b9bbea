/*
 * Lays out six book views in two rows of three inside a FrameLayout, each wrapped in its own
 * RelativeLayout, and tracks which one a long press has selected. The constructor builds the
 * BookViews from the first six entries of the given list, which must hold at least six. initView
 * must run before any long press, since it sets each book's index tag and listener. getCover,
 * setCover and pause pass the call on to all six books in turn.
 */
package com.hj.nhkbz.view;

import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hj.nhkbz.Library;
import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.utils.ConstantData;

import java.util.LinkedList;

public class Page extends FrameLayout implements View.OnLongClickListener {

	private BookView[] bookviews = new BookView[6];
	private RelativeLayout[] relative = new RelativeLayout[6];
	private RelativeLayout.LayoutParams[] lps = new RelativeLayout.LayoutParams[6];
	private Library context;
	private int previous = -1;
	private boolean once = false;

	public Page(Library context, AttributeSet attrs,
			LinkedList<BookInfo> infolist) {
		super(context, attrs);
		this.context = context;
		for (int i = 0; i < 6; i++) {
			bookviews[i] = new BookView(context, infolist.get(i));
		}
	}

	public void initView() {
		for (int i = 0; i < 6; i++) {
			bookviews[i].initView();
			lps[i] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			bookviews[i].setParent(this);
			bookviews[i].getBook().setTag(i);
			bookviews[i].getBook().setOnLongClickListener(this);
			bookviews[i].getView().setId(i);
			relative[i] = new RelativeLayout(context);
		}
		// Each pass places one row: i = 0 is the top row at height/9, and i = 1 is the bottom row
		// at height*2/5. With height 800, for example, the tops are 88 and 320. The columns have
		// left margins of width*3/40, width*37/94 and width*17/40, and only the third column gets
		// setButtonPosition(false).
		for (int i = 0; i < 2; i++) {
			lps[0 + 3 * i].leftMargin = ConstantData.width * 3 / 40;
			lps[0 + 3 * i].topMargin = ConstantData.height * 2 / 5 * i
					+ ConstantData.height / 9 * (1 - i);
			bookviews[0 + 3 * i].setButtonPosition(true);
			relative[0 + 3 * i].addView(bookviews[0 + 3 * i].getView(),
					lps[0 + 3 * i]);
			addView(relative[0 + 3 * i]);
			lps[1 + 3 * i].leftMargin = ConstantData.width * 37 / 94;
			lps[1 + 3 * i].topMargin = ConstantData.height * 2 / 5 * i
					+ ConstantData.height / 9 * (1 - i);
			bookviews[1 + 3 * i].setButtonPosition(true);
			relative[1 + 3 * i].addView(bookviews[1 + 3 * i].getView(),
					lps[1 + 3 * i]);
			addView(relative[1 + 3 * i]);
			lps[2 + 3 * i].leftMargin = ConstantData.width * 17 / 40;
			lps[2 + 3 * i].topMargin = ConstantData.height * 2 / 5 * i
					+ ConstantData.height / 9 * (1 - i);
			bookviews[2 + 3 * i].setButtonPosition(false);
			relative[2 + 3 * i].addView(bookviews[2 + 3 * i].getView(),
					lps[2 + 3 * i]);
			addView(relative[2 + 3 * i]);
		}
	}

	public void getCover() {
		for (int i = 0; i < 6; i++) {
			bookviews[i].getCover();// 加载封面
		}
	}

	public void setCover() {
		for (int i = 0; i < 6; i++) {
			bookviews[i].setCover();// 把下载的封面加载到view上
		}
	}

	@Override
	public boolean onLongClick(View v) {
		doInClick(v);
		// Returning true consumes the long press.
		return true;
	}

	/**
	 * Repeated long presses on one book toggle its focus. Starting from previous = -1, pressing
	 * book 2 focuses it; pressing 2 again clears the focus and sets once; a third press focuses it
	 * again and clears once. Pressing a different book moves the focus to it and resets once.
	 */
	public void doInClick(View v) {
		// The tag is the book index set in initView.
		int id = (Integer) v.getTag();
		if (previous >= 0) {
			bookviews[previous].loseFocus();
			if ((id == previous && once) || (id != previous)) {
				bookviews[id].getFocus();
				if (id != previous)
					once = false;
			}
			if (id == previous)
				once = !once;
		} else {
			bookviews[id].getFocus();
		}
		previous = id;
	}

	/**
	 * Resets both selection fields, so the next long press is handled as a first press.
	 */
	public void clearSelect() {
		if (previous >= 0) {
			bookviews[previous].loseFocus();
		}
		previous = -1;
		once = false;
	}

	public void pause() {
		for (int i = 0; i < 6; i++) {
			bookviews[i].pause();
		}
	}
}
