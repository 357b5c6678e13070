package com.torravik.ly.email;

import java.util.Date;

/**
 * One fetched email: sender, subject and plain body, plus the address of the account it came in on.
 */
public class MailMessage {
	private String from;
	private String subject;
	private String body;
	private int messageNumber;
	private Date receiveDate;
	private String emailId;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * The message's number in its folder.
	 */
	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}

	/**
	 * The address of the receiving account.
	 */
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
}
