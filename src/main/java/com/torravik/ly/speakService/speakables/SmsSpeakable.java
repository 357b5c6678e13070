/*
 * Wraps a text message for reading aloud and answers its sender by SMS. An instance is built from
 * a text and a sender, or from received parts joined in order; subclasses use the empty
 * constructor. getSpeechText follows the text reading settings, and both reply and the
 * auto-response send through the default SmsManager to the stored sender.
 */
package com.torravik.ly.speakService.speakables;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.torravik.ly.R;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.toolkit.ContextHolder;

import java.util.List;

/**
 * A text message; its parts from one sender are joined into one text.
 */
public class SmsSpeakable extends Speakable {

	/**
	 * Leaves from and text null for subclasses to fill.
	 */
	protected SmsSpeakable() {
	}

	public SmsSpeakable(String text, String from) {
		this.text = text;
		this.from = from;
	}

	/**
	 * The parts are read now, since the caller reuses the list.
	 */
	public SmsSpeakable(List<SmsMessage> parts) {
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			body.append(part.getMessageBody());
		}
		this.text = body.toString();
		// Needs at least one part; the first part's sender stands for the whole message.
		this.from = parts.get(0).getOriginatingAddress();
	}

	@Override
	public String getSpeechText() {
		SessionHandler settings = SessionHandler.Singlton();
		if (!settings.playTxts()) {
			return null;
		}
		String speech = "";
		if (settings.playSenderTxts()) {
			speech = ContextHolder.getContext().getString(R.string.new_text_from,
					from != null ? from : ContextHolder.getContext().getString(R.string.unknown)) + " ";
		}
		if (settings.playMessageTxts() && text != null) {
			speech += text;
		}
		return speech.trim();
	}

	@Override
	public boolean autoRespondEnabled() {
		return SessionHandler.Singlton().txtAutoRespondEnabled();
	}

	@Override
	public void sendAutoResponse() {
		reply(SessionHandler.Singlton().getTxtAutoRespondText());
	}

	@Override
	public void reply(String message) {
		SmsManager.getDefault().sendTextMessage(from, null, message, null, null);
	}
}
