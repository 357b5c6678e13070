// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm, gcm.jar) for
// runs here.
package com.google.android.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push service. Each start is handled synchronously: a registration result
 * goes to onRegistered, onUnregistered or onError, a message to onMessage.
 */
public abstract class GCMBaseIntentService extends Service {
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handle(getApplicationContext(), intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void handle(Context context, Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (regId != null) {
				onRegistered(context, regId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** The device got the registration id regId. */
	protected abstract void onRegistered(Context context, String regId);

	/** The device was unregistered; regId is the broadcast's "unregistered" extra. */
	protected abstract void onUnregistered(Context context, String regId);

	/** A push message arrived; its data is in the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registration or unregistration failed with errorId. */
	protected abstract void onError(Context context, String errorId);
}
