/*
 * Shows a popup for the item Driving is processing, with sender, message text and a recording
 * indicator, and wakes the screen and shows over the lock screen. Initial sender and message come
 * from intent extras, with string-resource defaults; later changes arrive through a UiUpdater that
 * is registered with Driving between onResume and onPause. Each UiUpdater method posts its view
 * change with runOnUiThread. The stop button and back both call Driving.stopProcessing.
 * Lock-screen bypass and the wake lock are taken in onCreate and onRestart and given back in
 * onStop.
 */
package com.torravik.ly;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravik.ly.speakService.Driving;
import com.torravik.ly.toolkit.Utils;

public class PopupActivity extends Activity
{
	public static final String MESSAGE_KEY = "message_key";
	public static final String FROM_KEY = "from_key";
	public static final String IS_PHONE_SILENT_KEY = "is_silent_key";

	TextView fromText, messageText, recordingText, errorText;
	ImageView stopButton;
	
	String from = null, message = null, recordingBaseString;
	boolean isSilent = false, recording = false;
	
	KeyguardLock keyguardLock;
	WakeLock wakeLock;
	
	UiUpdater uiUpdater = new UiUpdater();
	
	/**
	 * Shared across all instances, so each UiUpdater gets a distinct number: 0, then 1, and so on.
	 */
	private static int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// NOT_TOUCH_MODAL lets touches outside the window reach what lies behind it, and
		// WATCH_OUTSIDE_TOUCH reports them here as ACTION_OUTSIDE.
		getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		
		disableLockscreen();
		getExtraData();
		setUpUI();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Outside touches are consumed so they do not close or otherwise affect the popup.
    	return MotionEvent.ACTION_OUTSIDE == event.getAction() || super.onTouchEvent(event);
    }
	
	@Override
	public void onBackPressed()
	{
		// Back also stops Driving's current processing, not only the popup. The updater goes
		// first, so the next item gets a popup of its own.
		Driving.removeUiUpdater(uiUpdater);
		Driving.stopProcessing();
		super.onBackPressed();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Driving.setUiUpdater(uiUpdater);
	}
	
	@Override
	public void onPause()
	{
		// Hiding the indicator clears the recording flag, which ends the dots animation loop, and
		// removing the updater stops Driving from pushing updates to a popup that is not showing.
		super.onPause();
		hideRecording();
		Driving.removeUiUpdater(uiUpdater);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Undoes disableLockscreen from onCreate or onRestart. Release errors are swallowed, since
		// the lock may already be gone.
		enableLockscreen();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		// shown over the lock screen again after a stop
		disableLockscreen();
	}
	
	private static final String MY_APP = "torravik.ly";
	
	/**
	 * Each call creates a new keyguard lock and wake lock and stores them in the fields that
	 * enableLockscreen later releases; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen
	 * on. The window flags are also used from the HoneycombMR2 check onward.
	 */
	private void disableLockscreen() 
	{
		KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguard.newKeyguardLock(MY_APP);
		keyguardLock.disableKeyguard();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, MY_APP);
	    wakeLock.acquire();
	    
		 if(Utils.hasHoneycombMR2())
		 {
			 getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		 }
	}

	@SuppressWarnings("deprecation")
	private void enableLockscreen() 
	{
		if(Utils.hasHoneycombMR2())
		{
			getWindow().clearFlags(LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		
		keyguardLock.reenableKeyguard();

		try
		{
			wakeLock.release();
		} catch (RuntimeException e) { } //the lock may already be released
	}
	
	private void getExtraData()
	{
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null)
		{
			if(bundle.containsKey(FROM_KEY))
			{
				from = bundle.getString(FROM_KEY);
			}
			
			if(bundle.containsKey(MESSAGE_KEY))
			{
				message = bundle.getString(MESSAGE_KEY);
			}
			
			// Only the key's presence is checked, so the extra marks the phone silent whatever
			// value it carries.
			if(bundle.containsKey(IS_PHONE_SILENT_KEY))
			{
				isSilent = true;
			}
		}
		
		// A missing or null extra falls back to the resource text.
		if(from == null)
		{
			from = getResources().getString(R.string.unknown);
		}
		
		if(message == null)
		{
			message = getResources().getString(R.string.no_message);
		}
	}
	
	private void setUpUI()
	{
		setContentView(R.layout.activity_popup);
		
		fromText = (TextView) findViewById(R.id.fromText);
		messageText = (TextView) findViewById(R.id.messageText);
		recordingText = (TextView) findViewById(R.id.recordingText);
		errorText = (TextView) findViewById(R.id.errorText);
		stopButton = (ImageView) findViewById(R.id.stopButton);
		
		// errorText is shown only when the phone is silent; otherwise it keeps its layout
		// visibility.
		fromText.setText(getString(R.string.from, from));
		messageText.setText(message);
		
		if(isSilent)
		{
			errorText.setVisibility(View.VISIBLE);
		}
		
		stopButton.setOnClickListener(new OnStop());
		recordingBaseString = getResources().getString(R.string.recording);
	}
	
	private class OnStop implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			Driving.stopProcessing();
		}
	}
	
	private void showRecording()
	{
		// The recording flag keeps a second call from starting a second animation loop.
		if(recordingText != null && !recording)
		{
			recording = true;
			recordingText.setVisibility(View.VISIBLE);

			recordingText.post(new Runnable()
			{
				int frame = 0;
				final static int frameLimit = 3;
				final static long frameDelay = 400;
				
				@Override
				public void run() 
				{
					String dots = "";
					
					for(int i = 0; i < frame; i ++)
					{
						dots = dots + ".";
					}
					
					recordingText.setText(recordingBaseString + dots);
					
					// Frame counts 0, 1, 2, 3 and then wraps to 0, so every 400 ms the text shows
					// the base string followed by zero to three dots.
					frame ++;
					
					if(frame > frameLimit)
					{
						frame = 0;
					}
					
					// Stops reposting once hideRecording clears the flag.
					if(recording)
					{
						recordingText.postDelayed(this, frameDelay);
					}
				}
			});
		}
	}
	
	private void hideRecording()
	{
		if(recordingText != null && recording)
		{
			recording = false;
			recordingText.setVisibility(View.INVISIBLE);
		}
	}
	
	public class UiUpdater
	{
		private int id = getNewId();
		
		/**
		 * Private, so each activity creates only the one held in its uiUpdater field.
		 */
		private UiUpdater()
		{
		}
		
		public int getId()
		{
			return id;
		}
		
		public void setMessage(final String message)
		{
			PopupActivity.this.message = message;
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(messageText != null)
					{
						messageText.setText(message);
					}
				}
			});
		}
		
		public void setFrom(final String from)
		{
			PopupActivity.this.from = from;
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(fromText != null)
					{
						fromText.setText(getString(R.string.from, from));
					}
				}
			});
		}
		
		public void setRecording(final boolean shouldRecord)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(shouldRecord)
					{
						showRecording();
					}
					else
					{
						hideRecording();
					}
				}
			});
		}
		
		/**
		 * Finishing triggers onPause, which also unregisters this updater from Driving.
		 */
		public void dismiss()
		{
			finish();
		}
	}
	
	private static int getNewId()
	{
		// Post-increment returns the current value before it is raised.
		return id++;
	}
}
