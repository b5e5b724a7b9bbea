/*
 * Holds app-wide static settings and the mutable state of the book currently open. init(book)
 * records its NEJ value and range, builds its resource folder path and reloads the article titles
 * from that folder's list.bat. getTitle and getArticleCount then read that shared list, with
 * position as the index.
 */
package com.hj.nhkbz.utils;

import android.os.Environment;

import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.structure.NEJ;

import java.io.BufferedReader;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ConstantData {
	public static String DOWNLOAD_URL = "http://files.example/resource/nhk/android/bz";
	public static String DOWNLOAD_DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/HJApp/nhkbz";

	public static final int pageCount = 2;

	/**
	 * froms[p][i] and tos[p][i] together form one range; the ranges are contiguous, such as 81–90
	 * followed by 91–100.
	 */
	public static final int[][] froms = { { 1, 9, 17, 25, 33, 41 },
			{ 49, 57, 65, 73, 81, 91 } };
	public static final int[][] tos = { { 8, 16, 24, 32, 40, 48 },
			{ 56, 64, 72, 80, 90, 100 } };

	public static String[] PARAMETERS = { "*jianjie", "*yuanwen", "*yiwen",
			"*zhujie" };

	public static String[] PARAMETERS_CN = { "简介", "原文", "译文", "注解" };
	public static int audioNum = 0;

	/**
	 * This is evaluated at class load from PARAMETERS, giving 4. The two arrays below get that
	 * size and are left unfilled here.
	 */
	public static int PARAMETERS_LE = ConstantData.PARAMETERS.length;
	public static String[]PARAMETERS_EN = new String[ConstantData.PARAMETERS_LE];
	public static int[]PARAMETERS_NUM = new int[ConstantData.PARAMETERS_LE];

	public static int width;
	public static int height;
	public static float HRATE;
	public static float WRATE;
	public static final float BOOKWRATE = 0.2125f;
	public static final float BOOKHRATE = 0.3f;

	public static final String APPTYPE = "55";
	public static final String SOURCE = "a_jp_nhkbz";
	public static final String MOREAPP_URL = "http://apps.example/app/api/mobile_BuloUtility.ashx?";
	public static final String STATISTIC_URL = "http://apps.example/app/api/client_Utility.ashx?";

	// account
	public static final String VERIFY_ACCOUNT_URL = "http://account.example/api/UserHandler.ashx?action=user.id";
	public static boolean hasLogin=false;
	public static String password = "PASSWORD_PLACEHOLDER";
	public static boolean ifLog = false;

	// BookDB
	public static String DATABASE_NAME = "HJXBRY3.db";
	/**
	 * Raising this number makes BookDB.onUpgrade wipe and reseed its rows on the next open.
	 */
	public static int DATABASE_VERSION=5;
	
	public static String CHECK_URL ="http://apps.example/app/api/mobile_Update.ashx?action=update&appname=a_jp_nhkbz";
	public static String RESOURCE_DIR = DOWNLOAD_DIR + "/res";
	

	public static String bookResourcePath;
	public static NEJ nce;
	public static int from;
	public static int to;
	public static LinkedList<String> title = new LinkedList<String>();
	public static int position;
	public static int FIRSTMP3 = 0;

	/**
	 * The titles are cleared first so none carry over from the previous book. If list.bat is
	 * missing the list stays empty, and for range 1–8 the path ends in "_1_8".
	 */
	public static void init(BookInfo book) {
		title.clear();
		nce = book.getNCE();
		from = book.getFrom();
		to = book.getTo();
		bookResourcePath = RESOURCE_DIR + "/" + book.getNCE().name() + "_"
				+ from + "_" + to;
		readTitle(new File(bookResourcePath + "/list.bat"));
	}

	/**
	 * This throws IndexOutOfBoundsException when position is not below getArticleCount(),
	 * including whenever the list is empty.
	 */
	public static String getTitle() {
		return title.get(position);
	}

	public static int getArticleCount() {
		return title.size();
	}

	/**
	 * On a read error, the titles already added are kept and the error is only logged.
	 */
	public static void readTitle(File file) {
		if (file == null || !file.exists())
			return;
		BufferedReader br = AES.readBr(file.getAbsolutePath());
		if (br != null) {
			String temp;
			try {
				while ((temp = br.readLine()) != null) {
					title.add(temp);
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.println(e.toString());
			}
		}

	}

	/**
	 * This returns the shared list itself, so changes made by a caller alter the titles seen by
	 * getTitle.
	 */
	public static List<String> getList() {
		return title;
	}
}
