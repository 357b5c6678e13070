/*
 * Reacts to dock and Bluetooth connection broadcasts by starting or stopping the speaker service
 * according to the session settings. Each broadcast first makes sure the app is started. Docking
 * in any state other than undocked starts the service when runWhenDocked() allows it. An ACL
 * connection starts the service, and an ACL disconnect or disconnect request stops it, when
 * launchOnBluetooth() allows it.
 */
package com.torravik.ly.dataInput;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.toolkit.AppStarter;
import com.torravik.ly.toolkit.Logger;

public class BTReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AppStarter.isAppStarted()) {
			AppStarter.startApp(context);
		}
		String action = intent.getAction();
		BluetoothDevice device = (BluetoothDevice) intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Bundle.getInt returns 0 when the dock-state extra is absent, and 0 equals
		// EXTRA_DOCK_STATE_UNDOCKED, so such an intent starts nothing.
		if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
			if (intent
					.getExtras()
					.getInt(android.content.Intent.EXTRA_DOCK_STATE) != android.content.Intent.EXTRA_DOCK_STATE_UNDOCKED) {
				if (SessionHandler.Singlton().runWhenDocked()) {
					// The should-run flag is recorded before the service starts, and the branches
					// below clear it before the service is killed.
					SessionHandler.Singlton().setServiceShouldRun(true);
					AppStarter.startService();
				}
			}
		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			Logger.d("BlueTooth Found");
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			Logger.d("BlueTooth Connected");
			if (SessionHandler.Singlton().launchOnBluetooth()) {
				SessionHandler.Singlton().setServiceShouldRun(true);
				AppStarter.startService();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			Logger.d("Discovery Finished");
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
				.equals(action)) {

			Logger.d("BlueTooth Disconnect Requested");
			if (SessionHandler.Singlton().launchOnBluetooth()) {
				SessionHandler.Singlton().setServiceShouldRun(false);
				Driving.killService();
			}
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			Logger.d("BlueTooth Disconnected");
			if (SessionHandler.Singlton().launchOnBluetooth()) {
				SessionHandler.Singlton().setServiceShouldRun(false);
				Driving.killService();
			}
		}
	}
}
