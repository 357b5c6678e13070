/*
 * Connects an activity to the in-app billing service, starts the purchase flow for one item, and
 * unlocks pro settings when a purchase result comes back. bindService has to run first so that the
 * connection callback sets mService before purchaseDriveSafely uses it, and unbindService releases
 * that connection. The hosting activity passes its results to onActivityResult here. An item that
 * is already owned goes through the same path, so both cases unlock pro the same way.
 */
package com.torravik.ly.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.torravik.ly.R;
import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.toolkit.Toolkit;

public class Billing {
	private static final String SKU = "drivesafelypro";
	private static final int REQUEST_CODE = 1001;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	
	/**
	 * Holds the binder proxy from onServiceConnected until onServiceDisconnected; it is null
	 * before binding completes and after a disconnect.
	 */
	IInAppBillingService mService;


	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	public void bindService(Activity act) {
		// setPackage pins the intent to a single package, so only that package's billing service
		// can bind; BIND_AUTO_CREATE starts the service if it is not already running.
		act.bindService(new 
			    Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			    mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	public void purchaseDriveSafely  (Activity act) throws RemoteException, IntentSender.SendIntentException {

			// The last argument is the developer payload, passed empty here. The returned bundle
			// carries a response code, and any code other than the two handled below makes this
			// method return without doing anything.
			Bundle buyIntentBundle = mService.getBuyIntent(3, act.getPackageName(), SKU, "inapp", "");
			// 0: request accepted
		    if (buyIntentBundle.containsKey(RESPONSE_CODE) && buyIntentBundle.getInt(RESPONSE_CODE)==0) {
			      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT"); 
			      // The result arrives in the activity's own onActivityResult with request code
			      // 1001, and the activity must forward it to this class's onActivityResult.
			      act.startIntentSenderForResult(pendingIntent.getIntentSender(),
				    		  REQUEST_CODE, new Intent(), 0, 0, 0);
			}
		    // 7: item already owned
		    else if (buyIntentBundle.containsKey(RESPONSE_CODE) && buyIntentBundle.getInt(RESPONSE_CODE)==7) {

		    	Toast.makeText(act, R.string.pro_unlocked, Toast.LENGTH_SHORT).show();
		    	// Feeds in a successful result so that an owned item unlocks pro exactly as a new
		    	// purchase does; data is null, and onActivityResult never reads it.
		    	onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
		    }
	}

	
	/**
	 * Returns true whenever the request code is this class's own, even for a canceled purchase, so
	 * the caller knows the result was handled. Only RESULT_OK logs the event, stores the pro key
	 * and applies pro settings.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		  if (requestCode == REQUEST_CODE) {
			    if (resultCode == Activity.RESULT_OK) {
			    	Analytics.getInstance().writeEvent("purchase", "inapp");
			    	SessionHandler.Singlton().setProKey("HRKYSYSSMDKR5FCY");
			    	Toolkit.setProSettings();
			    }
			    return true;
			  }
		return false;
	}
	

	/**
	 * Unbinds only while a service proxy is set; after a disconnect mService is null, so this call
	 * does nothing.
	 */
	public void unbindService(Activity act) {
		if (mService != null) {
			   act.unbindService(mServiceConn);
		}
	}
	
}
