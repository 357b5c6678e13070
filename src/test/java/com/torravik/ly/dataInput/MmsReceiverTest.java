/*
 * Tests MMS handling against MmsStoreProvider, registered under the "mms" authority. Setup stores
 * one read MMS that has text, and one unread MMS with a sender address but no text part yet. The
 * main test adds that text from another thread after a delay, so the receiver must look in the
 * store again without holding onReceive. Assertions check the popup's extras and the speech URLs
 * recorded by ReaderProbe.
 */
package com.torravik.ly.dataInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.torravik.ly.ReaderProbe;
import com.torravik.ly.PopupActivity;
import com.torravik.ly.R;
import com.torravik.ly.TestSupport;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.mmsstore.MmsStoreProvider;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.UrlCreator;
import com.torravik.ly.speakService.speakables.MmsSpeakable;
import com.torravik.ly.toolkit.AppStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsReceiverTest {
	private static final String PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private Application app;
	private ContentResolver store;
	private long id;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		SessionHandler.Singlton().setEulaRead(true);
		Robolectric.setupContentProvider(MmsStoreProvider.class, "mms");
		store = app.getContentResolver();
		// An already-read MMS with text, which must not be shown in place of the new unread one.
		part(mms(1), "Old photo");
		id = mms(0);
		ContentValues addr = new ContentValues();
		addr.put("address", "5551234");
		// 137 is the MMS PDU From header code, so this row names the sender.
		addr.put("type", 137);
		store.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
	}

	/**
	 * Inserts a PDU into the inbox with the given read flag and returns the row id parsed from the
	 * returned URI.
	 */
	private long mms(int read) {
		ContentValues pdu = new ContentValues();
		pdu.put("read", read);
		return ContentUris.parseId(store.insert(Uri.parse("content://mms/inbox"), pdu));
	}

	private void part(long mid, String text) {
		ContentValues part = new ContentValues();
		part.put("mid", mid);
		part.put("ct", "text/plain");
		part.put("text", text);
		store.insert(Uri.parse("content://mms/part"), part);
	}

	@Test
	public void newMmsIsQueuedShownAndRead() throws Exception {
		AppStarter.startApp(app);
		TestSupport.runStartedReader();
		// The text part arrives half a second after onReceive starts, so at first the receiver
		// sees the new MMS with no text.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			part(id, "See you at six");
		}).start();
		long start = System.currentTimeMillis();
		new MmsReceiver().onReceive(app, new Intent(PUSH).setType("application/vnd.wap.mms-message"));
		// the main thread is not held while the store is polled
		assertTrue(System.currentTimeMillis() - start < 1000);
		// The popup is started off the main thread's call, so the test waits until one appears.
		TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("5551234", popup.getStringExtra(PopupActivity.FROM_KEY));
		assertEquals("See you at six", popup.getStringExtra(PopupActivity.MESSAGE_KEY));
		// The expected speech is new_text_from formatted with the number, then a space and the
		// body, matched by its URL.
		String speech = app.getString(R.string.new_text_from, "5551234") + " See you at six";
		assertTrue(ReaderProbe.urls.contains(UrlCreator.createUrl(speech)));
	}

	@Test
	public void mmsWithNoSenderIsReadAsFromUnknown() throws Exception {
		// The speakable gets only an id and text, and is expected to be spoken as from Unknown. It
		// is queued before the service is created, so creating Driving speaks it.
		MmsSpeakable mms = new MmsSpeakable(String.valueOf(id));
		mms.setText("Who is this");
		Driving.addSpeakable(mms);
		Robolectric.buildService(Driving.class).create();
		assertEquals("Text from Unknown. Who is this", ReaderProbe.spoken());
	}

	@Test
	public void otherPushOnlyStartsTheApp() {
		// A push of another MIME type still starts the reader, but after a second of looper time
		// no popup has been started.
		new MmsReceiver().onReceive(app, new Intent(PUSH).setType("application/vnd.wap.sic"));
		assertNotNull(TestSupport.runStartedReader());
		TestSupport.idle(1000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
