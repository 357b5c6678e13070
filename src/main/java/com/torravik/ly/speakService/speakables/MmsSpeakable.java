package com.torravik.ly.speakService.speakables;

/**
 * A multimedia message, read like a text; its id is the one in the phone's MMS store.
 */
public class MmsSpeakable extends SmsSpeakable {
	private final String id;

	public MmsSpeakable(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
