package com.torravik.ly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.analytics.Category;
import com.torravik.ly.data.SessionHandler;

/**
 * Explains what user data the app handles. Accepting ends the first launch and returns
 * RESULT_OK to the caller (MainActivity.USER_DATA_ID after the EULA, USER_DATA_ID_FORCED when
 * forced by a new terms version).
 */
public class UserDataActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_data);
		
		findViewById(R.id.userDataPolicies).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_policies))));
			}
		});
		
		findViewById(R.id.userDataAccept).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Analytics.getInstance().writeEvent(Category.USER_DATA, "accepted");
				SessionHandler.Singlton().setFirstLaunch(false);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
