package com.torravik.ly.email;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through an account's SMTP server, logging in with the account's address and password.
 * securityTypeSmtp "ssl" connects over SSL, "tls" upgrades with STARTTLS, anything else is plain.
 */
public class SMTPClient {
	private final EmailAccount account;
	private final Session session;
	private Transport transport;

	public SMTPClient(EmailAccount account) {
		this.account = account;
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", account.getSmtpHost());
		props.setProperty("mail.smtp.port", "" + account.getSmtpPort());
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.timeout", "60000");
		if ("ssl".equalsIgnoreCase(account.getSecurityTypeSmtp())) {
			props.setProperty("mail.smtp.ssl.enable", "true");
		} else if ("tls".equalsIgnoreCase(account.getSecurityTypeSmtp())) {
			props.setProperty("mail.smtp.starttls.enable", "true");
		}
		session = Session.getInstance(props);
	}

	/**
	 * Connects and logs in.
	 */
	public void open() throws MessagingException {
		transport = session.getTransport("smtp");
		transport.connect(account.getEmailId(), account.getPassword());
	}

	/**
	 * Closes the connection; errors are only printed.
	 */
	public void close() {
		try {
			if (transport != null) {
				transport.close();
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a plain text mail from the account's address, opening the connection first if needed.
	 */
	public void sendMail(String to, String subject, String body) throws MessagingException {
		if (transport == null || !transport.isConnected()) {
			open();
		}
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(account.getEmailId()));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		message.setText(body);
		message.saveChanges();
		transport.sendMessage(message, message.getAllRecipients());
	}
}
