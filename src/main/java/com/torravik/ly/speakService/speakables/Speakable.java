package com.torravik.ly.speakService.speakables;

/**
 * A message that Driving shows and reads aloud: who it is from, its text, what is said for it and
 * how its sender is answered.
 */
public abstract class Speakable {
	protected String from;
	protected String text;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * What is read aloud, following the reading settings; empty or null when nothing is read.
	 */
	public abstract String getSpeechText();

	/**
	 * Whether the auto-respond setting for this kind of message is on.
	 */
	public abstract boolean autoRespondEnabled();

	/**
	 * Sends the auto-response of this kind of message to the sender.
	 */
	public abstract void sendAutoResponse();

	/**
	 * Sends a reply text to the sender.
	 */
	public abstract void reply(String message);
}
