/*
 * Checks the auto-respond feature end to end. The settings screen must save its fields when
 * paused. The running reader service must answer each text sender once with the stored reply. An
 * e-mail must be answered through the receiving account's SMTP server, here a local GreenMail
 * server. Each test begins with TestSupport.reset and the terms marked as read.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.email.EmailAccount;
import com.torravik.ly.email.MailMessage;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.EmailSpeakable;
import com.torravik.ly.speakService.speakables.SmsSpeakable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class AutoRespondTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.reset();
		// Accepted terms are one of the conditions AppStarter checks before it starts the reader.
		SessionHandler.Singlton().setEulaRead(true);
	}

	@Test
	public void settingsAreSavedOnPause() throws Exception {
		ActivityController<AutoRespondActivity> screen = Robolectric.buildActivity(AutoRespondActivity.class).setup();
		AutoRespondActivity a = screen.get();
		EditText txt = a.findViewById(R.id.txtAutoRespondText);
		// Before anything is saved, the reply field shows the default reply string.
		assertEquals(app.getString(R.string.smsmessage), txt.getText().toString());
		((CheckBox) a.findViewById(R.id.txtAutoRespondEnabled)).setChecked(true);
		txt.setText("Driving, call later");
		((CheckBox) a.findViewById(R.id.emailAutoRespondEnabled)).setChecked(true);
		((EditText) a.findViewById(R.id.emailAutoRespondSubject)).setText("Away");
		((EditText) a.findViewById(R.id.emailAutoRespondText)).setText("On the road");
		// Pausing the screen is the step that saves the fields; nothing before it writes them.
		screen.pause();

		TestSupport.reset();
		SessionHandler s = SessionHandler.Singlton();
		assertTrue(s.txtAutoRespondEnabled());
		assertEquals("Driving, call later", s.getTxtAutoRespondText());
		assertTrue(s.emailAutoRespondEnabled());
		assertEquals("Away", s.getEmailAutoRespondSubject());
		assertEquals("On the road", s.getEmailAutoRespondText());
	}

	/**
	 * Queues one text from the given sender, then idles so the reader can handle it and send any
	 * auto-response.
	 */
	private void receive(String from) {
		Driving.addSpeakable(new SmsSpeakable("Hi", from));
		TestSupport.idle(2000);
	}

	@Test
	public void eachTextSenderIsAnsweredOncePerDrive() {
		SessionHandler.Singlton().setTxtAutoRespondEnabled(true);
		// The reader service must exist so that queued messages are handled.
		Robolectric.buildService(Driving.class).create();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		receive("5551234");
		assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
		// No reply text was saved, so the default reply string is sent.
		assertEquals(app.getString(R.string.smsmessage), sms.getLastSentTextMessageParams().getText());
		// Cleared so that a missing second send reads as null.
		sms.clearLastSentTextMessageParams();
		receive("5551234");
		// Same sender again: no second answer.
		assertNull(sms.getLastSentTextMessageParams());
		receive("5559876");
		// A new sender is still answered.
		assertEquals("5559876", sms.getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void emailSenderGetsTheReplyThroughTheAccountsSmtp() throws Exception {
		// Port 0 lets the server take a free port, which is read back for the account below.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			mail.setUser("me@example.com", "secret");
			EmailAccount account = new EmailAccount();
			account.setEmailId("me@example.com");
			account.setPassword("secret");
			account.setSmtpHost("127.0.0.1");
			account.setSmtpPort(mail.getSmtp().getPort());
			// No encryption, to match the plain local server.
			account.setSecurityTypeSmtp("none");
			// checked just now: no mail check runs in this test
			account.setNextUpdateTime(System.currentTimeMillis() + 3600000);
			EmailAccHolder.Singleton().addEmailAccount(account);
			SessionHandler.Singlton().setEmailAutoRespondEnabled(true);
			Robolectric.buildService(Driving.class).create();

			MailMessage message = new MailMessage();
			// The From value carries a personal name, but the reply must go to the bare address
			// alone.
			message.setFrom("Ann <ann@example.org>");
			message.setSubject("Lunch?");
			message.setBody("Are you coming?");
			Driving.addSpeakable(new EmailSpeakable(message, "me@example.com"));
			TestSupport.idle(2000);
			// The send runs on its own thread, so the test waits for the mail to arrive instead of
			// checking at once.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage[] replies = mail.getReceivedMessagesForDomain("ann@example.org");
			assertEquals(1, replies.length);
			// The default auto-respond subject, not "Re: Lunch?", shows that the auto-response
			// path was used rather than reply.
			assertEquals(app.getString(R.string.emailmessage_subject), replies[0].getSubject());
			// The reply's sender is the account address, not the address it answers.
			assertEquals("me@example.com", replies[0].getFrom()[0].toString());
		} finally {
			mail.stop();
		}
	}
}
