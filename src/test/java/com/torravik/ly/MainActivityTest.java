/*
 * Robolectric checks of the main screen's start-up paths, chosen by what the shared
 * "SessionHandler" preferences hold when MainActivity is built. Each test clears process-wide
 * state, builds the activity, then inspects the dialogs, started intents and views it leaves. The
 * static helpers termsRead, menuItem and sent are also called from the other test classes in this
 * package.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.ui.StateImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps static singletons between tests, so without this reset a session left
		// by an earlier test would decide which dialog appears.
		TestSupport.reset();
	}

	@Test
	public void firstLaunchShowsTheTermsAndTheControls() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.terms_of_service_title), shadowOf(dialog).getTitle().toString());
		assertNotNull(dialog.findViewById(R.id.btnIAgree));

		assertTrue(activity.findViewById(R.id.serviceToggle) instanceof StateImageView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.debugButton).getVisibility());
	}

	@Test
	public void laterLaunchesForceTheUserDataScreenOnceThenPromote() {
		// With the terms accepted and the first launch over, start-up skips the terms dialog and
		// goes to the forced user-data screen.
		termsRead();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		IntentForResult forced = shadowOf(first.get()).getNextStartedActivityForResult();
		assertEquals(MainActivity.USER_DATA_ID_FORCED, forced.requestCode);
		assertEquals(UserDataActivity.class.getName(), forced.intent.getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		StateImageView toggle = first.get().findViewById(R.id.serviceToggle);
		// The toggle stays false until the reader service actually runs. runStartedReader creates
		// the service from its recorded start intent, and pause/resume makes the activity read the
		// state again.
		assertFalse(toggle.getState());
		TestSupport.runStartedReader();
		first.pause().resume();
		assertTrue(toggle.getState());

		// A second launch with the same preferences no longer forces the user-data screen and
		// shows the promotion dialog instead, so the forced screen appears only once.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivityForResult());
		assertEquals(second.getString(R.string.try_celeb), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	static void termsRead() {
		// Mode 0 is a private preference file. commit writes synchronously, so the values are in
		// place before the next activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("SessionHandler", 0).edit()
				.putBoolean("eulaRead", true).putBoolean("firstLaunch", false).commit();
	}

	/**
	 * Returns null when no item has that title; other tests use this to show that an item was
	 * removed. Each call prepares a fresh menu, so the result reflects the current state.
	 */
	static MenuItem menuItem(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static boolean sent(String key, String value) {
		// Hits are maps of measurement parameters such as "&ea" or "&cd". The check passes when
		// any hit sent so far holds the value under that key.
		for (Map<String, String> hit : Analytics.getInstance().getTracker(Analytics.TrackerName.APP_TRACKER).getSentHits()) {
			if (value.equals(hit.get(key))) {
				return true;
			}
		}
		return false;
	}
}
