package com.torravik.ly.dataInput;

import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.EmailAccount;
import com.torravik.ly.email.ImapClient;
import com.torravik.ly.email.MailMessage;
import com.torravik.ly.email.POP3Client;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.EmailSpeakable;
import com.torravik.ly.toolkit.Logger;

import java.util.Date;
import java.util.Queue;
import java.util.Vector;

/**
 * Checks every account whose next update time has come and queues new messages to be spoken.
 */
public class MailReceiver {

	
	public static void checkNewMail() {
		Vector<EmailAccount> emailAccounts = EmailAccHolder
				.Singleton().getEmailAccountList();
		// The extra 10 s lets accounts due within the next ten seconds be checked in this pass.
		// The next update time is also counted from this shifted moment.
		long now = System.currentTimeMillis() + 10000;

		for (int i = 0; i < emailAccounts.size(); i++) {
			EmailAccount email = emailAccounts.get(i);

			if (email.getNextUpdateTime() < now) {

				// A frequency of zero or less disables checking for the account, and its next
				// update time is left unchanged.
				if (email.getEmailCheckFrequency() > 0 ) {

					if (email.getStore().equalsIgnoreCase("imap")) {
						checkImap(email);
					} else {
						checkPop3(email);
					}

					int minutes = email.getEmailCheckFrequency() > 0
							? email.getEmailCheckFrequency() : 1;

					// Example: a frequency of 5 gives now + 300000 ms.
					email.setNextUpdateTime(now + 1000 * 60 * minutes);
				}
			}
		}
		// The earliest next update time of all accounts schedules the next check, including
		// accounts that are disabled.
		if (emailAccounts.size() > 0) {

			long updateTime = emailAccounts.get(0).getNextUpdateTime();
			for (int i = 1; i < emailAccounts.size(); i++) {
				if (emailAccounts.get(i).getNextUpdateTime() < (updateTime)) {
					updateTime = emailAccounts.get(i).getNextUpdateTime();
				}

			}
			Driving.setNextEmailCheck(updateTime);
		}
	}

	private static void checkImap(EmailAccount emailAccount) {

		ImapClient reader = new ImapClient();
		// A non-null result other than "connected" is only logged. The queue is still read
		// afterwards.
		String con = reader.getMail(emailAccount);
		if (con != null) {
			if (!con.equals("connected")) {
				Logger.d("CONNECTION ERROR");
			}
		}
		Queue<MailMessage> newEmails = reader.getMailQueues();
		if (newEmails != null) {

			Date lastCheck = emailAccount.getLastEmailReadDate();
			for (MailMessage newEmail : newEmails) {
				newEmail.setEmailId(emailAccount.getEmailId());
				if (emailAccount.getStore().equalsIgnoreCase("imap")) {

					// ImapClient has left out messages at or before the stored date. Messages
					// before the last one spoken are skipped, but not those of the same second
					// (IMAP dates have whole seconds). The date is saved after each message that
					// is spoken. If the queue is not in date order, an older message that follows
					// a newer one is dropped.
					if (lastCheck != null && lastCheck.after(newEmail.getReceiveDate())) {
						continue;
					}
					lastCheck = newEmail.getReceiveDate();
					emailAccount.setLastEmailReadDate(lastCheck);
					EmailAccHolder.Singleton().updateEmailAccount(emailAccount);
				}
				Driving.addSpeakable(new EmailSpeakable(newEmail, emailAccount
						.getEmailId()));
			}
		}
	}

	private static void checkPop3(EmailAccount emailAccount) {

		emailAccount.setSettings();
		POP3Client pClient = new POP3Client();
		String con = pClient.getMail();
		// Unlike IMAP, messages are read only after a "connected" result. As over IMAP, mail sent
		// before the account's last read date (at first its creation) is left out.
		if (con != null && con.equals("connected")) {
			Queue<MailMessage> mail = pClient.getMailQueues();
			if (mail != null) {
				for (MailMessage newEmail : mail) {
					if (newEmail.getReceiveDate().before(emailAccount.getLastEmailReadDate())) {
						continue;
					}
					Driving.addSpeakable(new EmailSpeakable(
							newEmail, emailAccount.getEmailId()));
				}
			}
		}
	}
}
