/*
 * Describes one downloadable book: its series, a state flag, a lesson range and the URL used as
 * its download path.
 */
package com.hj.nhkbz.structure;

public class BookInfo {
	private int state;
	private int to;
	private int from;
	public String url;
	private NEJ nce;
	private int[] spans = new int[] { 24, 16, 10, 8 };

	public BookInfo(NEJ nce, int state, int from, int to,String url) {
		this.nce = nce;
		this.state = state;
		this.to = to;
		this.from = from;
		this.url=url;
	}


	public NEJ getNCE() {
		return nce;
	}

	/**
	 * The range start doubles as the book id.
	 */
	public int getBookId() {
		return from;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public int getState() {
		return state;
	}

	public String getPath() {
		return url;
	}

	public void changeState() {
		// Toggles between 0 and 1.
		this.state = 1 - this.state;
	}

}
