package com.torravik.ly;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.dialogs.EmailDialog;
import com.torravik.ly.email.EmailAccount;

import java.util.Arrays;

/**
 * Settings screen. Every control shows the stored value and writes a change straight back
 * through SessionHandler. The email section lists the accounts with a remove button each.
 */
public class SettingsActivity extends Activity
{
	/**
	 * Spinner positions map to these values. The entries shown come from the layout.
	 */
	private String[] voiceIds;
	private String[] voiceSpeeds;
	private String[] words;
	
	private LinearLayout emailList;
	
	/**
	 * Rebuilds the account rows. Run on resume, so an account saved by the setup screen is listed
	 * on return, and when the add dialog is dismissed.
	 */
	private Runnable refreshEmails = new Runnable()
	{
		@Override
		public void run() 
		{
			emailList.removeAllViews();
			for(EmailAccount account : EmailAccHolder.Singleton().getEmailAccountList())
			{
				emailList.addView(createEmailRow(account.getEmailId()));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		SessionHandler s = SessionHandler.Singlton();
		
		voiceIds = getResources().getStringArray(R.array.voice_ids);
		voiceSpeeds = getResources().getStringArray(R.array.voice_speeds);
		words = getResources().getStringArray(R.array.words_read);
		bindSpinner(R.id.voiceSpinner, voiceIds, s.getVoice());
		bindSpinner(R.id.voiceSpeedSpinner, voiceSpeeds, String.valueOf(s.getVoiceSpeed()));
		bindSpinner(R.id.wordsSpinner, words, String.valueOf(s.getMaxWordsRead()));
		
		bindCheck(R.id.playTxts, s.playTxts());
		bindCheck(R.id.playSenderTxts, s.playSenderTxts());
		bindCheck(R.id.playMessageTxts, s.playMessageTxts());
		bindCheck(R.id.playEmail, s.playEmail());
		bindCheck(R.id.playSenderEmail, s.playSenderEmail());
		bindCheck(R.id.playSubjectEmail, s.playSubjectEmail());
		bindCheck(R.id.playMessageEmail, s.playMessageEmail());
		bindCheck(R.id.playAcronyms, s.playAcronyms());
		bindCheck(R.id.ignoreSilent, s.ignoreSilent());
		bindCheck(R.id.voiceResponseEnabled, s.voiceResponseEnabled());
		bindCheck(R.id.launchOnBluetooth, s.launchOnBluetooth());
		bindCheck(R.id.runWhenDocked, s.runWhenDocked());
		
		emailList = (LinearLayout) findViewById(R.id.emailList);
		findViewById(R.id.addEmailButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new EmailDialog(SettingsActivity.this, refreshEmails).show();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Analytics.getInstance().writeScreen("Settings");
		refreshEmails.run();
	}
	
	/**
	 * Selects current in values, or the first position when it is not there.
	 */
	private void bindSpinner(int id, String[] values, String current)
	{
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(current)));
		spinner.setOnItemSelectedListener(spinnerListener);
	}
	
	private void bindCheck(int id, boolean current)
	{
		CheckBox box = (CheckBox) findViewById(id);
		box.setChecked(current);
		box.setOnCheckedChangeListener(checkListener);
	}
	
	/**
	 * The spinners report their initial position once laid out, so a value equal to the stored
	 * one is not written again.
	 */
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{
			SessionHandler s = SessionHandler.Singlton();
			if(parent.getId() == R.id.voiceSpinner)
			{
				if(!voiceIds[position].equals(s.getVoice())) s.setVoice(voiceIds[position]);
			}
			else if(parent.getId() == R.id.voiceSpeedSpinner)
			{
				int speed = Integer.parseInt(voiceSpeeds[position]);
				if(speed != s.getVoiceSpeed()) s.setVoiceSpeed(speed);
			}
			else
			{
				int max = Integer.parseInt(words[position]);
				if(max != s.getMaxWordsRead()) s.setMaxWordsRead(max);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	};
	
	/**
	 * Each checkbox id is named after the setting it writes.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton box, boolean checked) 
		{
			SessionHandler s = SessionHandler.Singlton();
			int id = box.getId();
			if(id == R.id.playTxts) s.setPlayTxts(checked);
			else if(id == R.id.playSenderTxts) s.setPlaySenderTxts(checked);
			else if(id == R.id.playMessageTxts) s.setPlayMessageTxts(checked);
			else if(id == R.id.playEmail) s.setPlayEmail(checked);
			else if(id == R.id.playSenderEmail) s.setPlaySenderEmail(checked);
			else if(id == R.id.playSubjectEmail) s.setPlaySubjectEmail(checked);
			else if(id == R.id.playMessageEmail) s.setPlayMessageEmail(checked);
			else if(id == R.id.playAcronyms) s.setPlayAcronyms(checked);
			else if(id == R.id.ignoreSilent) s.setIgnoreSilent(checked);
			else if(id == R.id.voiceResponseEnabled) s.setVoiceResponseEnabled(checked);
			else if(id == R.id.launchOnBluetooth) s.setLaunchOnBluetooth(checked);
			else if(id == R.id.runWhenDocked) s.setRunWhenDocked(checked);
		}
	};
	
	/**
	 * One row: the address and a button that deletes the account in the background, then
	 * refreshes the list on the UI thread.
	 */
	private View createEmailRow(final String emailId)
	{
		LinearLayout row = new LinearLayout(this);
		TextView address = new TextView(this);
		address.setText(emailId);
		row.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		Button remove = new Button(this);
		remove.setText(R.string.remove_email);
		remove.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EmailAccHolder.Singleton().deleteEmailAccountAsync(emailId, new EmailAccHolder.OnDoneListener() 
				{
					@Override
					public void isDone(boolean success) 
					{
						runOnUiThread(refreshEmails);
					}
				});
			}
		});
		row.addView(remove);
		return row;
	}
}
