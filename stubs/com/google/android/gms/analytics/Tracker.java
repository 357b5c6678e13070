// Stand-in for Google Analytics' Tracker (Google Play services) for runs here: sent hits are kept
// in memory instead of going to the analytics service.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id. The screen name set on the tracker goes into every later hit
 * under {@code "&cd"}.
 */
public class Tracker {
	private static final String SCREEN_NAME = "&cd";

	private final String trackingId;
	private String screenName;
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Keeps a copy of the hit, with the current screen name added when one is set.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put(SCREEN_NAME, screenName);
		}
		sentHits.add(hit);
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
	}
}
