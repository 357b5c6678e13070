/*
 * Holds string constants that name event categories and are passed as the category argument to
 * Analytics.writeEvent, for example PURCHASE when an entered code is accepted.
 */
package com.torravik.ly.analytics;

/**
 * Categories for event tracking
 */
public class Category {
	public static final String SPEAK_STATE = "speak_state";
	public static final String AUTO_RESPONDER = "auto_responder";
	public static final String SERVICE = "service";
	public static final String EMAIL = "email";
	public static final String USER_DATA = "user_data";
	public static final String SETTING = "setting";
	public static final String PURCHASE = "purchase";
	public static final String TALKZ_AD = "talkz_ad";

}
