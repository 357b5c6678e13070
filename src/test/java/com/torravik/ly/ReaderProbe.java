/*
 * Records what the reader asks the media player to play and reads the speech text back out of
 * those requests. listen installs a Robolectric media-info provider that stores each data source
 * in urls, and text unpacks one such URL. popup and assertRead consume the application's
 * started-activity list. All state is static, so TestSupport.reset calls listen before each test.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * What the reader showed, played and stored.
 */
public final class ReaderProbe {
	public static final List<String> urls = new ArrayList<>();

	public static void listen() {
		urls.clear();
		// Every source is reported as 500 ms long with no preparation delay, so waiting a little
		// over 500 ms lets one clip finish and the reader go on.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			urls.add(ReflectionHelpers.getField(ds, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	/**
	 * The text field of the speech request record.
	 */
	public static String text(String url) throws Exception {
		// The URL must have the fixed 25-character prefix and end in "!!"; the part in between is
		// the Base64 of the record.
		assertEquals("https://sms.ispeech.org/?", url.substring(0, 25));
		assertEquals("!!", url.substring(url.length() - 2));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				Base64.getDecoder().decode(url.substring(25, url.length() - 2))));
		// A fixed 20-byte header is followed by three fields, each a 4-byte big-endian length and
		// then that many bytes. The first two fields are skipped and the third is the text,
		// trimmed.
		in.skipBytes(20);
		in.skipBytes(in.readInt());
		in.skipBytes(in.readInt());
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		return new String(text, "UTF-8").trim();
	}

	public static String spoken() throws Exception {
		// Uses the latest URL only, so earlier speech is ignored; it throws when nothing was
		// played.
		return text(urls.get(urls.size() - 1));
	}

	public static Intent popup() {
		Intent started;
		// Drains started activities until it reaches a PopupActivity intent, so intents for other
		// activities are consumed. It returns null when none is left.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (started != null && !PopupActivity.class.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	/**
	 * The next popup and the last speech are this text.
	 */
	public static void assertRead(String from, String message) throws Exception {
		Intent popup = popup();
		assertEquals(from, popup.getStringExtra(PopupActivity.FROM_KEY));
		assertEquals(message, popup.getStringExtra(PopupActivity.MESSAGE_KEY));
		assertEquals("Text from " + from + ". " + message, spoken());
	}

	public static boolean shouldRun() {
		// Defaults to true when the reader was never switched off.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SessionHandler", 0)
				.getBoolean("serviceShouldRun", true);
	}

	public static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper lets registered receivers handle the broadcast before the call
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
