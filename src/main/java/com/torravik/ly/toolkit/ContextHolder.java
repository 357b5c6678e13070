package com.torravik.ly.toolkit;

import android.content.Context;

/**
 * Holds the application context that every part of the app reads.
 */
public class ContextHolder {
	private static Context context;

	public static Context getContext() {
		return context;
	}

	/**
	 * Keeps the application context, so no activity is held past its life.
	 */
	public static void setContext(Context c) {
		context = c.getApplicationContext();
	}
}
