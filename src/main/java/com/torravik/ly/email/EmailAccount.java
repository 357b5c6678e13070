/*
 * Holds one mail account's settings in plain fields with getters and setters, plus two bulk copies
 * to and from the static fields of Account. setSettings pushes the stored settings into Account
 * and savSettings pulls them back, so code working through Account sees the same values. Both
 * copies cover the same seventeen fields, and neither touches accountName, lastEmailReadDate or
 * nextUpdateTime. A new account's strings start empty rather than null.
 */
package com.torravik.ly.email;

import java.util.Date;

/**
 * One email account as the emailAccount table stores it. The Account statics carry the same
 * settings for POP3Client and the auto setup; setSettings and savSettings copy between the two.
 */
public class EmailAccount {
	private String emailId = "";
	private String password = "";
	private String host = "";
	/**
	 * -1 is the no-port value, the same one EmailSetupActivity's parsePort gives for an empty
	 * field.
	 */
	private int port = -1;
	private boolean fallback;
	private String socketFactory = "";
	/**
	 * The folder is copied to Account, while ImapClient opens "INBOX" by name regardless of this
	 * field.
	 */
	private String folder = "INBOX";
	/**
	 * These three hold JavaMail property names such as "mail.pop3.socketFactory.port", as
	 * EmailSetupActivity builds them, not the property values.
	 */
	private String socketFactoryClass = "";
	private String socketFactoryFallback = "";
	private String socketFactoryPort = "";
	/**
	 * EmailSetupActivity sets the SSL socket factory only when this is exactly "ssl", while
	 * ImapClient compares it ignoring case.
	 */
	private String securityType = "";
	private String securityTypeSmtp = "";
	private String store = "";
	private boolean read = true;
	private String accountName = "";
	/**
	 * Interval in minutes for an account built without a call to setEmailCheckFrequency.
	 */
	private int emailCheckFrequency = 5;
	private String smtpHost = "";
	/**
	 * 465 is the usual port for SMTP over SSL; EmailSetupActivity always overwrites it, with -1
	 * when its field is empty.
	 */
	private int smtpPort = 465;
	/**
	 * Starts at the creation time, so mail already in the inbox is not read on the first check.
	 */
	private Date lastEmailReadDate = new Date();
	/**
	 * Time in ms of the next check; 0 means due now. Kept in memory only.
	 */
	private long nextUpdateTime;

	/**
	 * Copies this account into Account's static fields.
	 */
	public void setSettings() {
		// Account's fields are static, so they hold one account's settings at a time; a later
		// setSettings from another account replaces all seventeen.
		Account.emailId = emailId;
		Account.password = password;
		Account.host = host;
		Account.port = port;
		Account.socketFactory = socketFactory;
		Account.folder = folder;
		Account.socketFactoryClass = socketFactoryClass;
		Account.socketFactoryFallback = socketFactoryFallback;
		Account.socketFactoryPort = socketFactoryPort;
		Account.securityType = securityType;
		Account.securityTypeSmtp = securityTypeSmtp;
		Account.store = store;
		Account.read = read;
		Account.fallback = fallback;
		Account.smtpHost = smtpHost;
		Account.smtpPort = smtpPort;
		Account.emailCheckFrequncy = emailCheckFrequency;
	}

	/**
	 * Copies Account's static fields into this account.
	 */
	public void savSettings() {
		// Every copied field is overwritten, emailId and password included, with whatever Account
		// holds at the time of the call.
		emailId = Account.emailId;
		password = Account.password;
		host = Account.host;
		port = Account.port;
		socketFactory = Account.socketFactory;
		folder = Account.folder;
		socketFactoryClass = Account.socketFactoryClass;
		socketFactoryFallback = Account.socketFactoryFallback;
		socketFactoryPort = Account.socketFactoryPort;
		securityType = Account.securityType;
		securityTypeSmtp = Account.securityTypeSmtp;
		store = Account.store;
		read = Account.read;
		fallback = Account.fallback;
		smtpHost = Account.smtpHost;
		smtpPort = Account.smtpPort;
		emailCheckFrequency = Account.emailCheckFrequncy;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	public String getSocketFactory() {
		return socketFactory;
	}

	public void setSocketFactory(String socketFactory) {
		this.socketFactory = socketFactory;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getSocketFactoryClass() {
		return socketFactoryClass;
	}

	public void setSocketFactoryClass(String socketFactoryClass) {
		this.socketFactoryClass = socketFactoryClass;
	}

	public String getSocketFactoryFallback() {
		return socketFactoryFallback;
	}

	public void setSocketFactoryFallback(String socketFactoryFallback) {
		this.socketFactoryFallback = socketFactoryFallback;
	}

	public String getSocketFactoryPort() {
		return socketFactoryPort;
	}

	public void setSocketFactoryPort(String socketFactoryPort) {
		this.socketFactoryPort = socketFactoryPort;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public String getSecurityTypeSmtp() {
		return securityTypeSmtp;
	}

	public void setSecurityTypeSmtp(String securityTypeSmtp) {
		this.securityTypeSmtp = securityTypeSmtp;
	}

	/**
	 * "pop3" or "imap".
	 */
	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * The address until a name of its own is set.
	 */
	public String getAccountName() {
		// An empty name gives emailId; any other name, even a single space, is returned as it is.
		return accountName.equals("") ? emailId : accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Minutes between checks.
	 */
	public int getEmailCheckFrequency() {
		return emailCheckFrequency;
	}

	public void setEmailCheckFrequency(int emailCheckFrequency) {
		this.emailCheckFrequency = emailCheckFrequency;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public Date getLastEmailReadDate() {
		return lastEmailReadDate;
	}

	/**
	 * The Date is stored as given, so changing that same object later also moves this account's
	 * cutoff, which ImapClient compares received dates against.
	 */
	public void setLastEmailReadDate(Date lastEmailReadDate) {
		this.lastEmailReadDate = lastEmailReadDate;
	}

	public long getNextUpdateTime() {
		return nextUpdateTime;
	}

	/**
	 * This field is in neither Account copy, so setSettings and savSettings leave the schedule
	 * unchanged.
	 */
	public void setNextUpdateTime(long nextUpdateTime) {
		this.nextUpdateTime = nextUpdateTime;
	}
}
