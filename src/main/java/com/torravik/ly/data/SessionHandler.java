/*
 * Keeps the app's user settings in one shared object that puts an in-memory copy in front of an
 * Android SharedPreferences file and fixed defaults. Each setting has a getter and a setter. The
 * setter always updates the field and, when ContextHolder supplies a context, commits the value
 * under a fixed string key. The getter returns the field if it has been set, otherwise the stored
 * value, otherwise the default. Until a context exists, setters only change memory and getters
 * fall back to the constants, which areDefaults reports. shouldRelaunchEula is the one method that
 * both reads and writes storage in a single call.
 */
package com.torravik.ly.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.torravik.ly.R;
import com.torravik.ly.toolkit.ContextHolder;

/**
 * Obtain the instance through Singlton. Every accessor asks ContextHolder for the context on each
 * call, so a context that appears later is picked up without recreating the object.
 */
public class SessionHandler {

	/**
	 * Also serves as the SharedPreferences file name, so renaming it points every getter at a new,
	 * empty file and previously stored settings are no longer read.
	 */
	private static final String TAG = "SessionHandler";

	/**
	 * Created lazily by Singlton and then reused for the life of the process; it holds the
	 * in-memory values that take priority over storage.
	 */
	private static SessionHandler instance = null;

	/**
	 * These are the fallbacks used when no context exists or when a key has never been stored.
	 * Each getter also compares its field against the matching constant to decide whether the
	 * field has been set.
	 */
	private static final String voice_DEFAULT = "free";
	private static final String locale_DEFAULT = "en_US";
	private static final boolean serviceShouldRun_DEFAULT = true;
	private static final boolean ignoreBluetooth_DEFAULT = false;
	private static final String proKey_DEFAULT = "";

	private static final boolean readEmails_DEFAULT = true;
	private static final boolean txtAutoRespondEnabled_DEFAULT = false;
	/**
	 * These three are string resource ids, not text. The getters resolve them through
	 * getStringResource on every read; without a context there is nothing to resolve and they
	 * read as null.
	 */
	private static final int txtAutoRespondText_DEFAULT = R.string.smsmessage;
	private static final boolean emailAutoRespondEnabled_DEFAULT = false;
	private static final int emailAutoRespondSubject_DEFAULT = R.string.emailmessage_subject;
	private static final int emailAutoRespondText_DEFAULT = R.string.emailmessage;
	private static final boolean voiceResponseEnabled_DEFAULT = false;
	private static final boolean incomingCallerEnabled_DEFAULT = false;
	/**
	 * maxWordsRead and voiceSpeed are stored with putInt and read with getInt, so the key must
	 * stay an int on both sides; getInt on a key stored as another type throws ClassCastException.
	 */
	private static final int maxWordsRead_DEFAULT = 25;
	private static final int voiceSpeed_DEFAULT = 0;

	private static final boolean playTxts_DEFAULT = true;
	private static final boolean playSenderTxts_DEFAULT = true;
	private static final boolean playMessageTxts_DEFAULT = true;
	private static final boolean playEmail_DEFAULT = true;
	private static final boolean playSenderEmail_DEFAULT = true;
	private static final boolean playSubjectEmail_DEFAULT = true;
	private static final boolean playMessageEmail_DEFAULT = true;
	private static final boolean shakeToStop_DEFAULT = true;
	private static final boolean playAcronyms_DEFAULT = true;
	private static final boolean playAudioNotification_DEFAULT = true;

	private static final boolean ignoreSilent_DEFAULT = true;
	private static final boolean launchOnBluetooth_DEFAULT = true;


	private static final boolean runWhenDocked_DEFAULT = true;
	private static final boolean carMode_DEFAULT = true;
	private static final boolean eulaRead_DEFAULT = false;
	private static final boolean firstLaunch_DEFAULT = true;
	private static final boolean isDevMode_DEFAULT = false;
	/**
	 * shouldRelaunchEula compares the stored index against this value. Raising it, for example
	 * from 1 to 2, makes that method return true once more on every install that has stored 1.
	 */
	private static int CURRENT_VERSION_INDEX_FOR_EULA_PROMT = 1;

	/**
	 * Strings start null, meaning not set in this process; a non-null value is returned by its
	 * getter without touching storage.
	 */
	private String voice = null;
	private String locale = null;
	/**
	 * Primitive fields start equal to their _DEFAULT constants, and that must stay so. The getters
	 * treat a field equal to its default as unset and read storage. If a field started with a
	 * different value, say maxWordsRead at 30, its getter would return 30 without ever consulting
	 * storage.
	 */
	private boolean serviceShouldRun = true;
	private boolean ignoreBluetooth = false;
	private String proKey = null;

	private boolean readEmails = true;
	private boolean txtAutoRespondEnabled = false;
	private String txtAutoRespondText = null;
	private boolean emailAutoRespondEnabled = false;
	private String emailAutoRespondSubject = null;
	private String emailAutoRespondText = null;
	private boolean voiceResponseEnabled = false;
	private boolean incomingCallerEnabled = false;
	private int maxWordsRead = 25;
	private int voiceSpeed = 0;


	private boolean playTxts = true;
	private boolean playSenderTxts = true;
	private boolean playMessageTxts = true;
	private boolean playEmail = true;
	private boolean playSenderEmail = true;
	private boolean playSubjectEmail = true;
	private boolean playMessageEmail = true;
	private boolean shakeToStop = true;
	private boolean playAcronyms = true;
	private boolean playAudioNotification = true;

	private boolean ignoreSilent = true;
	private boolean launchOnBluetooth = true;
	private boolean runWhenDocked = true;
	private boolean carMode = true;
	private boolean eulaRead = false;
	private boolean firstLaunch = true;
	private boolean isDevMode = false;

	/**
	 * Creates the shared instance on the first call; later calls return the same object, so a
	 * value set through one caller is seen by all.
	 */
	public static SessionHandler Singlton(){
		if (instance == null) instance = new SessionHandler();
		return instance;
	}

	// helper
	private Context getContext(){
		// Read on every call rather than cached, so each method reacts to the current holder
		// state, null included.
		return ContextHolder.getContext();
	}

	private SharedPreferences getSharedPreferences(){
		// Dereferences the context without a check, so every caller tests getContext() for null
		// first. MODE_PRIVATE limits the file to this app.
		return getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	private String getStringResource(int rid){
		// With a context, each call resolves the id again through the context's Resources, so the
		// default text is whatever that resource resolves to at that moment, such as a localized
		// variant.
		if (getContext() == null) return null;

		return getContext().getResources().getString(rid);
	}
	// Helper END

	// without a context only the in-memory defaults are available
	public boolean areDefaults(){
		// A true result means getters return set fields or constants, and setters persist nothing.
		return getContext() == null;
	}

	//voice
	public String getVoice(){
		// Example: after setVoice("x") the field is non-null, so "x" comes back even with no
		// context. Before any set, a context leads to the stored value, or "free" if nothing was
		// stored.
		if (voice != null) return voice;

		if (getContext() == null) return voice_DEFAULT;

		return getSharedPreferences().getString("voice", voice_DEFAULT);
	}

	public void setVoice(String voice){
		// The field is written before the context check, so the value holds for this process even
		// when it cannot be persisted.
		this.voice = voice;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		// commit() writes synchronously and its success result is ignored. Passing null to
		// putString removes the key, so a later getVoice with a null field falls back to the
		// default.
		shared.edit().putString("voice", voice).commit();
	}
	// voice END

	//locale
	public String getLocale(){
		if (locale != null) return locale;

		if (getContext() == null) return locale_DEFAULT;

		return getSharedPreferences().getString("locale", locale_DEFAULT);
	}

	public void setLocale(String locale){
		this.locale = locale;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putString("locale", locale).commit();
	}
	// locale END

	//serviceShouldRun
	public boolean serviceShouldRun(){
		// For booleans, the field signals a change only when it differs from the default. After
		// setServiceShouldRun(false) the field is false and wins. After setServiceShouldRun(true)
		// it equals the default, so the stored value is read instead; the same setter committed
		// true there when a context existed.
		if (serviceShouldRun != serviceShouldRun_DEFAULT) return serviceShouldRun;

		if (getContext() == null) return serviceShouldRun_DEFAULT;

		// The second argument is returned only when the key is absent from the file.
		return getSharedPreferences().getBoolean("serviceShouldRun", serviceShouldRun_DEFAULT);
	}

	public void setServiceShouldRun(boolean serviceShouldRun){
		this.serviceShouldRun = serviceShouldRun;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("serviceShouldRun", serviceShouldRun).commit();
	}
	// serviceShouldRun END

	//ignoreBluetooth
	public boolean ignoreBluetooth(){
		if (ignoreBluetooth != ignoreBluetooth_DEFAULT) return ignoreBluetooth;

		if (getContext() == null) return ignoreBluetooth_DEFAULT;

		// With a false default, only a true field is taken from memory; a false field defers to
		// storage.
		return getSharedPreferences().getBoolean("ignoreBluetooth", ignoreBluetooth_DEFAULT);
	}

	public void setIgnoreBluetooth(boolean ignoreBluetooth){
		this.ignoreBluetooth = ignoreBluetooth;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("ignoreBluetooth", ignoreBluetooth).commit();
	}
	// ignoreBluetooth END

	//proKey
	public String getProKey(){
		if (proKey != null) return proKey;

		if (getContext() == null) return proKey_DEFAULT;

		return getSharedPreferences().getString("proKey", proKey_DEFAULT);
	}

	public void setProKey(String proKey){
		this.proKey = proKey;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putString("proKey", proKey).commit();
	}

	public boolean isProVersion(){
		// True only when getProKey returns a non-empty string; with no field set and no key
		// stored, the default makes this false.
		return !getProKey().isEmpty();
	}
	// proKey END

	//readEmails
	public boolean readEmails(){
		if (readEmails != readEmails_DEFAULT) return readEmails;

		if (getContext() == null) return readEmails_DEFAULT;

		return getSharedPreferences().getBoolean("readEmails", readEmails_DEFAULT);
	}

	public void setReadEmails(boolean readEmails){
		this.readEmails = readEmails;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("readEmails", readEmails).commit();
	}
	// readEmails END

	//txtAutoRespondEnabled
	public boolean txtAutoRespondEnabled(){
		if (txtAutoRespondEnabled != txtAutoRespondEnabled_DEFAULT) return txtAutoRespondEnabled;

		if (getContext() == null) return txtAutoRespondEnabled_DEFAULT;

		return getSharedPreferences().getBoolean("txtAutoRespondEnabled", txtAutoRespondEnabled_DEFAULT);
	}

	public void setTxtAutoRespondEnabled(boolean txtAutoRespondEnabled){
		this.txtAutoRespondEnabled = txtAutoRespondEnabled;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("txtAutoRespondEnabled", txtAutoRespondEnabled).commit();

	}
	// txtAutoRespondEnabled END

	//txtAutoRespondText
	public String getTxtAutoRespondText(){
		if (txtAutoRespondText != null) return txtAutoRespondText;

		if (getContext() == null) return getStringResource(txtAutoRespondText_DEFAULT);

		// getStringResource runs on every read here, even when a stored value exists, because Java
		// evaluates the argument before getString is called.
		return getSharedPreferences().getString("txtAutoRespondText", getStringResource(txtAutoRespondText_DEFAULT));
	}

	public void setTxtAutoRespondText(String txtAutoRespondText){
		this.txtAutoRespondText = txtAutoRespondText;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putString("txtAutoRespondText", txtAutoRespondText).commit();
	}
	// txtAutoRespondText END

	//emailAutoRespondEnabled
	public boolean emailAutoRespondEnabled(){
		if (emailAutoRespondEnabled != emailAutoRespondEnabled_DEFAULT) return emailAutoRespondEnabled;

		if (getContext() == null) return emailAutoRespondEnabled_DEFAULT;

		return getSharedPreferences().getBoolean("emailAutoRespondEnabled", emailAutoRespondEnabled_DEFAULT);
	}

	public void setEmailAutoRespondEnabled(boolean emailAutoRespondEnabled){
		this.emailAutoRespondEnabled = emailAutoRespondEnabled;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("emailAutoRespondEnabled", emailAutoRespondEnabled).commit();
	}
	// emailAutoRespondEnabled END

	//emailAutoRespondSubject
	public String getEmailAutoRespondSubject(){
		if (emailAutoRespondSubject != null) return emailAutoRespondSubject;

		if (getContext() == null) return getStringResource(emailAutoRespondSubject_DEFAULT);

		// As with the text getter, the resource is looked up before storage is consulted, and that
		// lookup result is used only when the key is missing.
		return getSharedPreferences().getString("emailAutoRespondSubject", getStringResource(emailAutoRespondSubject_DEFAULT));
	}

	public void setEmailAutoRespondSubject(String emailAutoRespondSubject){
		this.emailAutoRespondSubject = emailAutoRespondSubject;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putString("emailAutoRespondSubject", emailAutoRespondSubject).commit();
	}
	// emailAutoRespondSubject END

	//emailAutoRespondText
	public String getEmailAutoRespondText(){
		if (emailAutoRespondText != null) return emailAutoRespondText;

		if (getContext() == null) return getStringResource(emailAutoRespondText_DEFAULT);

		return getSharedPreferences().getString("emailAutoRespondText", getStringResource(emailAutoRespondText_DEFAULT));
	}

	public void setEmailAutoRespondText(String emailAutoRespondText){
		this.emailAutoRespondText = emailAutoRespondText;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putString("emailAutoRespondText", emailAutoRespondText).commit();
	}
	// emailAutoRespondText END

	//voiceResponseEnabled
	public boolean voiceResponseEnabled(){
		if (voiceResponseEnabled != voiceResponseEnabled_DEFAULT) return voiceResponseEnabled;

		if (getContext() == null) return voiceResponseEnabled_DEFAULT;

		return getSharedPreferences().getBoolean("voiceResponseEnabled", voiceResponseEnabled_DEFAULT);
	}

	public void setVoiceResponseEnabled(boolean voiceResponseEnabled){
		this.voiceResponseEnabled = voiceResponseEnabled;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("voiceResponseEnabled", voiceResponseEnabled).commit();
	}
	// voiceResponseEnabled END

	//incomingCallerEnabled
	public boolean incomingCallerEnabled(){
		if (incomingCallerEnabled != incomingCallerEnabled_DEFAULT) return incomingCallerEnabled;

		if (getContext() == null) return incomingCallerEnabled_DEFAULT;

		return getSharedPreferences().getBoolean("incomingCallerEnabled", incomingCallerEnabled_DEFAULT);
	}

	public void setIncomingCallerEnabled(boolean incomingCallerEnabled){
		this.incomingCallerEnabled = incomingCallerEnabled;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("incomingCallerEnabled", incomingCallerEnabled).commit();
	}
	// incomingCallerEnabled END

	//maxWordsRead
	public int getMaxWordsRead(){
		// Setting 25 leaves the field at its default, so the result is then whatever storage holds
		// under maxWordsRead. The setter accepts any int unchecked, so 0 or a negative is returned
		// from memory as given.
		if (maxWordsRead != maxWordsRead_DEFAULT) return maxWordsRead;

		if (getContext() == null) return maxWordsRead_DEFAULT;

		return getSharedPreferences().getInt("maxWordsRead", maxWordsRead_DEFAULT);
	}

	public void setMaxWordsRead(int maxWordsRead){
		this.maxWordsRead = maxWordsRead;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putInt("maxWordsRead", maxWordsRead).commit();

	}
	// maxWordsRead END

	//voiceSpeed
	public int getVoiceSpeed(){
		// A field of 0 is read through storage, and any other value wins directly. No range is
		// enforced here; the caller must supply a speed its consumer understands.
		if (voiceSpeed != voiceSpeed_DEFAULT) return voiceSpeed;

		if (getContext() == null) return voiceSpeed_DEFAULT;

		return getSharedPreferences().getInt("voiceSpeed", voiceSpeed_DEFAULT);
	}

	public void setVoiceSpeed(int voiceSpeed){
		this.voiceSpeed = voiceSpeed;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putInt("voiceSpeed", voiceSpeed).commit();
	}
	// voiceSpeed END


	//playTxts
	public boolean playTxts(){
		// This getter and the boolean pairs below follow the serviceShouldRun pattern, each under
		// a key equal to its field name. A getter and its setter must use the same key string, or
		// committed changes would never be read back.
		if (playTxts != playTxts_DEFAULT) return playTxts;

		if (getContext() == null) return playTxts_DEFAULT;

		return getSharedPreferences().getBoolean("playTxts", playTxts_DEFAULT);
	}

	public void setPlayTxts(boolean playTxts){
		this.playTxts = playTxts;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playTxts", playTxts).commit();
	}
	// playTxts END

	//playSenderTxts
	public boolean playSenderTxts(){
		if (playSenderTxts != playSenderTxts_DEFAULT) return playSenderTxts;

		if (getContext() == null) return playSenderTxts_DEFAULT;

		return getSharedPreferences().getBoolean("playSenderTxts", playSenderTxts_DEFAULT);
	}

	public void setPlaySenderTxts(boolean playSenderTxts){
		this.playSenderTxts = playSenderTxts;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playSenderTxts", playSenderTxts).commit();
	}
	// playSenderTxts END

	//playMessageTxts
	public boolean playMessageTxts(){
		if (playMessageTxts != playMessageTxts_DEFAULT) return playMessageTxts;

		if (getContext() == null) return playMessageTxts_DEFAULT;

		return getSharedPreferences().getBoolean("playMessageTxts", playMessageTxts_DEFAULT);
	}

	public void setPlayMessageTxts(boolean playMessageTxts){
		this.playMessageTxts = playMessageTxts;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playMessageTxts", playMessageTxts).commit();
	}
	// playMessageTxts END

	//playEmail
	public boolean playEmail(){
		if (playEmail != playEmail_DEFAULT) return playEmail;

		if (getContext() == null) return playEmail_DEFAULT;

		return getSharedPreferences().getBoolean("playEmail", playEmail_DEFAULT);
	}

	public void setPlayEmail(boolean playEmail){
		this.playEmail = playEmail;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playEmail", playEmail).commit();
	}
	// playEmail END

	//playSenderEmail
	public boolean playSenderEmail(){
		if (playSenderEmail != playSenderEmail_DEFAULT) return playSenderEmail;

		if (getContext() == null) return playSenderEmail_DEFAULT;

		return getSharedPreferences().getBoolean("playSenderEmail", playSenderEmail_DEFAULT);
	}

	public void setPlaySenderEmail(boolean playSenderEmail){
		this.playSenderEmail = playSenderEmail;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playSenderEmail", playSenderEmail).commit();
	}
	// playSenderEmail END

	//playSubjectEmail
	public boolean playSubjectEmail(){
		if (playSubjectEmail != playSubjectEmail_DEFAULT) return playSubjectEmail;

		if (getContext() == null) return playSubjectEmail_DEFAULT;

		return getSharedPreferences().getBoolean("playSubjectEmail", playSubjectEmail_DEFAULT);
	}

	public void setPlaySubjectEmail(boolean playSubjectEmail){
		this.playSubjectEmail = playSubjectEmail;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playSubjectEmail", playSubjectEmail).commit();
	}
	// playSubjectEmail END

	//playMessageEmail
	public boolean playMessageEmail(){
		if (playMessageEmail != playMessageEmail_DEFAULT) return playMessageEmail;

		if (getContext() == null) return playMessageEmail_DEFAULT;

		return getSharedPreferences().getBoolean("playMessageEmail", playMessageEmail_DEFAULT);
	}

	public void setPlayMessageEmail(boolean playMessageEmail){
		this.playMessageEmail = playMessageEmail;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playMessageEmail", playMessageEmail).commit();
	}
	// playMessageEmail END

	//shakeToStop
	public boolean shakeToStop(){
		if (shakeToStop != shakeToStop_DEFAULT) return shakeToStop;

		if (getContext() == null) return shakeToStop_DEFAULT;

		return getSharedPreferences().getBoolean("shakeToStop", shakeToStop_DEFAULT);
	}

	public void setShakeToStop(boolean shakeToStop){
		this.shakeToStop = shakeToStop;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("shakeToStop", shakeToStop).commit();
	}
	// shakeToStop END

	//playAcronyms
	public boolean playAcronyms(){
		if (playAcronyms != playAcronyms_DEFAULT) return playAcronyms;

		if (getContext() == null) return playAcronyms_DEFAULT;

		return getSharedPreferences().getBoolean("playAcronyms", playAcronyms_DEFAULT);
	}

	public void setPlayAcronyms(boolean playAcronyms){
		this.playAcronyms = playAcronyms;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playAcronyms", playAcronyms).commit();
	}
	// playAcronyms END

	//playAudioNotification
	public boolean playAudioNotification(){
		if (playAudioNotification != playAudioNotification_DEFAULT) return playAudioNotification;

		if (getContext() == null) return playAudioNotification_DEFAULT;

		return getSharedPreferences().getBoolean("playAudioNotification", playAudioNotification_DEFAULT);
	}

	public void setPlayAudioNotification(boolean playAudioNotification){
		this.playAudioNotification = playAudioNotification;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("playAudioNotification", playAudioNotification).commit();
	}
	// playAudioNotification END

	//ignoreSilent
	public boolean ignoreSilent(){
		// ignoreSilent defaults to true, so only a stored or set false changes the result. Setting
		// false without a context keeps false in memory for the rest of the process, but nothing
		// reaches storage.
		if (ignoreSilent != ignoreSilent_DEFAULT) return ignoreSilent;

		if (getContext() == null) return ignoreSilent_DEFAULT;

		return getSharedPreferences().getBoolean("ignoreSilent", ignoreSilent_DEFAULT);
	}

	public void setIgnoreSilent(boolean ignoreSilent){
		this.ignoreSilent = ignoreSilent;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("ignoreSilent", ignoreSilent).commit();
	}
	// ignoreSilent END

	//launchOnBluetooth
	public boolean launchOnBluetooth(){
		if (launchOnBluetooth != launchOnBluetooth_DEFAULT) return launchOnBluetooth;

		if (getContext() == null) return launchOnBluetooth_DEFAULT;

		return getSharedPreferences().getBoolean("launchOnBluetooth", launchOnBluetooth_DEFAULT);
	}

	public void setLaunchOnBluetooth(boolean launchOnBluetooth){
		this.launchOnBluetooth = launchOnBluetooth;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("launchOnBluetooth", launchOnBluetooth).commit();
	}
	// launchOnBluetooth END



	//runWhenDocked
	public boolean runWhenDocked(){
		if (runWhenDocked != runWhenDocked_DEFAULT) return runWhenDocked;

		if (getContext() == null) return runWhenDocked_DEFAULT;

		return getSharedPreferences().getBoolean("runWhenDocked", runWhenDocked_DEFAULT);
	}

	public void setRunWhenDocked(boolean runWhenDocked){
		this.runWhenDocked = runWhenDocked;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("runWhenDocked", runWhenDocked).commit();
	}
	// runWhenDocked END

	//carMode
	public boolean carMode(){
		if (carMode != carMode_DEFAULT) return carMode;

		if (getContext() == null) return carMode_DEFAULT;

		return getSharedPreferences().getBoolean("carMode", carMode_DEFAULT);
	}

	public void setCarMode(boolean carMode){
		this.carMode = carMode;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("carMode", carMode).commit();
	}
	// carMode END

	//eulaRead
	public boolean eulaRead(){
		// eulaRead and firstLaunch are plain flags, defaulting to false and true. They are
		// separate from the eulaRelaunch counter used by shouldRelaunchEula.
		if (eulaRead != eulaRead_DEFAULT) return eulaRead;

		if (getContext() == null) return eulaRead_DEFAULT;

		return getSharedPreferences().getBoolean("eulaRead", eulaRead_DEFAULT);
	}

	public void setEulaRead(boolean eulaRead){
		this.eulaRead = eulaRead;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("eulaRead", eulaRead).commit();
	}
	// eulaRead END

	//firstLaunch
	public boolean firstLaunch(){
		if (firstLaunch != firstLaunch_DEFAULT) return firstLaunch;

		if (getContext() == null) return firstLaunch_DEFAULT;

		return getSharedPreferences().getBoolean("firstLaunch", firstLaunch_DEFAULT);
	}

	// true once per EULA prompt version; records that the current version was shown
	public boolean shouldRelaunchEula() {
		// Without a context nothing can be recorded, so this returns true on every such call.
		if (getContext() == null) return true;

		SharedPreferences shared = getSharedPreferences();
		// A missing key reads as 0, so the first call on a fresh install sees 0 < 1 and returns
		// true.
		int lastSeen = shared.getInt("eulaRelaunch", 0);
		boolean relaunch = lastSeen < CURRENT_VERSION_INDEX_FOR_EULA_PROMT;
		// The new index is committed before returning, so the next call reads 1; since 1 < 1 is
		// false, the prompt is not requested again until the constant is raised. No in-memory copy
		// is kept for this counter.
		if (relaunch) shared.edit().putInt("eulaRelaunch", CURRENT_VERSION_INDEX_FOR_EULA_PROMT).commit();
		return relaunch;
	}

	public void setFirstLaunch(boolean firstLaunch){
		// Setting false makes the field differ from its default, so firstLaunch then answers false
		// from memory without reading storage.
		this.firstLaunch = firstLaunch;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		shared.edit().putBoolean("firstLaunch", firstLaunch).commit();
	}
	// firstLaunch END

	//isDevMode
	public boolean isDevMode(){
		// isDevMode defaults to false. Once set true, the field alone answers; with a false field,
		// a stored true is still returned after reading storage.
		if (isDevMode != isDevMode_DEFAULT) return isDevMode;

		if (getContext() == null) return isDevMode_DEFAULT;

		return getSharedPreferences().getBoolean("isDevMode", isDevMode_DEFAULT);
	}

	public void setIsDevMode(boolean isDevMode){
		this.isDevMode = isDevMode;

		if (getContext() == null) return;

		final SharedPreferences shared = getSharedPreferences();
		// As in every setter here, the commit runs on the calling thread and returns only after
		// the write, so a burst of setter calls costs one disk write each.
		shared.edit().putBoolean("isDevMode", isDevMode).commit();
	}
	// isDevMode END


}
