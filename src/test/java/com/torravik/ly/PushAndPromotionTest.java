/*
 * Robolectric checks of push registration, push-message dialogs and the promotion dialog on the
 * main screen. setUp marks the terms as read and writes eulaRelaunch before any activity is built.
 * Push handling runs in GCMIntentService, whose start intents are pulled from the application
 * shadow and run by hand. URLs are made openable by registering a resolver entry, and saved state
 * is read back from the "talk_toolkit" preferences.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.torravik.ly.toolkit.TalkzToolkit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAndPromotionTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = (Application) TestSupport.reset();
		MainActivityTest.termsRead();
		app.getSharedPreferences("SessionHandler", 0).edit().putInt("eulaRelaunch", 1).commit();
	}

	private void runPushService() {
		// The idle lets pending start requests be recorded. The recorded list also holds other
		// services, such as bound billing intents whose component is null, so entries are drained
		// until the push service's intent turns up.
		TestSupport.idle(10);
		Intent started = shadowOf(app).getNextStartedService();
		while (!GCMIntentService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	private void handle(String url) {
		// Without a matching ResolveInfo, the package manager would report that nothing can open
		// the URL.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
	}

	@Test
	public void pushTokenIsSavedAndAMessageShowsItsButtonsOnResume() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		runPushService();
		String token = app.getSharedPreferences("talk_toolkit", 0).getString("push_token", null);
		assertNotNull(token);
		assertEquals(GCMRegistrar.getRegistrationId(app), token);

		String url = "http://www.appserver.example/offer";
		// The broadcast carries the push fields: the message, a button count, and one JSON object
		// per button with its text and either a URL or a dismiss flag.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "New voices").putExtra("buttons", "2")
				.putExtra("button1", "{\"text\":\"Open\",\"url\":\"" + url + "\"}")
				.putExtra("button2", "{\"text\":\"Close\",\"dismiss\":\"1\"}"));
		runPushService();
		handle(url);
		// The push dialog appears on resume, not when the message arrives.
		main.pause().resume();
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New voices", shadowOf(push).getMessage());
		// The first button becomes the negative button and the second the neutral one.
		assertEquals("Open", push.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Close", push.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		push.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idle(10);
		assertFalse(push.isShowing());
		// A dismiss button only closes the dialog and starts nothing.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		push.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(10);
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(url), opened.getData());

		main.pause().resume();
		// A second resume creates no new dialog, so a handled push message is shown only once.
		assertEquals(push, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void promotionWaitsThreeDaysAfterLaterAndItsMenuItemOpensTheStore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.try_celeb), shadowOf(promo).getTitle());
		promo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(10);
		// Choosing later records dialog_last_seen and hides the promotion.
		assertFalse(TalkzToolkit.shouldShowDialog(app));
		long lastSeen = app.getSharedPreferences("talk_toolkit", 0).getLong("dialog_last_seen", 0);
		// Three days are 3 * 24 * 3600 * 1000 = 259,200,000 ms. One minute short of that, the
		// dialog stays hidden; one minute past it, shouldShowDialog turns true, which pins the
		// wait to three days.
		app.getSharedPreferences("talk_toolkit", 0).edit().putLong("dialog_last_seen", lastSeen - 3 * 24 * 3600 * 1000L + 60000).commit();
		assertFalse(TalkzToolkit.shouldShowDialog(app));
		app.getSharedPreferences("talk_toolkit", 0).edit().putLong("dialog_last_seen", lastSeen - 3 * 24 * 3600 * 1000L - 60000).commit();
		assertTrue(TalkzToolkit.shouldShowDialog(app));

		// The store URI must resolve, or the menu item would have nothing to start.
		handle("market://details?id=com.talkz.talkz");
		((RoboMenuItem) MainActivityTest.menuItem(main, R.string.try_celeb)).click();
		assertEquals(Uri.parse("market://details?id=com.talkz.talkz"), shadowOf(main).getNextStartedActivity().getData());

		PackageInfo talkz = new PackageInfo();
		talkz.packageName = "com.talkz.talkz";
		// Once the promoted package is installed, neither the dialog nor the menu item is offered.
		shadowOf(app.getPackageManager()).installPackage(talkz);
		assertFalse(TalkzToolkit.shouldShowDialog(app));
		assertNull(MainActivityTest.menuItem(main, R.string.try_celeb));
	}
}
