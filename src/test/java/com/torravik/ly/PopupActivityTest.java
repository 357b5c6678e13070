/*
 * Robolectric checks of the popup that shows and speaks queued texts. Items are put on the
 * reader's static queue before the Driving service is created. Creating the service starts a
 * PopupActivity intent, which ReaderProbe.popup finds, and the activity built from that intent
 * shows and speaks the first item. The tests then click through the popup and check which item
 * comes next and whether the popup stays or finishes.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.SmsSpeakable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.reset();
	}

	/**
	 * Checks the labels and the latest requested speech together. The spoken form is "Text from
	 * <from>. <message>", for example "Text from 555One. One".
	 */
	private void assertShows(PopupActivity popup, String from, String message) throws Exception {
		assertEquals("From: " + from, popup.fromText.getText().toString());
		assertEquals(message, popup.messageText.getText().toString());
		assertEquals("Text from " + from + ". " + message, ReaderProbe.spoken());
	}

	@Test
	public void popupShowsTheItemAndStopAndBackGoOnToTheNext() throws Exception {
		for (String text : new String[] {"One", "Two", "Three"}) {
			Driving.addSpeakable(new SmsSpeakable(text, "555" + text));
		}
		Robolectric.buildService(Driving.class).create();
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, ReaderProbe.popup()).setup().get();
		assertShows(popup, "555One", "One");
		assertEquals(View.GONE, popup.errorText.getVisibility());

		// setRecording posts its update to the main looper, so the idle below runs it before the
		// visibility is checked.
		popup.uiUpdater.setRecording(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, popup.recordingText.getVisibility());
		assertEquals("Listening", popup.recordingText.getText().toString());

		// Stop moves on to the next queued item inside the same activity and hides the recording
		// label; back finishes the popup instead.
		popup.stopButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, popup.recordingText.getVisibility());
		assertShows(popup, "555Two", "Two");
		// the next item gets a popup of its own
		popup.onBackPressed();
		assertTrue(popup.isFinishing());
		ReaderProbe.assertRead("555Three", "Three");
	}

	@Test
	public void silentPhoneShowsTheNoticeAndPlaysNothing() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		SessionHandler.Singlton().setIgnoreSilent(false);
		Driving.addSpeakable(new SmsSpeakable("One", "555"));
		Driving.addSpeakable(new SmsSpeakable("Two", "556"));
		Robolectric.buildService(Driving.class).create();

		Intent started = ReaderProbe.popup();
		assertTrue(started.hasExtra(PopupActivity.IS_PHONE_SILENT_KEY));
		assertTrue(ReaderProbe.urls.isEmpty());
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
		assertEquals(View.VISIBLE, popup.errorText.getVisibility());

		// one popup at a time
		popup.stopButton.performClick();
		assertTrue(popup.isFinishing());
		// The second item arrives as a new popup intent carrying its sender.
		assertEquals("556", ReaderProbe.popup().getStringExtra(PopupActivity.FROM_KEY));
	}
}
