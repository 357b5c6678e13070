/*
 * Wraps one SQLite database holding three tables: email accounts, auto-responder senders with a
 * date, and per-contact audio file names with a URL. Callers must call open before any query or
 * write, because db is only assigned there, and call close when they are done. Each fetch method
 * copies its cursor rows into a plain Java collection or a single value and then closes the
 * cursor. fetchAudioRow is the exception: it returns its open cursor to the caller.
 */
package com.torravik.ly.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torravik.ly.email.EmailAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class DBAdapter{
	/**
	 * The column is spelled reponderId here and in the fetchResponderData projection, and the two
	 * must stay identical. The date column holds a millisecond long.
	 */
	private static final String CREATE_TABLE_AUTORESPONDER = "create table autoresponder (reponderId integer primary key autoincrement," +
			"sender text not null," +
			"date long " +
			");";
	
	private final Context context; 
    
    /**
     * DBHelper owns the connection; db is the writable handle taken from it in open.
     */
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;
 
    public DBAdapter(Context ctx){
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
     
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
            // The name and version constants are declared further down this class.
            super(context, MY_DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet, and creates all three tables in
			// that one pass.
			db.execSQL(CREATE_TABLE_EMAILACCOUNT);
			db.execSQL(CREATE_TABLE_AUTORESPONDER);	
			db.execSQL(CREATE_TABLE_AUDIOFILE);	
		}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }    

 	public DBAdapter open() throws SQLException{
		// Closes any handle the helper already caches before requesting a writable one, so each
		// open call gets a newly opened handle.
		DBHelper.close(); 
        db = DBHelper.getWritableDatabase();
        return this;
    }
     
    public void close(){
        DBHelper.close();
        db.close();
    }
 
    /**
     * SQLiteDatabase.insert returns -1 on failure, for example when a not-null column receives
     * null, so only a positive row id counts as success.
     */
    public boolean insertEmailAccount(EmailAccount email) {
    	long rowId;
        ContentValues initialValues = setEmailAccountValues(email);
        rowId = db.insert(TABLE_EMAILACCOUNT, null, initialValues);
        
        if(rowId >0)
        	return true;
        else
        	return false;
	}
    
    /**
     * Columns are read by their position in the projection: index 1 is emailId and index 19 is
     * lastEmailReadDate. Reordering the projection shifts every getter below. emailAccountId at
     * index 0 is never copied into the object.
     */
    public Vector<EmailAccount> fetchData() {
    	EmailAccount emailAccount = new EmailAccount();
		Vector<EmailAccount> emailAccounts = new Vector<EmailAccount>();
		
		Cursor c = null;
		try {
			c = db.query(TABLE_EMAILACCOUNT, new String[] { "emailAccountId",
					"emailId", "password", "host", "port", "fallback",
					"socketFactory", "folder", "socketFactoryClass",
					"socketFactoryFallback", "socketFactoryPort",
					"securityType", "securityTypeSmtp", "store", "read",
					"accountName", "emailCheckFrequency", "smtpHost",
					"smtpPort", "lastEmailReadDate" }, null, null, null,
					null, null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				emailAccount = new EmailAccount();
				emailAccount.setEmailId(c.getString(1));
				emailAccount.setPassword(c.getString(2));
				emailAccount.setHost(c.getString(3));
				emailAccount.setPort(c.getInt(4));
				// ContentValues stores booleans as the integers 1 and 0, so reading the column as
				// a string gives "1" for true.
				emailAccount.setFallback(c.getString(5).equals("1"));

				emailAccount.setSocketFactory(c.getString(6));
				emailAccount.setFolder(c.getString(7));
				emailAccount.setSocketFactoryClass(c.getString(8));
				emailAccount.setSocketFactoryFallback(c.getString(9));
				emailAccount.setSocketFactoryPort(c.getString(10));
				emailAccount.setSecurityType(c.getString(11));
				emailAccount.setSecurityTypeSmtp(c.getString(12));
				emailAccount.setStore(c.getString(13));
				emailAccount.setRead(c.getString(14).equals("1"));

				emailAccount.setAccountName(c.getString(15));
				emailAccount.setEmailCheckFrequency(c.getInt(16));
				emailAccount.setSmtpHost(c.getString(17));
				emailAccount.setSmtpPort(c.getInt(18));

				try {
					// If reading the stored long throws, the catch uses the current time instead.
					emailAccount.setLastEmailReadDate(new Date(c.getLong(19)));
				} catch (Exception e) {
					e.printStackTrace();
					emailAccount.setLastEmailReadDate(new Date());
				}

				emailAccounts.add(emailAccount);
				c.moveToNext();
			}
		} catch (SQLException e) {
			// return whatever was read so far
		} finally {
			if (null != c) {
				c.close();
			}
		}

		return emailAccounts;
    }

     
    /**
     * Removes every row with this emailId, so duplicate rows go together; returns true if at least
     * one row was deleted.
     */
    public boolean deleteEmailAccount(String emailId){
		String where = "emailId=?";
		String whereargs[]={emailId};
		return db.delete(TABLE_EMAILACCOUNT, where,whereargs) > 0;
	}
     
    public boolean updateEmailAccount(EmailAccount email) {
    	
    	String where = "emailId=?";
    	String whereargs[]={email.getEmailId()};
    	// Rows are matched by emailId, not by emailAccountId, so every row sharing that emailId
    	// gets the same new values.
    	return db.update(TABLE_EMAILACCOUNT, setEmailAccountValues(email), where, whereargs) > 0;
    
    }
 
    /**
     * Builds the row used by both insert and update. It leaves out emailAccountId so that SQLite
     * assigns the id.
     */
    public ContentValues setEmailAccountValues(EmailAccount email) {
	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("emailId", email.getEmailId());
    	initialValues.put("password", email.getPassword());
    	initialValues.put("host", email.getHost());
    	initialValues.put("port", email.getPort());
    	initialValues.put("fallback", email.isFallback());
    	initialValues.put("socketFactory", email.getSocketFactory());
    	initialValues.put("folder", email.getFolder());
    	initialValues.put("socketFactoryClass", email.getSocketFactoryClass());
    	initialValues.put("socketFactoryFallback", email.getSocketFactoryFallback());
    	initialValues.put("socketFactoryPort", email.getSocketFactoryPort());
    	initialValues.put("securityType", email.getSecurityType());
    	initialValues.put("securityTypeSmtp", email.getSecurityTypeSmtp());
    	initialValues.put("store", email.getStore());
    	initialValues.put("read", email.isRead());
    	initialValues.put("accountName", email.getAccountName());
    	initialValues.put("emailCheckFrequency", email.getEmailCheckFrequency());
    	initialValues.put("smtpHost", email.getSmtpHost());
    	initialValues.put("smtpPort", email.getSmtpPort());
    	
    	try {
	    	// A null date makes getTime throw, and the catch then stores the current time in
	    	// milliseconds.
	    	initialValues.put("lastEmailReadDate", email.getLastEmailReadDate().getTime());
    	}
    	catch (Exception e) {
			e.printStackTrace();
	    	initialValues.put("lastEmailReadDate", new Date().getTime());
		}
    	
    	return initialValues; 
	}
    
    private static final String TABLE_EMAILACCOUNT = "emailAccount";
    /**
     * Every column except the id and lastEmailReadDate is not null, so an EmailAccount with any
     * null string field fails to insert and insertEmailAccount returns false.
     */
    private static final String CREATE_TABLE_EMAILACCOUNT="create table emailAccount (" +
    		"emailAccountId integer primary key autoincrement, " +
    		"emailId text not null, " +
    		"password text not null," +
    		"host text not null," +
    		"port integer not null," +
    		"fallback boolean not null," +
    		"socketFactory text not null," +
    		"folder text not null," +
    		"socketFactoryClass text not null," +
    		"socketFactoryFallback text not null," +
    		"socketFactoryPort text not null," +
    		"securityType text not null," +
    		"securityTypeSmtp text not null," +
    		"store text not null," +
    		"read boolean  not null," +	
    		"accountName text not null," +	
    		"emailCheckFrequency integer not null," +	
    		"smtpHost text not null," +	
    		"smtpPort integer not null," +	
    		"lastEmailReadDate long" +	
    		");";
    private static final int DATABASE_VERSION = 1;
    
    private static final String MY_DATABASE_NAME = "emailsDB";

////////////AutoResponder

    String query;

	/**
	 * Clears the whole autoresponder table; returns false if it was already empty.
	 */
	public boolean deleteAutoResponderData(){
		return db.delete(TABLE_AUTORESPONDER, null,null) > 0;
	}
	     
	/**
	 * Each call adds a new row, even for a sender that already has one. fetchResponderData keeps
	 * only one date per sender.
	 */
	public boolean insertAutoResponder(String from,Long date) {
		long rowId;
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("sender", from);
	    initialValues.put("date",date);
	    rowId = db.insert(TABLE_AUTORESPONDER, null, initialValues);
	    if(rowId >0)
	    	return true;
	    else
	    	return false;
	}
	     
	/**
	 * Builds a sender-to-date map. When a sender appears in several rows, the later row in cursor
	 * order overwrites the earlier one. The inner catch skips any row whose read or put throws,
	 * and reading continues with the next row.
	 */
	public Hashtable<String, Date> fetchResponderData( ) {
		Hashtable<String ,Date> Status= new Hashtable<String, Date>();
		Cursor c = null;
		try{
	 		c=db.query(TABLE_AUTORESPONDER, new String[] {"reponderId", 
	                "sender", "date"}, null, 
	                null, null, null, null);
	 		int numRows = c.getCount();
	 		c.moveToFirst(); 
	 		for (int i = 0; i < numRows; ++i) { 
	 			try {
	 				Status.put(c.getString(1), new Date(c.getLong(2)));
				} catch (Exception e) {
					e.printStackTrace();
				}    
	 			c.moveToNext();
	 		}
	 	}
	 	catch (SQLException e){
	 		c.close();
	 	}
	 	finally {
	 		c.close();
		}
	 
  		return Status;
	}
    
    private static final String TABLE_AUTORESPONDER = "autoresponder";

	/////////Audio Call Reply
	
	
    private static final String CREATE_TABLE_AUDIOFILE = "create table audiofile (" +
    		"audioFileId integer primary key autoincrement," +
    		"contactNo text not null," +
    		"audioFileName text not null, "+
    		"url text not null);";
	
	/**
	 * Adds a row even when contactNo already has one; fetchAudioFile then returns only the first
	 * match.
	 */
	public boolean insertAudioFile(String contactNo,String fileName,String url) {
        long rowId;
        ContentValues initialValues = setAudioFileValues(contactNo,fileName,url);
        rowId = db.insert(TABLE_AUDIOFILE, null, initialValues);
        
        if(rowId >0)
        	return true;
        else
        	return false;
          }
	   
	/**
	 * Returns one entry per row, so a contact with several audio rows appears several times. Any
	 * exception stops reading and returns the entries gathered so far.
	 */
	public ArrayList<String> fetchAllCaller() {
		ArrayList<String> callerLog=new ArrayList<String>();
		
		Cursor c = db.query(TABLE_AUDIOFILE, new String[] {
				"contactNo"}, null,
				null, null, null, null);

		try {
			while (c.moveToNext()) {
				callerLog.add(c.getString(0));
		}  } catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
 		return callerLog;	
	}
	
	/**
	 * Returns null for a null number; otherwise returns an open cursor over contactNo,
	 * audioFileName and url, which the caller must close.
	 */
	public Cursor fetchAudioRow(String phoneNumber) {
		String where = "contactNo=?";
		Cursor c=null;
	 	if(phoneNumber!=null)
			c = db.query(TABLE_AUDIOFILE, new String[] {
					"contactNo","audioFileName","url" }, where, new String[] { phoneNumber }, null, null, null);

		return c;
	}
	
	public String fetchAudioFile(String phoneNumber) {
		String where = "contactNo=?";
		// String.valueOf turns a null number into the text "null", so the query still runs and
		// normally matches no rows.
		Cursor c = db.query(TABLE_AUDIOFILE, new String[] {
				"audioFileName" }, where, new String[] { String.valueOf(phoneNumber) }, null, null, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				// Only the first matching row is used, and the finally block closes the cursor
				// after this value has been read.
				return (c.getString(0));
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}



	public String fetchAudioFileURL(String audioFileName) {
		String where = "audioFileName=?";
		// Looks up by file name rather than by contact; when several rows share a name, the first
		// row's url is returned.
		Cursor c = db.query(TABLE_AUDIOFILE, new String[] {"url" }, where, new String[] { String.valueOf(audioFileName) }, null, null, null);
		
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				return (c.getString(0));
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}
	
	public boolean deleteAudioFile(String phoneno) {
		boolean flag = true;
		// A null or empty number deletes every audio row, while a given number deletes only that
		// contact's rows. Only the per-number path catches exceptions and reports them as false.
		if (phoneno != null && !phoneno.equals("")) {

			String where = "contactNo=?";
			String whereargs[] = { phoneno };

			try {
				flag = db.delete(TABLE_AUDIOFILE, where, whereargs) > 0;

			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
		} else {
			flag = db.delete(TABLE_AUDIOFILE, null, null) > 0;
		}

		return flag;
	}
    
  private ContentValues setAudioFileValues(String contactNo,String fileName,String url) {
  	
  	ContentValues initialValues = new ContentValues();
  	initialValues.put("contactNo", contactNo);
  	initialValues.put("audioFileName", fileName);
  	initialValues.put("url", url);
  	return initialValues; 
	}
	
     
	private static final String TABLE_AUDIOFILE = "audiofile";
}
