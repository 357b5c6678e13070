package com.torravik.ly.toolkit;

import android.content.Context;
import android.content.Intent;

import com.torravik.ly.data.DataMigration;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;

/**
 * Start-up shared by the launcher, the receivers and the widget.
 */
public class AppStarter {
	private static boolean appStarted = false;

	/**
	 * Sets the context, migrates the old version's settings once, sets the debug mode and starts
	 * the reader when it should run.
	 */
	public static void startApp(Context context) {
		ContextHolder.setContext(context);

		if (!appStarted) {
			if (DataMigration.shouldMigrate()) {
				DataMigration.migrateData();
			}
			Logger.DEBUG_MODE = SigDetect.isDebugBuild(context);
			appStarted = true;
		}

		startService();
	}

	public static boolean isAppStarted() {
		return appStarted;
	}

	/**
	 * Only sets the context, for callers that start nothing.
	 */
	public static void startAppLight(Context context) {
		ContextHolder.setContext(context);
	}

	/**
	 * Starts the reader while the user wants it running and has read the terms.
	 */
	public static void startService() {
		if (SessionHandler.Singlton().serviceShouldRun() && SessionHandler.Singlton().eulaRead()
				&& !Driving.serviceAlive()) {
			Context context = ContextHolder.getContext();
			Driving.setChangingState(true);
			context.startService(new Intent(context, Driving.class));
		}
	}
}
