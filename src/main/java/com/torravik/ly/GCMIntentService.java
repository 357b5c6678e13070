package com.torravik.ly;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.torravik.ly.toolkit.Logger;
import com.torravik.ly.toolkit.TalkzToolkit;

/**
 * Push service: stores and sends the registration token, and keeps each push message for the
 * push dialog.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String regId) {
		TalkzToolkit.savePushToken(context, regId);
		TalkzToolkit.sendPushToken(context);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Logger.d(TAG, "unregistered: " + regId);
	}

	/**
	 * The message carries its text, the button count as a string, and each button as JSON text.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String buttons = intent.getStringExtra("buttons");
		int buttonCount = buttons == null ? 0 : Integer.parseInt(buttons);

		TalkzToolkit.setPushDialog(context, intent.getStringExtra("message"), buttonCount,
				intent.getStringExtra("button1"), intent.getStringExtra("button2"), intent.getStringExtra("button3"));
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.d(TAG, "error: " + errorId);
	}
}
