// Stand-in for Google Analytics' HitBuilders (Google Play services) for runs here: builds the hit
// parameter maps the app passes to Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for hit parameter maps, keyed by the measurement protocol parameter names.
 */
public class HitBuilders {
	private static final String HIT_TYPE = "&t";

	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder() {
			params.put(HIT_TYPE, "event");
		}

		public EventBuilder setCategory(String category) {
			params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			params.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	/**
	 * A screen view hit; the screen name comes from the tracker.
	 */
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put(HIT_TYPE, "screenview");
			return params;
		}
	}
}
