/*
 * Static helpers for device state (SD card, network, Wi-Fi MAC, model), a CJK character test, and
 * text sizes scaled from ConstantData.width.
 */
package com.hj.nhkbz.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.net.URLEncoder;

public class Check {

	public static boolean checkSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean checkNet(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network, which checkNet reads as
		// offline and getNetType as none.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Empty string when Wi-Fi info is missing or the lookup throws.
			return info == null ? "" : info.getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Model and system version, URL-encoded for the statistics post.
	 */
	public static String getSystemInfo() {
		// The one-argument URLEncoder.encode encodes with the platform default charset.
		return URLEncoder.encode(Build.MODEL + "," + Build.VERSION.RELEASE);
	}

	public static String getNetType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? "none" : info.getTypeName();
	}

	public static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		// Ideographs, CJK punctuation and full- or half-width forms all count, so a full-width
		// comma also returns true.
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	/**
	 * Text size for the screen width, within the settings' range 10 to 22.
	 */
	public static int adjustFontSize() {
		// One point per 80 pixels of width on top of 10: a width of 320 gives 14, and 960 or wider
		// caps at 22.
		return Math.max(10, Math.min(22, 10 + ConstantData.width / 80));
	}

	/**
	 * Line spacing for the screen width, within the settings' range 0 to 18.
	 */
	public static int adjustLineSpacing() {
		// Same step without the base: 320 gives 4, and 1440 or wider caps at 18.
		return Math.max(0, Math.min(18, ConstantData.width / 80));
	}

	public static int indexOfNextNL(String text, int from) {
		// Returns -1 when no newline follows from.
		return text.indexOf('\n', from);
	}
}
