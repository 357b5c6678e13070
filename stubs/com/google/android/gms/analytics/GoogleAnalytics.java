// Stand-in for Google Analytics (Google Play services, com.google.android.gms.analytics) for runs
// here: trackers keep their hits on the device and nothing is sent to an analytics service.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Creates trackers. There is one instance per process.
 */
public class GoogleAnalytics {
	/** Name of the string in a tracker config xml that holds the tracking id. */
	private static final String TRACKING_ID = "ga_trackingId";

	private static GoogleAnalytics instance;

	private final Context context;
	private boolean dryRun;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * In dry run hits would not leave the device; here they never do, so trackers keep them
	 * either way.
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * Reads the tracking id from the xml resource's {@code <string name="ga_trackingId">}, as the
	 * real library does. The id is null if the config has none.
	 */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		XmlResourceParser parser = context.getResources().getXml(configResId);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && trackingId == null) {
				if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
						&& TRACKING_ID.equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
				}
				event = parser.next();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read tracker config " + configResId, e);
		} finally {
			parser.close();
		}
		return new Tracker(trackingId);
	}
}
