package com.torravik.ly.toolkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torravik.ly.speakService.speakables.MmsSpeakable;

/**
 * Reads MMS messages from the phone's MMS store (content://mms), using the Telephony.Mms column
 * names.
 */
public class MMSUtil {
	private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");
	private static final Uri MMS_PART = Uri.parse("content://mms/part");

	/** addr type of the sender (PduHeaders.FROM). */
	private static final String ADDRESS_TYPE_FROM = "137";
	private static final String UNREAD = "0";

	/**
	 * The message id (mid) of the newest part in the store, or null if there is none.
	 */
	public static String getRecentMmsPart(Context context) {
		Cursor cursor = context.getContentResolver().query(MMS_PART, new String[] { "mid" }, null, null, "_id DESC");
		return firstString(cursor);
	}

	/**
	 * The number of unread inbox messages whose id is greater than preMid.
	 */
	public static int getUnreadMmsCount(String preMid, Context context) {
		Cursor cursor = context.getContentResolver().query(MMS_INBOX, new String[] { "_id" },
				"read = ? AND _id > ?", new String[] { UNREAD, preMid }, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * The newest unread inbox message, or null if there is none.
	 */
	public static MmsSpeakable getUnreadMmsIdSub(Context context) {
		Cursor cursor = context.getContentResolver().query(MMS_INBOX, new String[] { "_id" },
				"read = ?", new String[] { UNREAD }, "_id DESC");
		String id = firstString(cursor);
		return id == null ? null : new MmsSpeakable(id);
	}

	/**
	 * The text of the message's text/plain part, or null if it has none (yet).
	 */
	public static String getmmsPart(String mmsId, Context context) {
		Cursor cursor = context.getContentResolver().query(MMS_PART, new String[] { "text" },
				"mid = ? AND ct = ?", new String[] { mmsId, "text/plain" }, null);
		return firstString(cursor);
	}

	/**
	 * The sender's address of the message, or null if it has none.
	 */
	public static String getMmsAddress(String mmsId, Context context) {
		Uri uri = Uri.parse("content://mms/" + mmsId + "/addr");
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "address" },
				"type = ?", new String[] { ADDRESS_TYPE_FROM }, null);
		return firstString(cursor);
	}

	/**
	 * The first column of the cursor's first row, or null if there is no row; closes the cursor.
	 * The resolver returns a null cursor when the store cannot be reached.
	 */
	private static String firstString(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
