/*
 * Turns a received mail message into text to read aloud and answers its sender by e-mail. The
 * constructor copies the sender, body and subject. getSpeechText builds the spoken text from the
 * e-mail reading settings and names the sender by the personal part of the address when it parses.
 * Replies and auto-responses both go through send, which on a new thread opens an SMTP client for
 * the account keyed by emailId, sends, and closes the client.
 */
package com.torravik.ly.speakService.speakables;

import com.torravik.ly.R;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.email.MailMessage;
import com.torravik.ly.email.SMTPClient;
import com.torravik.ly.toolkit.ContextHolder;
import com.torravik.ly.toolkit.Logger;

import javax.mail.internet.InternetAddress;

/**
 * A new email; answers go out through the SMTP server of the account that received it.
 */
public class EmailSpeakable extends Speakable {
	private final String subject;
	/**
	 * Key for EmailAccHolder, looked up only when an answer is sent, not when the message is
	 * built.
	 */
	private final String emailId;

	public EmailSpeakable(MailMessage message, String emailId) {
		this.from = message.getFrom();
		this.text = message.getBody();
		this.subject = message.getSubject();
		this.emailId = emailId;
	}

	@Override
	public String getSpeechText() {
		SessionHandler settings = SessionHandler.Singlton();
		// Null, not an empty string, means e-mail reading is switched off.
		if (!settings.playEmail()) {
			return null;
		}
		String speech = "";
		if (settings.playSenderEmail()) {
			speech = ContextHolder.getContext().getString(R.string.new_email_from, senderName()) + " ";
		}
		if (settings.playSubjectEmail() && subject != null) {
			speech += ContextHolder.getContext().getString(R.string.subject, subject) + " ";
		}
		if (settings.playMessageEmail() && text != null) {
			speech += text;
		}
		// trim drops the space left after the last included part; the result is empty when every
		// part is off or missing.
		return speech.trim();
	}

	/**
	 * The sender's name where the address gives one, else the address.
	 */
	private String senderName() {
		try {
			InternetAddress address = new InternetAddress(from);
			return address.getPersonal() != null ? address.getPersonal() : address.getAddress();
		} catch (Exception e) {
			return from;
		}
	}

	@Override
	public boolean autoRespondEnabled() {
		return SessionHandler.Singlton().emailAutoRespondEnabled();
	}

	@Override
	public void sendAutoResponse() {
		send(SessionHandler.Singlton().getEmailAutoRespondSubject(),
				SessionHandler.Singlton().getEmailAutoRespondText());
	}

	@Override
	public void reply(String message) {
		// The prefix is added every time, so replying to a subject "Re: x" gives "Re: Re: x".
		send("Re: " + subject, message);
	}

	/**
	 * Sends off the calling thread, since it goes over the network.
	 */
	private void send(final String subject, final String body) {
		new Thread() {
			@Override
			public void run() {
				SMTPClient client = null;
				try {
					client = new SMTPClient(EmailAccHolder.Singleton().getEmailAccount(emailId));
					// The raw sender string is parsed again so that only the bare address is used.
					// If it does not parse, the exception is logged and nothing is sent.
					client.sendMail(new InternetAddress(from).getAddress(), subject, body);
				} catch (Exception e) {
					Logger.e("EmailSpeakable", "reply not sent", e);
				} finally {
					// client stays null when the constructor threw, so close is called only on a
					// client that was built.
					if (client != null) {
						client.close();
					}
				}
			}
		}.start();
	}
}
