/*
 * Records which emails have been seen by storing an MD5 hash of the sender, an MD5 hash of the
 * body, and the date in a local SQLite table. Callers open the cache, insert or test entries, and
 * then close it. emailExists matches only when all three values are equal.
 */
package com.torravik.ly.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torravik.ly.toolkit.Toolkit;

public class EmailCache {

    private static final String MY_DATABASE_NAME = "emailCacheDB";
    private static final String TABLE_EMAILCACHE = "emailcache";
    private static final int DATABASE_VERSION = 1;

    // COLUMN NAMES
    private static final String SENDER = "sender";
    private static final String BODY = "body";
    private static final String DATE = "date";
    
    // CREATING TABLE
    private static final String CREATE_TABLE_EMAIL_CACHE = "create table "
    		+ TABLE_EMAILCACHE + " (reponderId integer primary key autoincrement," 
    		+ SENDER + " text not null," 
    		+ BODY	+ " text not null," 
    		+ DATE + " long );";

	private SQLiteDatabase db;
	private DatabaseHelper DBHelper;
	private Context context;

	public EmailCache(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Closes any database the helper holds, then gets a writable one; insertEmail and emailExists
	 * need this call first, because db is null until it runs.
	 */
	public EmailCache open() throws SQLException {
		DBHelper.close();
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
		db.close();
	}

	/**
	 * Both text fields are hashed before storage, so only their hashes reach the table; returns
	 * true when insert gives a positive row id.
	 */
	public boolean insertEmail(String sender, String body, long date) {
		sender = Toolkit.md5(sender);
		body = Toolkit.md5(body);
		
        ContentValues values = new ContentValues();
        values.put(SENDER, sender);
        values.put(BODY, body);
        values.put(DATE, date);

        return db.insert(TABLE_EMAILCACHE, null, values) > 0;
	}
	
	public boolean emailExists(String sender, String body, long date) {
		sender = Toolkit.md5(sender);
		body = Toolkit.md5(body);
		// Looks up rows by the hashed values and by the date passed as a string argument; only the
		// row count is used.
		Cursor cur = db.query(TABLE_EMAILCACHE, new String[] {
				SENDER, BODY, DATE}, SENDER + "=? AND " + BODY + "=? AND " + DATE + "=?", new String[]{sender, body, date+""}, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count > 0;
	}
	
	
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) {
            super(context, MY_DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) 
        {  	
            db.execSQL(CREATE_TABLE_EMAIL_CACHE);
        }
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	}
    }

}
