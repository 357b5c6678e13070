/*
 * Edits the auto-responder settings for texts and email. onCreate loads the two enable flags, the
 * text reply and the email subject and body from the SessionHandler singleton into the controls.
 * onPause writes every control back, so leaving the screen by any route keeps the edits without a
 * save button.
 */
package com.torravik.ly;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.data.SessionHandler;

/**
 * Auto responder settings for texts and email. The fields show the stored values (or the default
 * messages) and are saved when the screen pauses.
 */
public class AutoRespondActivity extends Activity
{
	private CheckBox txtAutoRespondEnabled;
	private EditText txtAutoRespondText;
	private CheckBox emailAutoRespondEnabled;
	private EditText emailAutoRespondSubject;
	private EditText emailAutoRespondText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_respond);
		SessionHandler s = SessionHandler.Singlton();
		
		txtAutoRespondEnabled = (CheckBox) findViewById(R.id.txtAutoRespondEnabled);
		txtAutoRespondText = (EditText) findViewById(R.id.txtAutoRespondText);
		emailAutoRespondEnabled = (CheckBox) findViewById(R.id.emailAutoRespondEnabled);
		emailAutoRespondSubject = (EditText) findViewById(R.id.emailAutoRespondSubject);
		emailAutoRespondText = (EditText) findViewById(R.id.emailAutoRespondText);
		
		// Each control is filled from its own getter; what a getter returns when nothing is stored
		// is decided inside SessionHandler.
		txtAutoRespondEnabled.setChecked(s.txtAutoRespondEnabled());
		txtAutoRespondText.setText(s.getTxtAutoRespondText());
		emailAutoRespondEnabled.setChecked(s.emailAutoRespondEnabled());
		emailAutoRespondSubject.setText(s.getEmailAutoRespondSubject());
		emailAutoRespondText.setText(s.getEmailAutoRespondText());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on every resume, so returning to the screen from another app logs the view
		// again.
		Analytics.getInstance().writeScreen("AutoRespond");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The views are still readable during onPause, so all five values are copied while the
		// activity is going away.
		SessionHandler s = SessionHandler.Singlton();
		s.setTxtAutoRespondEnabled(txtAutoRespondEnabled.isChecked());
		s.setTxtAutoRespondText(txtAutoRespondText.getText().toString());
		s.setEmailAutoRespondEnabled(emailAutoRespondEnabled.isChecked());
		s.setEmailAutoRespondSubject(emailAutoRespondSubject.getText().toString());
		s.setEmailAutoRespondText(emailAutoRespondText.getText().toString());
	}
}
