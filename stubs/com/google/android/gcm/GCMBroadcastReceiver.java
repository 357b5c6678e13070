// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, gcm.jar) for
// runs here.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes push broadcasts (registration results and messages) on to the app's
 * {@code <package>.GCMIntentService}, with the same action and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent.getAction());
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		service.putExtras(intent);
		context.startService(service);
	}
}
