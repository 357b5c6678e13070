/*
 * Starts the app on whatever broadcast reaches this receiver; the intent's action is not checked.
 */
package com.torravik.ly.dataInput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torravik.ly.toolkit.AppStarter;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppStarter.startApp(context);
	}

}
