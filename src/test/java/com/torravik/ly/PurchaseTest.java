/*
 * Robolectric checks of the two ways to unlock the pro version: the in-app billing flow from the
 * main menu and the purchase-code screen. The billing stub keeps a static response code that a
 * test may change and tearDown puts back. Results are read from the SessionHandler singleton, the
 * latest toast and the analytics hits.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.torravik.ly.data.SessionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		// The stub's code is static, so it must be restored here; otherwise the next test would
		// start with the changed code.
		IInAppBillingService.setResponseCode(1);
	}

	@Test
	public void inAppPurchaseUnlocksProOnlyWhenTheStoreSaysOwned() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Gives the billing service connection time to be set up on the main looper before the
		// menu is used.
		TestSupport.idle(10);
		((RoboMenuItem) MainActivityTest.menuItem(main, R.string.purchase_pro)).click();
		assertFalse(SessionHandler.Singlton().isProVersion());
		// With the stub's default code, the click leaves the free state and the free voice in
		// place.
		assertEquals("free", SessionHandler.Singlton().getVoice());

		IInAppBillingService.setResponseCode(7);
		((RoboMenuItem) MainActivityTest.menuItem(main, R.string.purchase_pro)).click();
		assertTrue(SessionHandler.Singlton().isProVersion());
		// After unlocking, the voice switches to the second entry of voice_ids, and the purchase
		// menu item is gone, so menuItem returns null.
		assertEquals(main.getResources().getStringArray(R.array.voice_ids)[1], SessionHandler.Singlton().getVoice());
		assertEquals(main.getString(R.string.pro_unlocked), ShadowToast.getTextOfLatestToast());
		assertTrue(MainActivityTest.sent("&ea", "inapp"));
		assertTrue(GoogleAnalytics.getInstance(main).isDryRun());
		assertNull(MainActivityTest.menuItem(main, R.string.purchase_pro));
	}

	@Test
	public void everyPurchaseCodeIsRefusedWhileTheServerIsUnreachable() throws Exception {
		ValidateProActivity validate = Robolectric.buildActivity(ValidateProActivity.class).setup().get();
		assertTrue(MainActivityTest.sent("&cd", "ValidatePro"));
		// Dialogs from earlier rounds stay recorded as the latest one, so each round waits until a
		// different dialog appears. The check finishes off the main thread, which is why await is
		// used rather than a plain idle.
		AlertDialog previous = null;
		for (String code : new String[] {"HRKYSYSSMDKR5FCY", ""}) {
			((EditText) validate.findViewById(R.id.keyEditText)).setText(code);
			validate.findViewById(R.id.checkKey).performClick();
			// The lambda can capture only an effectively final local, so previous is copied first.
			AlertDialog before = previous;
			TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(before, dialog);
			assertEquals(validate.getString(R.string.invalid_purchase_code), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertFalse(validate.isFinishing());
			assertFalse(SessionHandler.Singlton().isProVersion());
			previous = dialog;
		}
	}
}
