/*
 * Forwards messages to android.util.Log only while logFlag is true; println logs at info level
 * under the tag "System.out".
 */
package com.hj.nhkbz.utils;

import android.util.Log;

public class LogUtil {
	/**
	 * This copies ConstantData.ifLog once at class load, so later changes to ifLog have no effect;
	 * set logFlag directly instead.
	 */
	public static boolean logFlag = ConstantData.ifLog;

	public static void d(String tag, String msg) {
		if (logFlag) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (logFlag) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (logFlag) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (logFlag) {
			Log.w(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (logFlag) {
			Log.v(tag, msg);
		}
	}
	public static void println(String msg) {
		if (logFlag) {
			Log.i("System.out", msg);
		}
	}

}
