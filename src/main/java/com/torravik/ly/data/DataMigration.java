/*
 * Copies settings from an older preference layout into SessionHandler and then records that the
 * copy is done. Old values are strings in the default shared preferences, each stored under the
 * new key with "xml" appended. A missing or empty value leaves the matching setting untouched.
 * shouldMigrate reports whether the done flag is absent, and migrateData writes that flag only
 * after every setting has been copied. Index settings go through lookup tables, flags count any
 * value other than "0" as on, and text settings are copied unchanged.
 */
package com.torravik.ly.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torravik.ly.R;
import com.torravik.ly.toolkit.ContextHolder;

public class DataMigration {

	private static final String CAR_MODE = "chkCarMode";
	private static final String TXT_AUTO_RESPOND_TEXT ="SMSResponse";
	private static final String TXT_AUTO_RESPOND ="choiceResponse";
	private static final String PLAY_EMAIL = "playEmailSetting";
	private static final String PLAY_SMS_MSG = "playSMSMessage";
	private static final String PLAY_SMS_SENDER = "playSMSSender";
	private static final String VOICE_COMMANDS ="chkVoiceCommand";
	private static final String MIGRATED = "migrated";
	private static final String EULA = "eula";
	private static final String STOP_ON_SHAKE = "shake";
	private static final String PLAY_ACR = "internetLingo";
	private static final String IGNORE_BT ="audioOutput";
	private static final String PLAY_EMAIL_SUBJECT = "playEmailSubjectSetting";
	private static final String PLAY_EMAIL_SENDER = "playEmailSenderSetting";
	private static final String PLAY_EMAIL_MSG = "playEmailMessageSetting";
	private static final String CHOICE_WORDS = "choiceWords";
	private static final String CHOICE_VOICE ="choiceVoice";
	private static final String CHOICE_VOICE_SPEED ="choiceVoiceSpeed";
	private static final String RUN_ON_BT = "chkRunOnBT";
	private static final String RUN_ON_MAGNET = "runOnMagnet";
	private static final String PLAY_AUDIO_NOTIFICATION = "playAudioNotification";
	private static final String IGNORE_SILENT = "ignore_silent";
	private static final String PLAY_SMS = "playSMS";
	private static final String PLAY_CALLER = "playCaller";
	private static final String SERIAL = "serial";
	private static final String EMAIL_AUTO_RESPOND_SUBJECT = "EmailResponseSubject";
	private static final String EMAIL_AUTO_RESPOND_TEXT = "EmailResponse";
	private static final String EMAIL_AUTO_RESPOND = "emailResponse";

	/**
	 * Builds the old key by appending "xml", so "shake" is read from "shakexml". A missing key
	 * returns "", which every caller treats as not set. If the key holds a value that is not a
	 * string, getString throws.
	 */
	private static String getOldSetting(String setting) {
		String name = setting+ "xml";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getContext());
		return sp.getString(name, "");
	}
	
	public static void migrateData() {
		String setting = getOldSetting(CHOICE_WORDS);
		if (!setting.isEmpty()) {
			// The old setting stored a position, not a count: a stored "2" maps to 50 words. A
			// value outside 0 to 5, or text that is not a number, throws and stops the whole
			// migration before the done flag is written.
			int[] words = new int[] {10,25,50,100,250,500};
			SessionHandler.Singlton().setMaxWordsRead(words[Integer.parseInt(setting)]);
		}
		
		setting = getOldSetting(CHOICE_VOICE);
		if (!setting.isEmpty()) {
			// Uses the same index scheme against a string-array resource, so the old index must be
			// within the length of voice_ids_old.
			String[] voices_old = ContextHolder.getContext().getResources().getStringArray(R.array.voice_ids_old);
			SessionHandler.Singlton().setVoice(voices_old[Integer.parseInt(setting)]);
		}
		
		setting = getOldSetting(CHOICE_VOICE_SPEED);
		if (!setting.isEmpty()) {
			// Index 3 maps to 0, the middle of the seven steps; "0" gives -6 and "6" gives 6.
			int[] speeds = new int[] {-6,-4,-2,0,2,4,6};
			SessionHandler.Singlton().setVoiceSpeed(speeds[Integer.parseInt(setting)]);
		}
		
		setting = getOldSetting(PLAY_SMS);
		// Flags were stored as "0" for off, and any other non-empty text, such as "1", turns the
		// setting on.
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlayTxts(!setting.equals("0"));
		
		setting = getOldSetting(PLAY_SMS_SENDER);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlaySenderTxts(!setting.equals("0"));
		setting = getOldSetting(PLAY_SMS_MSG);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlayMessageTxts(!setting.equals("0"));
		
		setting = getOldSetting(PLAY_EMAIL);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlayEmail(!setting.equals("0"));
		setting = getOldSetting(PLAY_EMAIL_MSG);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlayMessageEmail(!setting.equals("0"));
		setting = getOldSetting(PLAY_EMAIL_SENDER);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlaySenderEmail(!setting.equals("0"));
		setting = getOldSetting(PLAY_EMAIL_SUBJECT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlaySubjectEmail(!setting.equals("0"));
		
		setting = getOldSetting(PLAY_AUDIO_NOTIFICATION);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlayAudioNotification(!setting.equals("0"));
		
		setting = getOldSetting(RUN_ON_MAGNET);
		if (!setting.isEmpty()) SessionHandler.Singlton().setRunWhenDocked(!setting.equals("0"));
		
		setting = getOldSetting(CAR_MODE);
		if (!setting.isEmpty()) SessionHandler.Singlton().setCarMode(!setting.equals("0"));
		
		setting = getOldSetting(STOP_ON_SHAKE);
		if (!setting.isEmpty()) SessionHandler.Singlton().setShakeToStop(!setting.equals("0"));
		
		setting = getOldSetting(IGNORE_SILENT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setIgnoreSilent(!setting.equals("0"));
		
		setting = getOldSetting(PLAY_CALLER);
		if (!setting.isEmpty()) SessionHandler.Singlton().setIncomingCallerEnabled(!setting.equals("0"));

		setting = getOldSetting(PLAY_ACR);
		if (!setting.isEmpty()) SessionHandler.Singlton().setPlayAcronyms(!setting.equals("0"));
		
		setting = getOldSetting(RUN_ON_BT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setLaunchOnBluetooth(!setting.equals("0"));
		
		setting = getOldSetting(IGNORE_BT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setIgnoreBluetooth(!setting.equals("0"));
		
		setting = getOldSetting(VOICE_COMMANDS);
		if (!setting.isEmpty()) SessionHandler.Singlton().setVoiceResponseEnabled(!setting.equals("0"));
		
		setting = getOldSetting(SERIAL);
		// The old serial text is stored as the pro key exactly as it was read.
		if (!setting.isEmpty()) SessionHandler.Singlton().setProKey(setting);
		
		setting = getOldSetting(EULA);
		if (!setting.isEmpty()) {
			SessionHandler.Singlton().setEulaRead(!setting.equals("0"));
			// Any stored EULA value means the app has run before, so first launch is cleared even
			// when the EULA flag itself is "0".
			SessionHandler.Singlton().setFirstLaunch(false);
		}

		setting = getOldSetting(TXT_AUTO_RESPOND);
		if (!setting.isEmpty()) SessionHandler.Singlton().setTxtAutoRespondEnabled(!setting.equals("0"));
		
		setting = getOldSetting(TXT_AUTO_RESPOND_TEXT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setTxtAutoRespondText(setting);
		
		setting = getOldSetting(EMAIL_AUTO_RESPOND);
		if (!setting.isEmpty()) SessionHandler.Singlton().setEmailAutoRespondEnabled(!setting.equals("0"));
		
		setting = getOldSetting(EMAIL_AUTO_RESPOND_SUBJECT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setEmailAutoRespondSubject(setting);
		
		setting = getOldSetting(EMAIL_AUTO_RESPOND_TEXT);
		if (!setting.isEmpty()) SessionHandler.Singlton().setEmailAutoRespondText(setting);
		
		// Runs last, so an exception from any earlier parse leaves the flag unset, and
		// shouldMigrate stays true for the next attempt.
		setMigrateDone();
	}

	
	private static void setMigrateDone() {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getContext());
		SharedPreferences.Editor edit = shared.edit();
		// commit writes synchronously, so the flag is saved before migrateData returns.
		// shouldMigrate checks only that the key exists, not its value.
		edit.putBoolean(MIGRATED, true).commit();
	}
	
	public static boolean shouldMigrate() {
		// Stays true until setMigrateDone has stored the key. The old settings are never removed,
		// so if the flag were cleared they would be copied again over newer values.
		return (!PreferenceManager.getDefaultSharedPreferences(ContextHolder.getContext()).contains(MIGRATED));
	}

}
