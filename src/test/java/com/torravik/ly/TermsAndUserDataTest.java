/*
 * Robolectric checks of the first-launch path through the terms dialog: agreeing, opening the
 * policies and declining. setUp builds MainActivity on cleared state and keeps the terms dialog it
 * shows, and each test acts on that dialog's buttons. Agreeing leads to the user-data screen and
 * then to the e-mail setup prompt, with results passed back to MainActivity by request code.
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
import android.content.Intent;
import android.net.Uri;

import com.torravik.ly.analytics.Category;
import com.torravik.ly.data.SessionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TermsAndUserDataTest {

	private MainActivity main;
	private AlertDialog terms;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		terms = ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void agreeingOnFirstLaunchStartsTheReaderAndAsksForUserDataThenEmail() {
		// No reader start request exists before agreement.
		assertNull(TestSupport.runStartedReader());
		terms.findViewById(R.id.btnIAgree).performClick();
		TestSupport.idle(10);

		assertTrue(SessionHandler.Singlton().eulaRead());
		assertNotNull(TestSupport.runStartedReader());
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// After agreeing, the user-data screen is requested with the plain request code, not the
		// forced one.
		assertEquals(MainActivity.USER_DATA_ID, started.requestCode);

		UserDataActivity userData = Robolectric.buildActivity(UserDataActivity.class, started.intent).setup().get();
		userData.findViewById(R.id.userDataAccept).performClick();
		assertTrue(userData.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(userData).getResultCode());
		// Accepting the user data ends the first-launch state, so a later launch does not ask
		// again.
		assertFalse(SessionHandler.Singlton().firstLaunch());
		assertTrue(MainActivityTest.sent("&ec", Category.USER_DATA));

		// Returning OK under USER_DATA_ID leads to the e-mail setup prompt.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.alert_dialog_init_email_setup_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivityForResult());
	}

	@Test
	public void forcedUserDataReturnShowsNoEmailPromptAndPoliciesOpenTheBrowser() {
		terms.findViewById(R.id.btnPolicies).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(main.getString(R.string.url_policies)), browser.getData());

		main.onActivityResult(MainActivity.USER_DATA_ID_FORCED, Activity.RESULT_OK, null);
		// A return under the forced code opens no prompt, so the latest dialog is still the terms
		// dialog.
		assertEquals(terms, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void declineEndsTheProcess() {
		SecurityManager previous = System.getSecurityManager();
		// The replacement turns System.exit into a SecurityException carrying the exit status.
		// checkPermission is left empty so that putting back the previous manager is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			terms.findViewById(R.id.btnDecline).performClick();
			TestSupport.idle(10);
			// Reached only when the decline did not exit.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so that later tests run without the exit block.
			System.setSecurityManager(previous);
		}
		// Declining leaves the terms unread.
		assertFalse(SessionHandler.Singlton().eulaRead());
	}
}
