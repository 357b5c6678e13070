/*
 * Tests the dialogs for adding an email account. Setup shows AddEmailDialog, presses its positive
 * button and takes the dialog that opens next, which holds the address, password and
 * check-frequency fields. A known domain gets its provider's servers and a login attempt, and an
 * address already set up is refused. An unknown domain or the neutral button opens
 * EmailSetupActivity with the entered values.
 */
package com.torravik.ly.dialogs;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.torravik.ly.EmailSetupActivity;
import com.torravik.ly.R;
import com.torravik.ly.TestSupport;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.Account;
import com.torravik.ly.email.EmailAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddEmailTest {
	private Activity activity;
	private AlertDialog dialog;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AddEmailDialog(activity).show();
		// Idling lets the entry dialog show before getLatestAlertDialog picks it up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Fills both fields and presses the button, then idles so toasts and dialog changes happen
	 * before the asserts.
	 */
	private void enter(String address, String password, int button) {
		((EditText) dialog.findViewById(R.id.emailId_edit)).setText(address);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		dialog.getButton(button).performClick();
		TestSupport.idle(0);
	}

	@Test
	public void knownDomainIsCheckedAgainstItsProvidersServers() throws Exception {
		assertEquals(activity.getString(R.string.alert_dialog_connection_title), shadowOf(dialog).getTitle());
		// An empty password gives the user_pass_empty toast and keeps the dialog open.
		enter("someone@gmail.com", "", BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.user_pass_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// For gmail.com the static Account fields get the IMAP host on port 993 and the SMTP host.
		// The test waits for the failed_to_login toast, after which the dialog stays open with
		// that title and no account is stored.
		enter("someone@gmail.com", "secret", BUTTON_POSITIVE);
		assertEquals("imap.gmail.com", Account.host);
		assertEquals(993, Account.port);
		assertEquals("smtp.gmail.com", Account.smtpHost);
		String failed = activity.getString(R.string.failed_to_login);
		TestSupport.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());
		assertFalse(EmailAccHolder.Singleton().hasEmails());
	}

	@Test
	public void anAddressAlreadySetUpIsRefusedWithAToast() {
		// An account with only its id set is enough to trigger the duplicate check.
		EmailAccount account = new EmailAccount();
		account.setEmailId("ivy@mail.test");
		EmailAccHolder.Singleton().addEmailAccount(account);
		enter("ivy@mail.test", "secret", BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.email_already_set), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void unknownDomainAndManualOpenTheSetupScreen() {
		((Spinner) dialog.findViewById(R.id.checkFrequency)).setSelection(4);
		enter("someone@unknown-domain.example", "secret", BUTTON_POSITIVE);
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmailSetupActivity.class.getName(), setup.getComponent().getClassName());
		assertEquals("someone@unknown-domain.example", setup.getStringExtra("email_id_key"));
		assertEquals("secret", setup.getStringExtra("password_key"));
		assertEquals(4, setup.getIntExtra("check_frequency", -1));
		assertFalse(dialog.isShowing());

		// With the spinner left untouched, the neutral button passes check_frequency 1.
		new EmailDialog(activity, null).show();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		enter("someone@unknown-domain.example", "secret", BUTTON_NEUTRAL);
		setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmailSetupActivity.class.getName(), setup.getComponent().getClassName());
		assertEquals("secret", setup.getStringExtra("password_key"));
		assertEquals(1, setup.getIntExtra("check_frequency", -1));
		assertFalse(dialog.isShowing());
	}
}
