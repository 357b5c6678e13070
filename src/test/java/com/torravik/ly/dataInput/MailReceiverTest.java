/*
 * Runs mail checks against local GreenMail POP3 and IMAP servers and reads the spoken texts from
 * Driving's static queue. Setup registers one user per protocol and one matching account for each,
 * with a last-read date two seconds back. Tests either create the Driving service, which runs a
 * check and schedules the next one on the main looper, or call MailReceiver.checkNewMail directly.
 * They then compare the sorted speech texts.
 */
package com.torravik.ly.dataInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torravik.ly.TestSupport;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.EmailAccount;
import com.torravik.ly.email.POP3Client;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.Speakable;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.mail.Session;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailReceiverTest {
	/**
	 * Index 0 is the POP3 account and index 1 the IMAP one. setUp pairs each with the port at the
	 * same index.
	 */
	private static final String[] TO = {"pop@mail.test", "imap@mail.test"};
	private GreenMail mail;
	private Queue<?> queue;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mail = TestSupport.startMailServers();
		int[] ports = {mail.getPop3().getPort(), mail.getImap().getPort()};
		for (int i = 0; i < 2; i++) {
			// The GreenMail login is the address itself, and the password matches the one given to
			// the account below.
			mail.setUser(TO[i], TO[i], "secret");
			EmailAccount account = new EmailAccount();
			account.setEmailId(TO[i]);
			account.setPassword("secret");
			account.setHost("127.0.0.1");
			account.setPort(ports[i]);
			account.setStore(i == 0 ? "pop3" : "imap");
			// Two seconds back, so mail sent during a test is newer than the account's last-read
			// date.
			account.setLastEmailReadDate(new Date(System.currentTimeMillis() - 2000));
			EmailAccHolder.Singleton().addEmailAccount(account);
		}
		// Driving keeps the queue in a private static field, so reflection reads it with a null
		// target.
		Field field = Driving.class.getDeclaredField("queue");
		field.setAccessible(true);
		queue = (Queue<?>) field.get(null);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	private List<String> queued() {
		List<String> speech = new ArrayList<>();
		for (Object item : queue) {
			speech.add(((Speakable) item).getSpeechText());
		}
		// Sorting makes the result independent of which account was read first, so tests can
		// compare by index.
		Collections.sort(speech);
		return speech;
	}

	private long nextCheck() {
		// Milliseconds until the last task scheduled on the main looper. For example, a task at
		// uptime 305000 with the clock at 5000 gives 300000.
		return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	@Test
	public void readsNewMailOfEachAccountOnceAndSchedulesTheNextCheck() throws Exception {
		ServerSetup smtp = mail.getSmtp().getServerSetup();
		for (String to : TO) {
			GreenMailUtil.sendTextEmail(to, "Ann <ann@mail.test>", "Lunch", "At noon", smtp);
			MimeMessage message = GreenMailUtil.createTextEmail(to, "bob@mail.test", "Menu", "", smtp);
			MimeBodyPart plain = new MimeBodyPart();
			plain.setText("Soup");
			MimeBodyPart html = new MimeBodyPart();
			html.setContent("<b>Fish</b>", "text/html");
			message.setContent(new MimeMultipart("alternative", plain, html));
			GreenMailUtil.sendMimeMessage(message);
		}
		// Two mails for each of the two addresses, four in all.
		mail.waitForIncomingEmail(4);
		Robolectric.buildService(Driving.class).create();
		TestSupport.idle(0);
		// Waits up to 200 × 100 ms = 20 s until the scheduled task lies at least a minute ahead,
		// which is taken as the sign that the check ended and scheduled the next one.
		for (int i = 0; i < 200 && nextCheck() < 60000; i++) {
			Thread.sleep(100);
		}
		List<String> read = queued();
		assertEquals(4, read.size());
		// Ann's display name is spoken, not her address. The pattern accepts the body with or
		// without a "Content: " prefix.
		String ann = "Email from Ann\\. Subject: Lunch\\. (Content: )?At noon";
		assertTrue(read.get(0), read.get(0).matches(ann));
		assertTrue(read.get(1), read.get(1).matches(ann));
		// From the multipart/alternative mail only the plain part "Soup" is read. A sender without
		// a display name is read by address.
		assertEquals("Email from bob@mail.test. Subject: Menu. Soup", read.get(2));
		assertEquals(read.get(2), read.get(3));

		for (EmailAccount account : EmailAccHolder.Singleton().getEmailAccountList()) {
			// Zeroing the next update time makes every account due again. The same mail must not
			// be queued twice, and the next check must land 300 to 310 s ahead.
			account.setNextUpdateTime(0);
		}
		MailReceiver.checkNewMail();
		assertEquals(read, queued());
		assertTrue(nextCheck() > 300000 && nextCheck() <= 310000);
	}

	@Test
	public void readsImapHtmlWithoutTagsAndLeavesOutPop3MailFromBeforeTheAccount() throws Exception {
		ServerSetup smtp = mail.getSmtp().getServerSetup();
		MimeMessage html = GreenMailUtil.createTextEmail(TO[1], "dora@work.test", "Report", "", smtp);
		html.setContent("<p>Sales <b>up</b> [1]</p>", "text/html");
		GreenMailUtil.sendMimeMessage(html);
		MimeMessage old = GreenMailUtil.createTextEmail(TO[0], "eve@work.test", "Old news", "Closed", smtp);
		// Sent a day ago, before the account's last-read date, so the POP3 check leaves it out.
		// The IMAP HTML mail is expected without its tags and without the bracketed "[1]".
		old.setSentDate(new Date(System.currentTimeMillis() - 86400000));
		GreenMailUtil.sendMimeMessage(old);
		mail.waitForIncomingEmail(2);
		MailReceiver.checkNewMail();
		assertEquals(Arrays.asList("Email from dora@work.test. Subject: Report. Sales up"), queued());
	}

	@Test
	public void pop3ReadsANestedQuotedBoundaryAndPassesOverMailWithoutSenderOrDate() throws Exception {
		// setUser returns the POP3 user, so raw messages can be delivered straight into its
		// mailbox.
		GreenMailUser pop = mail.setUser(TO[0], TO[0], "secret");
		String date = "Date: " + new MailDateFormat().format(new Date()) + "\n";
		// There are three raw messages: a nested multipart whose inner boundary is quoted, one
		// with no From header and one with no Date header. Only the first is expected, read from
		// its inner plain part.
		for (String raw : new String[] {"From: kim@work.test\n" + date + "Subject: Plan\n"
				+ "Content-Type: multipart/mixed; boundary=out\n\n--out\n"
				+ "Content-Type: multipart/alternative; boundary=\"in\"\n\n--in\nContent-Type: text/plain\n\nRoom 4\n"
				+ "--in\nContent-Type: text/html\n\n<p>Room 4</p>\n--in--\n--out--\n",
				date + "Subject: Nobody\n\nHello", "From: lee@work.test\nSubject: Undated\n\nHi"}) {
			pop.deliver(new MimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(raw.getBytes())));
		}
		MailReceiver.checkNewMail();
		assertEquals(Arrays.asList("Email from kim@work.test. Subject: Plan. Room 4"), queued());
	}

	@Test
	public void aFailedPop3LoginReportsTheServersAnswer() {
		EmailAccount pop = EmailAccHolder.Singleton().getEmailAccount(TO[0]);
		// The wrong password takes effect through setSettings before the client runs. The returned
		// answer must end with the server's rejection text.
		pop.setPassword("wrong");
		pop.setSettings();
		String answer = new POP3Client().getMail();
		assertTrue(answer, answer.endsWith("Invalid password"));
	}
}
