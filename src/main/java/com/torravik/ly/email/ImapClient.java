package com.torravik.ly.email;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reads an account's INBOX over IMAP ("imaps" when the security type is ssl).
 */
public class ImapClient {
	private Queue<MailMessage> mailQueue;

	/**
	 * Returns "connected", or the error message. Only messages received after the account's
	 * lastEmailReadDate are read: the inbox is walked from its newest message back to the first
	 * older one, so an old inbox is not downloaded on every check.
	 */
	public String getMail(EmailAccount account) {
		try {
			Store store = connect(account);
			try {
				Folder folder = store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				Message[] messages = folder.getMessages();
				LinkedList<MailMessage> queue = new LinkedList<MailMessage>();
				Date last = account.getLastEmailReadDate();
				for (int i = messages.length - 1; i >= 0; i--) {
					Date date = messages[i].getReceivedDate();
					if (date == null) {
						date = messages[i].getSentDate();
					}
					if (last != null && date != null && !date.after(last)) {
						break;
					}
					queue.addFirst(read(messages[i], date));
				}
				folder.close(false);
				mailQueue = queue;
			} finally {
				store.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
		return "connected";
	}

	/**
	 * The messages of the last getMail, oldest first; null before getMail has read the inbox.
	 */
	public Queue<MailMessage> getMailQueues() {
		return mailQueue;
	}

	/**
	 * Logs in and out once; returns "connected" or the error message.
	 */
	public String checkConnection(EmailAccount account) {
		try {
			connect(account).close();
		} catch (MessagingException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		return "connected";
	}

	private static Store connect(EmailAccount account) throws MessagingException {
		String protocol = "ssl".equalsIgnoreCase(account.getSecurityType()) ? "imaps" : "imap";
		Properties props = new Properties();
		props.setProperty("mail." + protocol + ".timeout", "60000");
		props.setProperty("mail.imap.starttls.enable", "" + "tls".equalsIgnoreCase(account.getSecurityType()));
		Store store = Session.getInstance(props).getStore(protocol);
		store.connect(account.getHost(), account.getPort(), account.getEmailId(), account.getPassword());
		return store;
	}

	private static MailMessage read(Message message, Date date) throws MessagingException, IOException {
		MailMessage mail = new MailMessage();
		Address[] from = message.getFrom();
		mail.setFrom(from != null && from.length > 0 ? from[0].toString() : "");
		mail.setSubject(Parser.parseSubject(message.getSubject()));
		mail.setMessageNumber(message.getMessageNumber());
		mail.setReceiveDate(date);
		Object content = message.getContent();
		if (content instanceof String && !message.isMimeType("text/html")) {
			mail.setBody((String) content);
		} else {
			String body = findText(message, "text/plain");
			if (body == null) {
				body = findText(message, "text/html");
				// Strips tags and [bracketed] parts as Parser does for HTML bodies.
				body = body == null ? "" : body.replaceAll("<.*?>", "").replaceAll("\\[.*?\\]", "").trim();
			}
			mail.setBody(body);
		}
		return mail;
	}

	/**
	 * The first part of the given type, searching nested multiparts depth first; null if none.
	 */
	private static String findText(Part part, String type) throws MessagingException, IOException {
		if (part.isMimeType(type)) {
			return (String) part.getContent();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = findText(multipart.getBodyPart(i), type);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
