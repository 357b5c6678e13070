/*
 * Keeps all its state in one private SharedPreferences file and serves three flows: timing a
 * dialog that promotes another package, storing and showing a push-driven dialog, and registering
 * for GCM and reporting the push token to a server. setPushDialog stores content and a time, which
 * shouldShowPushDialog compares with the time showPushDialog records. savePushToken clears the
 * sent flag that sendPushToken checks and sets, so each new token goes out again.
 */
package com.torravik.ly.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.analytics.Category;
import com.torravik.ly.dialogs.PushDialog;
import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkzToolkit {
	/**
	 * 1000*60*60*24*3 is 259,200,000 ms (three days), computed in int and still under the int
	 * limit before widening.
	 */
	private static final long DIALOG_TIMEOUT = 1000*60*60*24*3;
	
	private static final String TALKZ_PACKAGE_NAME = "com.talkz.talkz";
	
	private static final String DIALOG_LAST_SEEN = "dialog_last_seen";
	
	private static final String PUSH_DIALOG_LAST_SEEN = "push_dialog_last_seen";
	private static final String PUSH_TIME = "push_time";
	private static final String MESSAGE = "message";
	private static final String BUTTONS = "buttons";
	private static final String BUTTON1 = "button1";
	private static final String BUTTON2 = "button2";
	private static final String BUTTON3 = "button3";
	
	private static final String PUSH_TOKEN = "push_token";
	private static final String PUSH_TOKEN_SENT = "push_token_sent";
	
	private static final String TALKZ_TOOLKIT = "talk_toolkit";
	
	public static void pushToTalkz(Context context){
		
		
		Analytics.getInstance().writeEvent(Category.TALKZ_AD, "went_to_talkz");
		
		
		Uri uri = Uri.parse("market://details?id=" + TALKZ_PACKAGE_NAME);
	    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    
	    PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = 
        		packageManager.queryIntentActivities(myAppLinkToMarket, 0);

        // An empty list means no app handles the market URI, and starting it anyway would throw
        // ActivityNotFoundException; then nothing opens, though the analytics event is already
        // written.
        if (list.size() > 0) {
        	context.startActivity(myAppLinkToMarket);
        }
	}
	
	public static boolean talkzInstalled(Context context){
		boolean app_installed = false;

		PackageManager pm = context.getPackageManager();
	    try
	    {
	        pm.getPackageInfo(TALKZ_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        app_installed = false;
	    }
	    
	    return app_installed;
	}

	public static void setTryLater(Context context){
		SharedPreferences sp = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		sp.edit().putLong(DIALOG_LAST_SEEN, System.currentTimeMillis()).commit();
	}
	
	/**
	 * Returns false whenever the promoted package is installed. A missing DIALOG_LAST_SEEN reads
	 * as 0, so the dialog is due at once until setTryLater stores a time t; after that it is due
	 * again only past t + 259,200,000.
	 */
	public static boolean shouldShowDialog(Context context){
		SharedPreferences sp = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		
		if(!talkzInstalled(context))
		{
			// Show again once the timeout since the last dismissal has passed
			if(sp.getLong(DIALOG_LAST_SEEN,0) + DIALOG_TIMEOUT < System.currentTimeMillis()){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * One commit writes every field, so a newer push replaces the older one whole; button strings
	 * beyond button_count are stored but showPushDialog never parses them.
	 */
	public static void setPushDialog(Context context, String message, int button_count, String button_a, String button_b, String button_c){
		SharedPreferences sp = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		edit.putString(MESSAGE, message);
		edit.putInt(BUTTONS, button_count);
		edit.putString(BUTTON1, button_a);
		edit.putString(BUTTON2, button_b);
		edit.putString(BUTTON3, button_c);
		
		edit.putLong(PUSH_TIME, System.currentTimeMillis());
		edit.commit();
	}
	
	
	public static boolean shouldShowPushDialog(Context context){
		SharedPreferences sp = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		
		// With nothing stored, both read 0 and 0 < 0 is false. After setPushDialog at 5000, 0 <
		// 5000 is true until showPushDialog records a later seen time.
		if(sp.getLong(PUSH_DIALOG_LAST_SEEN, 0) < sp.getLong(PUSH_TIME, 0)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * One push-dialog button; url stays null when absent, and dismiss stays false unless the JSON
	 * value is "1".
	 */
	public static class ParsedButton{
		public String text;
		public String url;
		public boolean dismiss = false;
		
		private ParsedButton(){}
	}
	
	public static void showPushDialog(Activity act){
		SharedPreferences sp = act.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		
		String message = sp.getString(MESSAGE, "");
		
		int button_count = sp.getInt(BUTTONS, 0);
		
		String button_a = sp.getString(BUTTON1, "");
		String button_b = sp.getString(BUTTON2, "");
		String button_c = sp.getString(BUTTON3, "");
		
		ParsedButton button1 = null;
		ParsedButton button2 = null;
		ParsedButton button3 = null;
		
		// A button is parsed only when the count reaches it, and a parse failure leaves it null;
		// count 2 with bad JSON in button1 passes null, button2, null to PushDialog.
		if(button_count >= 1){
			try {
				button1 = parseButton(button_a);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(button_count >= 2){
			try {
				button2 = parseButton(button_b);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(button_count >= 3){
			try {
				button3 = parseButton(button_c);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The seen time is written before the dialog shows, so shouldShowPushDialog already
		// returns false for this push.
		sp.edit().putLong(PUSH_DIALOG_LAST_SEEN, System.currentTimeMillis()).apply();
		
		PushDialog d = new PushDialog(act, message, button1, button2, button3);
		d.show();
	}
	private static ParsedButton parseButton(String button_json) throws JSONException{
		JSONObject json = new JSONObject(button_json);
		
		ParsedButton ret = new ParsedButton();
		
		// getString throws JSONException when "text" is missing, so such a button ends up null in
		// showPushDialog.
		ret.text = json.getString("text");
		
		if(json.has("url")){
			ret.url = json.getString("url");
		}
		if(json.has("dismiss")){
			ret.dismiss = json.getString("dismiss").equals("1");
		}
		
		return ret;
	}
	
	
	public static void registerForPush(Context context){
		// Any Throwable from the GCM checks or calls is swallowed, so callers never see a failure.
		try{
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			String regId = GCMRegistrar.getRegistrationId(context);
			// An empty ID means not yet registered, so registration starts; otherwise
			// sendPushToken runs, and it sends the stored PUSH_TOKEN, not regId.
			if (regId.equals("")) {
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			}else{
				sendPushToken(context);
			}	
		}catch(Throwable e){
		
		}
	}
	
	public static void sendPushToken(final Context context){
		final SharedPreferences sp = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		
		// Skips the network call once the current token is marked sent. The token is read here,
		// before the thread starts, so the check on the reply compares against this value.
		if(!sp.getBoolean(PUSH_TOKEN_SENT, false)){
			final String token = sp.getString(PUSH_TOKEN, "");
			
			Thread t = new Thread(new Runnable() {				
				@Override
				public void run() {
					String url = "https://push.example/services/token/send?appid=" + context.getPackageName() + "&token=" + token + "&platform=2&platformversion=" + Build.VERSION.SDK_INT; 
					try {
						URLConnection connection = new URL(url).openConnection();
						connection.connect();
						
						InputStream is = (InputStream)connection.getContent();
						
						// Only the first two bytes are read. The flag is set only when they are
						// "OK" and the token is still the stored one, so any other reply, or a
						// token saved meanwhile, leaves a token to be sent on a later call.
						byte[] buffer = new byte[2];
						is.read(buffer);
						
						String ret = new String(buffer);
						
						Logger.d("Push Token: " + ret); 
						
						if(ret.equals("OK") && token.equals(sp.getString(PUSH_TOKEN, ""))){
							sp.edit().putBoolean(PUSH_TOKEN_SENT, true).apply();
						}
						
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		}
	}
	

	public static void savePushToken(Context context, String push_token){
		SharedPreferences sp = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PUSH_TOKEN, push_token);
		// Clearing the flag makes the next sendPushToken send this token even if an earlier one
		// was already sent.
		edit.putBoolean(PUSH_TOKEN_SENT, false);
		edit.apply();
		
	}
	
}
