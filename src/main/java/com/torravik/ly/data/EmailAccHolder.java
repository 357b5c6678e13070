/*
 * Keeps one process-wide in-memory list of email accounts, read from DBAdapter when the single
 * instance is first requested, and writes each add and delete through to the database. Lookups
 * read only the memory list, while updates write only to the database. The IMAP, POP3 and SMTP
 * checks build a new client on each call and report a failure as a message or as false.
 */
package com.torravik.ly.data;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.analytics.Category;
import com.torravik.ly.email.EmailAccount;
import com.torravik.ly.email.ImapClient;
import com.torravik.ly.email.POP3Client;
import com.torravik.ly.email.SMTPClient;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.toolkit.ContextHolder;

import java.util.Iterator;
import java.util.Vector;

public class EmailAccHolder {
	/**
	 * This stays null until loadData fills it; hasEmails, hasEmailAccountSet and addEmailAccount
	 * treat null as nothing loaded.
	 */
	private Vector<EmailAccount> emailAccountList;
	private static EmailAccHolder instance;
	
	/**
	 * The first call builds the instance, which reads every account from the database; later calls
	 * return that same instance.
	 */
	public static EmailAccHolder Singleton() {
		if(instance==null) {
			instance = new EmailAccHolder();
		}
		return instance;
	}

	private EmailAccHolder() {
		this.loadData();
	}

	private synchronized void loadData() {
		DBAdapter db = new DBAdapter(ContextHolder.getContext());
		db.open();
		this.emailAccountList = db.fetchData();
		db.close();
	}

	public boolean dataLoaded() {
		return this.emailAccountList!=null;
	}
	
	/*
	 * checks email accounts present in memory, not in db,
	 * so ensure you have called dataLoaded()
	 */
	public boolean hasEmails() {
		return this.emailAccountList!=null && this.emailAccountList.size()!=0;
	}
	
	public Vector<EmailAccount> getEmailAccountList() {
		return this.emailAccountList;
	}

	/**
	 * Returns the client's check result, or the exception's message when the check throws; that
	 * message may be null.
	 */
	public String validateImapAccount(EmailAccount emailAccount) {
		String msg;
		try {
			ImapClient imapClient = new ImapClient();
			msg = imapClient.checkConnection(emailAccount);
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
			return msg;
		}
		return msg;
	}
	
	public String validatePopAccount(EmailAccount emailAccount) {
		String msg;
		try {
			// The account's settings are applied before the POP3 client is built and checked.
			emailAccount.setSettings();
			POP3Client pClient = new POP3Client();
			msg = pClient.checkConnection();
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
			return msg;
		}
		return msg;
	}
	
	/**
	 * Gives true only when the client opens and closes without throwing; any exception gives
	 * false, and its details are dropped.
	 */
	public boolean validateSMTPAccount(EmailAccount emailAccount) {
		boolean ret = true;
		try {		
			SMTPClient client = new SMTPClient(emailAccount);
			client.open();
			client.close();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	public synchronized void addEmailAccount(EmailAccount emailAccount) {
		// When nothing is loaded the call does nothing, so the account is neither kept in memory
		// nor written to the database.
		if(this.emailAccountList!=null) {
			this.emailAccountList.add(emailAccount);
			Analytics.getInstance().writeEvent(Category.EMAIL, "add_email");
			
			//Start email checks automatically
			Driving.startEmailChecks();
			
			DBAdapter db = new DBAdapter(ContextHolder.getContext());
			db.open();
			db.insertEmailAccount(emailAccount);
			db.close();
		}
	}
		
	public boolean hasEmailAccountSet(EmailAccount emailAccount) {
		return this.hasEmailAccountSet(emailAccount.getEmailId());
	}

	public synchronized boolean hasEmailAccountSet(String email) {
		if(this.emailAccountList==null)
			return false;
		
		// A null address never matches; otherwise the first account with an equal email id returns
		// true.
		if(email!=null) {
			for(EmailAccount ea : this.emailAccountList) {
				if(email.equals(ea.getEmailId())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Writes only to the database and leaves the memory list untouched; returns what DBAdapter
	 * reports.
	 */
	public synchronized boolean updateEmailAccount(EmailAccount emailAccount) {
		DBAdapter db = new DBAdapter(ContextHolder.getContext());
		db.open();
		boolean ret = db.updateEmailAccount(emailAccount);
		db.close();
		return ret;
	}
	
	public void updateEmailAccountAsync(final EmailAccount emailAccount) {
		new Thread() {
			@Override
			public void run() {
				updateEmailAccount(emailAccount);
			}
		}.start();
	}
	
	public synchronized EmailAccount getEmailAccount(String id) {
		EmailAccount ea = null;
		
		// Returns null when no account has the given id.
		for(EmailAccount eA : this.emailAccountList) {
			if(eA.getEmailId().equals(id)) {
				ea = eA;
				break;
			}
		}
		
		return ea;
	}
	
	public synchronized boolean deleteEmailAccount(String emailId) {
		DBAdapter db = new DBAdapter(ContextHolder.getContext());
		db.open();
		boolean ret = db.deleteEmailAccount(emailId);
		db.close();
		
		// The memory copy is removed only after the database reports success, and only the first
		// account with that id is removed.
		if(ret) {
			Analytics.getInstance().writeEvent(Category.EMAIL, "remove_email");
			for(int i=0; i<this.emailAccountList.size(); i++) {
				EmailAccount emailAccount = this.emailAccountList.get(i);
				if(emailAccount.getEmailId().equals(emailId)) {
					this.emailAccountList.remove(i);
					break;
				}
			}
		}
		return ret;
	}
	
	public interface OnDoneListener {
		public abstract void isDone(boolean success);
	}
	
	/**
	 * Runs the delete on a new thread, so the listener, if one is given, is called on that thread
	 * and not the caller's.
	 */
	public void deleteEmailAccountAsync(final String emailId, final OnDoneListener listener) {
		new Thread() {
			@Override
			public void run() {
				boolean success = deleteEmailAccount(emailId);
				if(listener!=null) 
					listener.isDone(success);
			}
		}.start();
	}
	
	public void deleteEmailAccountAsync(final String emailId) {
		deleteEmailAccountAsync(emailId, null);
	}

}
