package com.torravik.ly.analytics;

import com.torravik.ly.R;
import com.torravik.ly.toolkit.ContextHolder;
import com.torravik.ly.toolkit.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * One shared instance is created on first use, and all events and screens go through it.
 */
public class Analytics {
	private static final String ANALYTICS = "ANALYTICS";
	private static Analytics instance;
	
	
	public static enum TrackerName{
		APP_TRACKER,GLOBAL_TRACKER
	}
	
	/**
	 * GoogleAnalytics is a container for creating mTrackers. 
	 */
	GoogleAnalytics analytics;
	
	/**
	 * hashmap to represent different trackers for writing data to 
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	
	public static Analytics getInstance(){
		if(instance==null){
			instance=new Analytics();
		}
		return instance;
	}
	
	private Analytics(){
		
	}
	
	/***
	 * Writes some event to the analytics service
	 * @param category event category
	 * @param action event action 
	 */
	public void writeEvent(String category, String action){
		Tracker t = getTracker(TrackerName.APP_TRACKER);

		// Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .build());
        Logger.d(ANALYTICS,category+" : "+action);
	}
	
	/**
	 * for events that include a label and a value
	 * @param category the event category
	 * @param action the event action
	 * @param label the event label
	 * @param value the event value
	 */
	public void writeEvent(String category, String action, String label, long value){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		
		// Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .setValue(value)
            .build());
        Logger.d(ANALYTICS,category+" : "+action+" : "+label+" : "+value);
	}
	
	/**
	 * write the fact that a screen was viewed
	 * @param path screen name that identifies the screen being viewed
	 */
	public void writeScreen(String path){
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// The screen name stays set on the tracker, so later hits from it carry the same name
		// until it is changed.
		t.setScreenName(path);
		t.send(new HitBuilders.AppViewBuilder().build());
		Logger.d(ANALYTICS, "screen: "+path);
	}
	
	/**
	 * Each tracker is created once per name and then reused. APP_TRACKER takes its id from a
	 * string resource, and GLOBAL_TRACKER from the xml config. ContextHolder must hold a context
	 * before the first call.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {
	      //Set up the requested tracker
	      Tracker t = trackerId==TrackerName.APP_TRACKER?
	    		  getGoogleAnalytics().newTracker(ContextHolder.getContext().getResources().getString(R.string.analytics_id))://APP_TRACKER uses resource file
	    			 getGoogleAnalytics().newTracker(R.xml.global_tracker);
	      
	    	
	      mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
	  }
	
	private synchronized GoogleAnalytics getGoogleAnalytics(){
		if(analytics==null){
			analytics=GoogleAnalytics.getInstance(ContextHolder.getContext());
			// In debug mode hits are built and logged but not sent to the analytics service.
			analytics.setDryRun(Logger.DEBUG_MODE);
		}
		
		return analytics;
	}
}
