/*
 * Drives the e-mail account setup screen against local GreenMail servers. An account must be saved
 * only after a login to its store succeeds. A second save of an address already set must be
 * refused with a toast, and a wrong password must store nothing. The save helper fills the server
 * fields, presses save and waits until the loading view hides, which marks the end of the check.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.EmailAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailSetupActivityTest {
	private static final String POP = "pop@mail.test";
	private static final String IMAP = "imap@mail.test";
	private GreenMail mail;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mail = TestSupport.startMailServers();
		// Each user logs in with its address and the password "secret", which the wrong-password
		// test depends on.
		mail.setUser(POP, POP, "secret");
		mail.setUser(IMAP, IMAP, "secret");
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	/**
	 * smtpSecurity: the position of the SMTP security choice.
	 */
	private EmailSetupActivity save(String address, String password, int store, int port, int smtpSecurity) throws Exception {
		// Address, password and check frequency come in as intent extras, not through the screen's
		// fields.
		Intent intent = new Intent().putExtra("email_id_key", address).putExtra("password_key", password)
				.putExtra("check_frequency", 2);
		EmailSetupActivity activity = Robolectric.buildActivity(EmailSetupActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.setupHost)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.setupPort)).setText("" + port);
		((RadioGroup) activity.findViewById(R.id.setupStore)).check(store);
		((EditText) activity.findViewById(R.id.setupSmtpHost)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.setupSmtpPort)).setText("" + mail.getSmtp().getPort());
		((Spinner) activity.findViewById(R.id.setupSecuritySmtp)).setSelection(smtpSecurity);
		activity.findViewById(R.id.setupSave).performClick();
		View loading = activity.findViewById(R.id.setupLoading);
		// Waiting on the loading view keeps the asserts from running before the login check ends.
		TestSupport.await(() -> loading.getVisibility() == View.GONE);
		return activity;
	}

	@Test
	public void savesAnAccountCheckedOverPop3AndOneOverImap() throws Exception {
		// isFinishing being true means the screen closed after a successful save.
		assertTrue(save(POP, "secret", R.id.setupPop3, mail.getPop3().getPort(), 0).isFinishing());
		assertTrue(save(IMAP, "secret", R.id.setupImap, mail.getImap().getPort(), 2).isFinishing());
		assertTrue(EmailAccHolder.Singleton().hasEmailAccountSet(IMAP));
		// Same address again: the screen must stay open and show the toast.
		EmailSetupActivity again = save(IMAP, "secret", R.id.setupImap, mail.getImap().getPort(), 0);
		assertFalse(again.isFinishing());
		assertEquals(again.getString(R.string.email_already_set), ShadowToast.getTextOfLatestToast());

		// Both accounts are still listed after the reset, and the refused duplicate added none.
		TestSupport.reset();
		assertEquals(2, EmailAccHolder.Singleton().getEmailAccountList().size());
		EmailAccount pop = EmailAccHolder.Singleton().getEmailAccount(POP);
		assertEquals("pop3", pop.getStore());
		assertEquals(mail.getPop3().getPort(), pop.getPort());
		// The stored frequency comes from the check_frequency extra of 2 set in save.
		assertEquals(10, pop.getEmailCheckFrequency());
		EmailAccount imap = EmailAccHolder.Singleton().getEmailAccount(IMAP);
		assertEquals("imap", imap.getStore());
		assertEquals("127.0.0.1", imap.getHost());
		assertEquals(mail.getImap().getPort(), imap.getPort());
		assertEquals(mail.getSmtp().getPort(), imap.getSmtpPort());
		// Store and SMTP security are kept apart: the store stays "none" while SMTP takes the
		// choice at position 2.
		assertEquals("none", imap.getSecurityType());
		assertEquals("tls", imap.getSecurityTypeSmtp());
	}

	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		EmailSetupActivity activity = save(POP, "wrong", R.id.setupPop3, mail.getPop3().getPort(), 0);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.failed_to_login), ShadowToast.getTextOfLatestToast());
		assertFalse(EmailAccHolder.Singleton().hasEmails());
		TestSupport.reset();
		// Checked again after TestSupport.reset, so the failed login left nothing in storage
		// either.
		assertFalse(EmailAccHolder.Singleton().hasEmails());
	}
}
