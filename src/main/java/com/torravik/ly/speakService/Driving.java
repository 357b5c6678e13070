/*
 * Runs the in-car reader as a started Android service that drains one static, thread-safe queue of
 * Speakable items. addSpeakable queues an item and, while the service is alive, posts processNext
 * to the main-thread handler. processNext takes one item at a time, answers its sender once if
 * auto-respond is on, shows it in the popup and plays its speech through MediaPlayer. After
 * playback the item either ends or a SpeechRecognizer listens in COMMAND, REPLY_TEXT or CONFIRM
 * mode. Each path ends in finishItem, which clears the current item and calls processNext again.
 * The same handler schedules email checks, each run on a new thread.
 */
package com.torravik.ly.speakService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.torravik.ly.PopupActivity;
import com.torravik.ly.R;
import com.torravik.ly.data.DBAdapter;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.dataInput.MailReceiver;
import com.torravik.ly.speakService.speakables.SmsSpeakable;
import com.torravik.ly.speakService.speakables.Speakable;
import com.torravik.ly.toolkit.ContextHolder;
import com.torravik.ly.toolkit.Logger;
import com.torravik.ly.widget.WidgetController;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The reader. Queued messages are shown in the popup and read aloud one at a time; after each,
 * voice commands are taken when voice response is on. It also schedules the email checks.
 */
public class Driving extends Service {
	private static final String TAG = "Driving";

	public static final String VERSION = "1.0";

	/**
	 * Listening modes tell heard what the next recognized phrase means; in NOT_LISTENING,
	 * recognizer errors are ignored.
	 */
	private static final int NOT_LISTENING = 0;
	private static final int COMMAND = 1;
	private static final int REPLY_TEXT = 2;
	private static final int CONFIRM = 3;

	/**
	 * This is set only after onCreate passes the serviceShouldRun check and is cleared in
	 * onDestroy; the static methods reach the live service through it.
	 */
	private static Driving instance;
	/**
	 * True from a start or kill request until the service's own create or destroy.
	 */
	private static boolean changingState = false;
	/**
	 * The queue is static, so items added before the service exists wait here and are read when
	 * onCreate calls processNext.
	 */
	private static final Queue<Speakable> queue = new ConcurrentLinkedQueue<Speakable>();
	private static PopupActivity.UiUpdater uiUpdater;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The item being shown or read; while it is non-null, processNext returns at once, so only one
	 * item is handled at a time.
	 */
	private Speakable current;
	private MediaPlayer player;
	private SpeechRecognizer recognizer;
	private int listening = NOT_LISTENING;
	private String replyText;

	/**
	 * Queues the item. True while the service is alive; false tells the caller to start it, and
	 * the item is read once it runs.
	 */
	public static boolean addSpeakable(Speakable item) {
		queue.add(item);
		// instance is read once into a local, so the post and the processNext call use the same
		// object even if onDestroy clears the field in between.
		final Driving driving = instance;
		if (driving == null) {
			return false;
		}
		driving.handler.post(new Runnable() {
			@Override
			public void run() {
				driving.processNext();
			}
		});
		return true;
	}

	public static boolean serviceAlive() {
		return instance != null;
	}

	public static boolean isChangingState() {
		return changingState;
	}

	public static void setChangingState(boolean state) {
		changingState = state;
	}

	/**
	 * Drops the queue and stops the service.
	 */
	public static void killService() {
		queue.clear();
		if (instance != null) {
			// changingState stays true until the service's onDestroy (or a later onCreate) sets it
			// back to false.
			changingState = true;
			Context context = ContextHolder.getContext();
			context.stopService(new Intent(context, Driving.class));
		}
	}

	/**
	 * Stops the item being read; the next one goes on.
	 */
	public static void stopProcessing() {
		if (instance != null) {
			instance.finishItem();
		}
	}

	public static void setUiUpdater(PopupActivity.UiUpdater updater) {
		uiUpdater = updater;
	}

	public static void removeUiUpdater(PopupActivity.UiUpdater updater) {
		// Matching by id means a popup that closes after a newer one registered does not remove
		// the newer updater.
		if (uiUpdater != null && uiUpdater.getId() == updater.getId()) {
			uiUpdater = null;
		}
	}

	/**
	 * Runs MailReceiver.checkNewMail off the main thread at the given time.
	 */
	public static void setNextEmailCheck(long time) {
		Driving driving = instance;
		if (driving != null) {
			// Removing first leaves at most one pending check, and a new time replaces the old
			// one. Example: a time 30000 ms ahead posts with a delay of 30000, and a time already
			// past gives a delay of 0.
			driving.handler.removeCallbacks(driving.emailCheck);
			driving.handler.postDelayed(driving.emailCheck, Math.max(0, time - System.currentTimeMillis()));
		}
	}

	/**
	 * Checks the mail now while there are email accounts; each check schedules the next.
	 */
	public static void startEmailChecks() {
		if (instance != null && EmailAccHolder.Singleton().hasEmails()) {
			setNextEmailCheck(System.currentTimeMillis());
		}
	}

	private final Runnable emailCheck = new Runnable() {
		@Override
		public void run() {
			// The handler runs on the main looper, so each check gets a new thread to keep mail
			// work off it.
			new Thread() {
				@Override
				public void run() {
					MailReceiver.checkNewMail();
				}
			}.start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ContextHolder.setContext(this);
		changingState = false;
		// the reader may have been turned off between the start request and now
		if (!SessionHandler.Singlton().serviceShouldRun()) {
			// Returning before instance is set leaves serviceAlive false, so addSpeakable keeps
			// only queuing.
			stopSelf();
			return;
		}
		instance = this;

		// each sender is auto-answered once per driving session
		DBAdapter db = new DBAdapter(this);
		db.open();
		// Clearing the auto-responder table at start makes the once-per-sender rule in autoRespond
		// begin again for each session.
		db.deleteAutoResponderData();
		db.close();

		notifyWidget();
		startEmailChecks();
		processNext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// instance is cleared first, so static callers stop posting to this service while it tears
		// down.
		instance = null;
		changingState = false;
		// A null token removes every pending post, including queued processNext runs and the
		// scheduled email check.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		if (recognizer != null) {
			recognizer.destroy();
		}
		if (uiUpdater != null) {
			uiUpdater.dismiss();
		}
		notifyWidget();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void notifyWidget() {
		sendBroadcast(new Intent(this, WidgetController.class).setAction(WidgetController.SERVICE_STATE_CHANGE));
	}

	/**
	 * Shows and reads the next queued item, or closes the popup when there is none.
	 */
	private void processNext() {
		if (current != null) {
			return;
		}
		current = queue.poll();
		if (current == null) {
			if (uiUpdater != null) {
				uiUpdater.dismiss();
			}
			return;
		}

		// Auto-respond runs before the empty-speech check, so an item with nothing to read still
		// gets its reply.
		autoRespond(current);

		String speech = current.getSpeechText();
		// An item with nothing to say is finished at once, which moves straight on to the next
		// item.
		if (TextUtils.isEmpty(speech)) {
			finishItem();
			return;
		}

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Any ringer mode other than normal, such as vibrate, counts as silent unless ignoreSilent
		// is set.
		boolean silent = audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
				&& !SessionHandler.Singlton().ignoreSilent();

		// An open popup is updated in place; a new popup is started when none is registered or the
		// phone is silent.
		if (uiUpdater != null && !silent) {
			uiUpdater.setFrom(current.getFrom());
			uiUpdater.setMessage(current.getText());
		} else {
			Intent popup = new Intent(this, PopupActivity.class);
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popup.putExtra(PopupActivity.FROM_KEY, current.getFrom());
			popup.putExtra(PopupActivity.MESSAGE_KEY, current.getText());
			if (silent) {
				popup.putExtra(PopupActivity.IS_PHONE_SILENT_KEY, true);
			}
			// one popup at a time: the one on screen closes for the next silent item
			if (uiUpdater != null) {
				uiUpdater.dismiss();
			}
			startActivity(popup);
		}

		// a silent phone only shows the item, until Stop or Back
		if (!silent) {
			play(speech, itemRead);
		}
	}

	/**
	 * Answers the sender once per driving session when auto-respond is on.
	 */
	private void autoRespond(Speakable item) {
		if (!item.autoRespondEnabled() || item.getFrom() == null) {
			return;
		}
		DBAdapter db = new DBAdapter(this);
		db.open();
		// The key is the sender as getFrom gives it, so two items from the same sender get one
		// reply until onCreate clears the table.
		boolean answered = db.fetchResponderData().containsKey(item.getFrom());
		if (!answered) {
			// The row is written before sending, so the sender counts as answered even if
			// sendAutoResponse then fails.
			db.insertAutoResponder(item.getFrom(), System.currentTimeMillis());
		}
		db.close();
		if (!answered) {
			item.sendAutoResponse();
		}
	}

	private void finishItem() {
		releasePlayer();
		if (recognizer != null) {
			// cancel ends any recognition still running for the item being dropped.
			recognizer.cancel();
		}
		setRecording(false);
		listening = NOT_LISTENING;
		// current must be null before processNext runs, or processNext would return at once and
		// the queue would stall.
		current = null;
		processNext();
	}

	private final Runnable itemRead = new Runnable() {
		@Override
		public void run() {
			// The setting is read live each time, so a DISABLE command takes effect from the next
			// item.
			if (SessionHandler.Singlton().voiceResponseEnabled()) {
				listen(COMMAND);
			} else {
				finishItem();
			}
		}
	};

	/**
	 * This runs after the not-understood message, so the item ends instead of listening again.
	 */
	private final Runnable goOn = new Runnable() {
		@Override
		public void run() {
			finishItem();
		}
	};

	/**
	 * After the help text, listening resumes in COMMAND mode for the same item.
	 */
	private final Runnable listenForCommand = new Runnable() {
		@Override
		public void run() {
			listen(COMMAND);
		}
	};

	/**
	 * Plays the speech of the text; onDone runs when it completes or cannot be played.
	 */
	private void play(String text, final Runnable onDone) {
		// Any earlier player is released before a new one is built, so only one plays at a time.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The player is released before onDone runs, so a callback that calls play or
				// finishItem starts with no player left over.
				releasePlayer();
				onDone.run();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				releasePlayer();
				onDone.run();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			// The speech is streamed from the address UrlCreator builds from the text; any
			// exception here ends the same way as a playback error.
			player.setDataSource(UrlCreator.createUrl(text));
			player.prepareAsync();
		} catch (Exception e) {
			Logger.e(TAG, "speech not played", e);
			releasePlayer();
			onDone.run();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void listen(int mode) {
		listening = mode;
		// The recognizer is created on first use and reused for every later listen; onDestroy
		// destroys it.
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(this);
			recognizer.setRecognitionListener(recognitionListener);
		}
		setRecording(true);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizer.startListening(intent);
	}

	private void setRecording(boolean recording) {
		if (uiUpdater != null) {
			uiUpdater.setRecording(recording);
		}
	}

	private void heard(String phrase) {
		// Example: after REPLY, a dictated phrase is stored in replyText, and a second listen in
		// CONFIRM mode decides whether to send it. A phrase heard in NOT_LISTENING matches no case
		// and is dropped.
		switch (listening) {
			case COMMAND:
				onCommand(CommandList.lCommandToId(phrase));
				break;
			case REPLY_TEXT:
				replyText = phrase;
				listen(CONFIRM);
				break;
			case CONFIRM:
				onConfirm(CommandList.confirmToId(phrase));
				break;
		}
	}

	private void onCommand(CommandList.Command command) {
		switch (command) {
			case CALL_BACK:
				// Calling back only happens for text items, dialing the sender as getFrom gives
				// it; for any other item the command just ends it.
				if (current instanceof SmsSpeakable) {
					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + current.getFrom()));
					call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(call);
				}
				finishItem();
				break;
			case REPEAT:
				play(current.getSpeechText(), itemRead);
				break;
			case REPLY:
				listen(REPLY_TEXT);
				break;
			case HELP:
				// The help speech names the commands joined by ", ".
				play(getString(R.string.help_text, TextUtils.join(", ", CommandList.L_COMMAND)), listenForCommand);
				break;
			case DISABLE:
				// This also turns voice response off for later items, since itemRead checks the
				// setting each time.
				SessionHandler.Singlton().setVoiceResponseEnabled(false);
				finishItem();
				break;
			case AUTO_RESPOND:
				current.sendAutoResponse();
				finishItem();
				break;
			case ERR:
				play(getString(R.string.not_understood), goOn);
				break;
			default:
				finishItem();
		}
	}

	private void onConfirm(CommandList.Command command) {
		switch (command) {
			case SEND_MESSAGE:
				// replyText holds the phrase heard in REPLY_TEXT mode.
				current.reply(replyText);
				finishItem();
				break;
			// TRY_AGAIN goes back to REPLY_TEXT mode, and the next phrase replaces replyText.
			case TRY_AGAIN:
				listen(REPLY_TEXT);
				break;
			default:
				finishItem();
		}
	}

	private final RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onResults(Bundle results) {
			setRecording(false);
			ArrayList<String> phrases = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// Only the first result is used; a missing or empty list counts as the empty phrase.
			heard(phrases == null || phrases.isEmpty() ? "" : phrases.get(0));
		}

		@Override
		public void onError(int error) {
			setRecording(false);
			// An error while listening ends the item rather than retrying; in NOT_LISTENING, such
			// as after finishItem's cancel, it is ignored.
			if (listening != NOT_LISTENING) {
				finishItem();
			}
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};
}
