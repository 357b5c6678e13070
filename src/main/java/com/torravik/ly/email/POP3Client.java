/*
 * Reads the POP3 inbox of the account held in Account's static fields and turns each message not
 * already cached into a MailMessage. checkConnection only logs in and out to test the settings.
 * getMail calls connect, which logs in, reads every INBOX message into a fresh queue and records
 * each queued one in EmailCache, and then getMail closes the store. Callers read the result
 * through getMailQueues after getMail returns. Both paths share the session and store fields and
 * write the last failure text to Account.connectionError.
 */
package com.torravik.ly.email;

import com.torravik.ly.data.EmailCache;
import com.torravik.ly.toolkit.ContextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Security;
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

public class POP3Client {
	private static final byte NEW_FIRST = 0;
	private static final byte OLD_FIRST = 1;
	Session session;
	Store store;
	boolean debug = true;

	private Queue<MailMessage> mailQueus;

	static {
		// Registered once when the class loads, so it is in place before any session is built.
		Security.addProvider(new JSSEProvider());
	}

	/**
	 * Returns "connected" only when the login succeeds. A held session, a missing or empty email,
	 * password or host, or any failure gives "Not Connected", and a failure's text also goes to
	 * Account.connectionError.
	 */
	public String checkConnection() {
		try {
			 if (session != null) 
					return "Not Connected";

			if (Account.emailId != null && !Account.emailId.equals("")
							&& Account.password != null
							&& !Account.password.equals("")
							&& Account.host != null && !Account.host.equals("")) {

				Properties props = new Properties();

				props.setProperty("mail.pop3.timeout", "60000");

				// Account supplies the property keys as well as the values, so these settings go
				// under whatever names Account holds.
				props.setProperty(Account.socketFactoryClass,
						Account.socketFactory);

				props.setProperty(Account.socketFactoryFallback, ""
						+ Account.fallback);

				props.setProperty(Account.socketFactoryPort, ""
						+ Account.port);

				// A new session per check, so each account's own properties take effect.
				session = Session.getInstance(props);

				store = session.getStore(Account.store);
				try {
					store.connect(Account.host, Account.port, Account.emailId,
							Account.password);
					// Closed at once and the session cleared, since the login is only a test.
					store.close();
					session = null;
				} catch (Exception ex) {
					ex.printStackTrace();
					Account.connectionError = ex.getMessage();
					session = null;
					return "Not Connected";
				}	
				return "connected";
			}
		} catch (MessagingException e) {
			e.printStackTrace();
			Account.connectionError = e.getMessage();
		}
		return "Not Connected";
	}

	/**
	 * Returns "connected", or the exception message if connecting, reading or closing fails; the
	 * fetched mail is read afterwards through getMailQueues.
	 */
	public String getMail() {
		// Stays "connected" unless connecting or closing throws, and a close failure overwrites an
		// earlier connect message.
		String connectionMessage = "connected";
		try {
			connect();
		} catch (Exception e) {
			e.printStackTrace();
			connectionMessage = e.getMessage();
			Account.connectionError = e.getMessage();
		}
		try {
			// Runs even when connect threw, so a store left open by a failed read is still closed.
			if (store != null) {
				store.close();
			}
		} catch (MessagingException e) {
			e.printStackTrace();
			connectionMessage = e.getMessage();
			Account.connectionError = e.getMessage();
		}

		return connectionMessage;
	}

	/**
	 * Null until connect first reaches the read step. A read that fails partway leaves the
	 * messages queued so far, and a failed login keeps the previous call's queue.
	 */
	public Queue<MailMessage> getMailQueues() {
		return mailQueus;
	}

	private void connect() throws MessagingException {
		if (session == null) 
			 {

				if (Account.emailId != null && !Account.emailId.equals("")
						&& Account.password != null
						&& !Account.password.equals("")
						&& Account.host != null && !Account.host.equals("")) {

					Properties props = new Properties();

					props.setProperty("mail.pop3.timeout", "60000");
							
					props.setProperty(Account.socketFactoryClass,
							Account.socketFactory);
					props.setProperty(Account.socketFactoryFallback, ""
							+ Account.fallback);
					props.setProperty(Account.socketFactoryPort, ""
							+ Account.port);
					Session session = Session.getInstance(props);

					store = session.getStore(Account.store);
					try {
						String gmailRecentString = "";

						// For pop.gmail.com the login is prefixed with "recent:" unless the stored
						// id already starts with it.
						if (Account.host.equals("pop.gmail.com")
								&& !Account.emailId.startsWith("recent:")) {
							gmailRecentString = "recent:";
						}
						store.connect(Account.host, Account.port, gmailRecentString
								+ Account.emailId, Account.password);
					} catch (Exception ex) {
						ex.printStackTrace();
						Account.connectionError = ex.getMessage();
						throw ex;
					}
				}

				Folder folder = store.getFolder("INBOX");
				// Opened before the folder and closed with it in the finally block, so every path
				// out of the read releases both.
				EmailCache emailCache = new EmailCache(ContextHolder.getContext());
				emailCache.open();
				try {
					folder.open(Folder.READ_ONLY);

					Message messages[] = folder.getMessages();
					String msgBuffer = "";
					mailQueus = new LinkedList<MailMessage>();

					// Stays OLD_FIRST when there are fewer than two messages or the first or last sent
					// date is null.
					byte direction = OLD_FIRST;

					if (messages.length > 1 && messages[0].getSentDate() != null
							&& messages[messages.length - 1].getSentDate() != null) {
						if (messages[0].getSentDate().after(
								messages[messages.length - 1].getSentDate())) {
							direction = NEW_FIRST;
						} else {
							direction = OLD_FIRST;
						}
					}

					// Both directions walk from the newest end. Messages sent on days 1, 2 and 3
					// give OLD_FIRST, since day 1 is not after day 3, so the walk is index 2, 1,
					// 0. Messages sent on days 3, 2 and 1 give NEW_FIRST and index 0, 1, 2.
					int index = (direction == NEW_FIRST) ? 0
							: messages.length - 1;
					boolean continueLoop = messages.length > 0;

					while (continueLoop) {
						MailMessage email = new MailMessage();
						// Only the first sender address is kept; a message without one has none.
						Address[] from = messages[index].getFrom();
						email.setFrom(from != null && from.length > 0 ? from[0] + "" : null);
						email.setSubject(messages[index].getSubject());
						email.setMessageNumber(messages[index].getMessageNumber());
						email.setReceiveDate(messages[index].getSentDate());
						try {
							Object content = messages[index].getContent();
							// Plain string content is prefixed with "Content: ". Streamed and
							// multipart content goes through Parser, which keeps the plain or HTML
							// text.
							if (content instanceof String) {
								msgBuffer += "Content: "
										+ content;
							} else if (content instanceof InputStream) {
								msgBuffer = Parser
										.parseMessageContent(new BufferedReader(
												new InputStreamReader(
														(InputStream) content)));
							} else if (content instanceof Multipart) {
								// JavaMail has parsed the parts; Parser reads the raw body the same way.
								msgBuffer = Parser.parseMessageContent(new BufferedReader(
										new InputStreamReader(messages[index].getInputStream())));
							}
							email.setBody(msgBuffer);
							if (content instanceof Multipart) {
							} else if (content instanceof Part) {
							}
						} catch (IOException e) {
							e.printStackTrace();
							Account.connectionError = e.getMessage();
						}
						// Skips a message with no body, sender or sent date, or with an empty
						// body. It also skips any message cached under the same sender, body and
						// sent time, so repeated calls queue only mail not seen before.
						if (email != null && email.getBody() != null
								&& email.getFrom() != null
								&& email.getReceiveDate() != null && !email.getBody().isEmpty() 
								&& !emailCache.emailExists(email.getFrom(), email.getBody(), email.getReceiveDate().getTime()))
						{
							mailQueus.add(email);
							emailCache.insertEmail(email.getFrom(), email.getBody(), email.getReceiveDate().getTime());
						}
						// Emptied so the next message's string content is not appended to this
						// one's body.
						msgBuffer = "";

						if (direction == NEW_FIRST) {
							index++;
							if (index >= messages.length)
								continueLoop = false;
						} else {
							index--;
							if (index < 0)
								continueLoop = false;
						}

					}
				} finally {
					// Closed when reading fails too; false leaves messages unexpunged (read-only folder).
					if (folder.isOpen()) {
						folder.close(false);
					}
					emailCache.close();
				}
			}
		}
}
