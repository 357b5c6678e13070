/*
 * Tests voice responses to spoken texts. Setup turns voice responses on, creates the Driving
 * service, and builds a PopupActivity whose recording view shows while the app listens. Helpers
 * queue an SmsSpeakable or feed a phrase to the latest SpeechRecognizer shadow, then idle two
 * seconds so playback and the next listening step run. Results are checked through
 * ShadowSmsManager, started activities, ReaderProbe's played URLs and the command table.
 */
package com.torravik.ly.speakService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.view.View;

import com.torravik.ly.ReaderProbe;
import com.torravik.ly.PopupActivity;
import com.torravik.ly.R;
import com.torravik.ly.TestSupport;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.CommandList.Command;
import com.torravik.ly.speakService.speakables.SmsSpeakable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
	private Application app;
	private View recording;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		SessionHandler.Singlton().setEulaRead(true);
		SessionHandler.Singlton().setVoiceResponseEnabled(true);
		Robolectric.buildService(Driving.class).create();
		// This view's visibility shows whether a recognizer is listening.
		recording = Robolectric.buildActivity(PopupActivity.class).setup().get().findViewById(R.id.recordingText);
	}

	private SmsSpeakable text(String body, String from) {
		SmsSpeakable item = new SmsSpeakable(body, from);
		Driving.addSpeakable(item);
		// Two seconds of looper time let the item play and listening start.
		TestSupport.idle(2000);
		return item;
	}

	private void say(String phrase) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
		// Fakes a recognition result with a single phrase on the most recent recognizer.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		TestSupport.idle(2000);
	}

	private boolean played(String text) {
		// Played speech is recorded as URLs built by UrlCreator, so a text is matched by building
		// its URL.
		return ReaderProbe.urls.contains(UrlCreator.createUrl(text));
	}

	@Test
	public void confirmedReplyIsTextedAndCallBackCalls() {
		// The flow is "reply", then the dictated body, then "send message" to confirm. Listening
		// then stops and the SMS goes to the sender.
		text("Where are you?", "5551234");
		assertEquals(View.VISIBLE, recording.getVisibility());
		say("reply");
		say("On my way");
		say("send message");
		assertEquals(View.INVISIBLE, recording.getVisibility());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("On my way", sms.getText());

		// "call back" must start ACTION_CALL with the second sender's number.
		text("Call me", "5559876");
		say("call back");
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5559876", call.getDataString());
	}

	@Test
	public void unknownPhraseIsAnsweredAndDisableTurnsCommandsOff() {
		text("First", "5551234");
		// Queued without idling, so it waits behind "First". After the unknown phrase,
		// not_understood plays and then this item.
		SmsSpeakable next = new SmsSpeakable("Second", "5559876");
		Driving.addSpeakable(next);
		say("banana");
		assertTrue(played(app.getString(R.string.not_understood)));
		assertTrue(played(next.getSpeechText()));
		say("disable voice commands");
		assertFalse(SessionHandler.Singlton().voiceResponseEnabled());
	}

	@Test
	public void phrasesMapToCommandsExactly() {
		// Several phrases map to one command. Matching is case-sensitive, so "Reply" gives ERR.
		// confirmToId uses a separate table for the confirmation step.
		assertEquals(Command.REPLY, CommandList.lCommandToId("respond"));
		assertEquals(Command.REPLY, CommandList.lCommandToId("send response"));
		assertEquals(Command.REPEAT, CommandList.lCommandToId("repeat message"));
		assertEquals(Command.AUTO_RESPOND, CommandList.lCommandToId("auto respond"));
		assertEquals(Command.ERR, CommandList.lCommandToId("Reply"));
		assertEquals(Command.TRY_AGAIN, CommandList.confirmToId("edit text"));
		assertEquals(Command.CANCEL, CommandList.confirmToId("cancel"));
	}
}
