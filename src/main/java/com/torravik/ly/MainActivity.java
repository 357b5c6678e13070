/*
 * Runs the app's home screen, where a single toggle starts or stops the driving service and a
 * settings button opens a menu that is rebuilt each time it is shown. On creation it starts the
 * app, binds billing and builds the UI, then shows at most one dialog or screen: the EULA, a
 * forced user-data screen, a push dialog or a Talkz dialog, in that order of priority. The
 * toggle's state is saved through SessionHandler before the service is started or killed. Billing
 * is bound in onCreate and unbound in onDestroy, and it gets every activity result.
 */
package com.torravik.ly;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.billing.Billing;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.dialogs.AddEmailDialog;
import com.torravik.ly.dialogs.EulaDialog;
import com.torravik.ly.dialogs.TalkzDialog;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.SmsSpeakable;
import com.torravik.ly.toolkit.AppStarter;
import com.torravik.ly.toolkit.TalkzToolkit;
import com.torravik.ly.toolkit.Utils;
import com.torravik.ly.ui.StateImageView;

public class MainActivity extends Activity 
{
	/**
	 * Its display reflects the live service state on each resume, while user taps go through the
	 * spam guard in setUpUI.
	 */
	private StateImageView serviceToggle;
	private ImageView settingsButton;
	
	/**
	 * Bound in onCreate, unbound in onDestroy, and asked to handle every activity result.
	 */
	private Billing billing = new Billing();
	
	private long lastHit = 0;
	/**
	 * Minimum gap in milliseconds between two accepted toggle changes.
	 */
	private static final long SPAM_TIMEOUT = 500;
	
	/**
	 * Request codes for UserDataActivity; only USER_DATA_ID gets special handling in
	 * onActivityResult.
	 */
	public static final int USER_DATA_ID = 1003;
	public static final int USER_DATA_ID_FORCED = 1004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppStarter.startApp(this);
		
		billing.bindService(this);
		
		setUpUI();
		TalkzToolkit.registerForPush(this);
		
		// Only one of these branches runs, so a first-run EULA suppresses the push and Talkz
		// dialogs for this launch.
		if(!SessionHandler.Singlton().eulaRead())
		{
			new EulaDialog(this).show();
		}
		else
		{
			//have to re read for re-eulas
			if(SessionHandler.Singlton().shouldRelaunchEula())
			{
				Intent intent = new Intent(this, UserDataActivity.class);
				startActivityForResult(intent, USER_DATA_ID_FORCED);
			}
			else
			{
				if(TalkzToolkit.shouldShowPushDialog(this))
				{
					TalkzToolkit.showPushDialog(this);
				}
				else if(TalkzToolkit.shouldShowDialog(this))
				{
					new TalkzDialog(this).show();
				}
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(TalkzToolkit.shouldShowPushDialog(this))
		{
			TalkzToolkit.showPushDialog(this);
		}
		
		// Shows "on" only when the service is alive and not mid-transition, and skips the listener
		// so that syncing the display does not start or stop the service.
		serviceToggle.setStateNoCallback(!Driving.isChangingState() && Driving.serviceAlive());
		Analytics.getInstance().writeScreen("MainScreen");
	}
	
	@SuppressLint("NewApi")
	private void setUpUI()
	{
		if(Utils.hasHoneycomb() && getActionBar() != null)
		{
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		}
		
		setContentView(R.layout.activity_main);
		
		serviceToggle = (StateImageView) findViewById(R.id.serviceToggle);
		serviceToggle.setOnStateChangeListener(new StateImageView.OnStateChangeListener()
		{
			@Override
			public void onStateChange(boolean state) 
			{
				// A tap is accepted only when more than 500 ms have passed since the last accepted
				// one and Driving is not changing state; lastHit starts at 0, so the first tap
				// passes. Example: accepted at t=1000, a tap at t=1300 gives 300, which is not
				// over 500, so it is rejected.
				if((System.currentTimeMillis() - lastHit) > SPAM_TIMEOUT && !Driving.isChangingState())
				{
					setServiceState(state);
					lastHit = System.currentTimeMillis();
				}
				else
				{
					// Flips the image back to its prior state without firing this listener again.
					serviceToggle.setStateNoCallback(!state);
				}
			}
		});

		settingsButton = (ImageView) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new SettingsClick());
		
		findViewById(R.id.debugButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				debug();
			}
		});
		
		//always above onResume
		serviceToggle.setState(SessionHandler.Singlton().serviceShouldRun());
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	/**
	 * Clears and rebuilds the menu every time it opens, so the pro items disappear once
	 * isProVersion turns true and the Talkz item disappears once that app is installed.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		
		MenuItem item = menu.add(getResources().getString(R.string.auto_responder));
		item.setIcon(android.R.drawable.ic_menu_revert);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				startActivity(new Intent(MainActivity.this, AutoRespondActivity.class));
				return true;
			}
		});
		
		if(!SessionHandler.Singlton().isProVersion())
		{
			item = menu.add(getResources().getString(R.string.purchase_pro));
			item.setIcon(android.R.drawable.ic_dialog_info);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{
				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					try 
					{
						// Any purchase exception is printed and swallowed; the item still reports
						// the click as handled.
						billing.purchaseDriveSafely(MainActivity.this);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					return true;
				}
			});
			
			item = menu.add(getResources().getString(R.string.enter_code));
			item.setIcon(android.R.drawable.ic_menu_agenda);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{
				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					startActivity(new Intent(MainActivity.this, ValidateProActivity.class));
					return true;
				}
			});
		}
		
		item = menu.add(getResources().getString(R.string.pref));
		item.setIcon(android.R.drawable.ic_menu_preferences);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				return true;
			}
		});
		
		if(!TalkzToolkit.talkzInstalled(this))
		{
			item = menu.add(getResources().getString(R.string.try_celeb));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{
				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					TalkzToolkit.pushToTalkz(MainActivity.this);
					return true;
				}
			});
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void debug()
	{
		// Queues a sample SMS item with Driving, wired to the debug button.
		Driving.addSpeakable(new SmsSpeakable("Text 1", "5550100123"));
	}
	
	private class SettingsClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Opens the menu built in onPrepareOptionsMenu.
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, null);
		}
	}
	
	/**
	 * The flag is saved before the service is started or killed, so the next setUpUI seeds the
	 * toggle from this choice.
	 */
	private void setServiceState(boolean state) 
	{
		if(state)
		{
			SessionHandler.Singlton().setServiceShouldRun(true);
			
			//start the service again
			AppStarter.startService();
		}
		else
		{
			SessionHandler.Singlton().setServiceShouldRun(false);
			Driving.killService();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		billing.unbindService(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Handled before billing gets the result; billing still sees every request code, and the
		// superclass runs only if billing does not claim it.
		if(requestCode == USER_DATA_ID)
		{
			new AddEmailDialog(this).show();
		}
		
		if(!billing.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
