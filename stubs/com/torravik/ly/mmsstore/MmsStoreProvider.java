// Stand-in for the phone's MMS store (the telephony provider behind content://mms) for runs here:
// a test registers it with Robolectric.setupContentProvider(MmsStoreProvider.class, "mms").
package com.torravik.ly.mmsstore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * MMS store in an in-memory database with the pdu, part and addr columns the app reads.
 * URIs: content://mms (pdu), content://mms/inbox (pdu rows with msg_box 1), content://mms/part
 * (part) and content://mms/#/addr (addr rows of that message).
 */
public class MmsStoreProvider extends ContentProvider {
	private static final String AUTHORITY = "mms";

	private static final int PDU = 1;
	private static final int INBOX = 2;
	private static final int PART = 3;
	private static final int ADDR = 4;

	/** msg_box value of received messages. */
	private static final String MESSAGE_BOX_INBOX = "1";

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, null, PDU);
		MATCHER.addURI(AUTHORITY, "inbox", INBOX);
		MATCHER.addURI(AUTHORITY, "part", PART);
		MATCHER.addURI(AUTHORITY, "#/addr", ADDR);
	}

	private SQLiteOpenHelper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// No name: the database lives in memory.
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, read INTEGER,"
					+ " m_type INTEGER, msg_box INTEGER)");
			db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT)");
			db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
					+ " type INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return helper.getReadableDatabase().query(table(match), projection, where(match, selection),
				whereArgs(match, uri, selectionArgs), null, null, sortOrder);
	}

	/**
	 * An inbox row gets msg_box 1 and an addr row the message id of its uri, unless the values
	 * say otherwise.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		ContentValues row = new ContentValues(values);
		if (match == INBOX && !row.containsKey("msg_box")) {
			row.put("msg_box", Integer.parseInt(MESSAGE_BOX_INBOX));
		}
		if (match == ADDR && !row.containsKey("msg_id")) {
			row.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
		}
		long id = helper.getWritableDatabase().insert(table(match), null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		return helper.getWritableDatabase().delete(table(match), where(match, selection),
				whereArgs(match, uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		return helper.getWritableDatabase().update(table(match), values, where(match, selection),
				whereArgs(match, uri, selectionArgs));
	}

	/** Nothing asks for the MIME type of these rows. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return match;
	}

	private static String table(int match) {
		switch (match) {
		case PART:
			return "part";
		case ADDR:
			return "addr";
		default:
			return "pdu";
		}
	}

	/** The caller's selection, narrowed to the inbox or to the uri's message. */
	private static String where(int match, String selection) {
		switch (match) {
		case INBOX:
			return DatabaseUtils.concatenateWhere("msg_box = ?", selection);
		case ADDR:
			return DatabaseUtils.concatenateWhere("msg_id = ?", selection);
		default:
			return selection;
		}
	}

	/** The values for where(): the narrowing value first, then the caller's. */
	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		switch (match) {
		case INBOX:
			return DatabaseUtils.appendSelectionArgs(new String[] { MESSAGE_BOX_INBOX }, selectionArgs);
		case ADDR:
			return DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(0) }, selectionArgs);
		default:
			return selectionArgs;
		}
	}
}
