package com.torravik.ly.toolkit;

import android.util.Log;

/**
 * Logs only while DEBUG_MODE is on. AppStarter sets it from the build's signature, and analytics
 * runs dry while it is on.
 */
public class Logger {
	private static final String TAG = "torravik.ly";

	public static boolean DEBUG_MODE = true;

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG_MODE) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		if (DEBUG_MODE) {
			Log.e(tag, msg, t);
		}
	}
}
