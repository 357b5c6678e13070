/*
 * Decides whether the running app counts as a debug build by comparing the hashCode of each
 * signing signature against one fixed value, and can log those hashCode values for the same
 * comparison.
 */
package com.torravik.ly.toolkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

public class SigDetect {
	protected static final int RELEASE_SIGNATURE_HASH = 1837913520;
	
	public static Boolean isDebugBuild(Context ctx){
		// Starts as true, so a failed package lookup and a missing match both report a debug
		// build; only a matching signature flips it.
		boolean _isDebugBuild = true;
		try {
    		PackageManager pm = ctx.getPackageManager();
    		PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
	      
    		Signature[] sigs = pi.signatures;
	      
    		for (int i = 0; i < sigs.length; i++){
    			if (sigs[i].hashCode() == RELEASE_SIGNATURE_HASH){
    				_isDebugBuild = false;
    				break;
    			}
    		}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return _isDebugBuild;
	}
	
	public static void printSigHash(Context ctx){
		try {
    		PackageManager pm = ctx.getPackageManager();
    		PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
	      
    		Signature[] sigs = pi.signatures;
	      
    		for (int i = 0; i < sigs.length; i++){
    			// Logs, under tag SIG, the same values that isDebugBuild compares.
    			Log.d("SIG", sigs[i].hashCode() + "");
    		}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
