/*
 * Turns received SMS broadcasts into spoken messages. onReceive starts the app, rebuilds each PDU
 * in the intent's "pdus" extra as an SmsMessage and hands the array to processSmsMessage. That
 * method queues one speakable per run of parts from the same sender, and starts the speaker
 * service once if any queueing call reports failure.
 */
package com.torravik.ly.dataInput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.SmsSpeakable;
import com.torravik.ly.toolkit.AppStarter;
import com.torravik.ly.toolkit.Logger;

import java.util.ArrayList;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		if (AppStarter.isAppStarted()) {
			Logger.d("starting app from SmsReciever");
		} else {
			Logger.d("App was started");
		}

		AppStarter.startApp(context);
		// With no extras nothing is queued. The length check below is needed because
		// processSmsMessage reads msgs[0].
		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");

			SmsMessage[] msgs = new SmsMessage[pdus.length];
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}

			if (msgs.length > 0) {
				processSmsMessage(msgs);
			}
		}

	}
	
	
	/**
	 * Groups consecutive message parts by sender and queues each group to be spoken.
	 * @param msgs the received message parts
	 */
	private void processSmsMessage(SmsMessage[] msgs) {

		ArrayList<SmsMessage> smsParts = new ArrayList<SmsMessage>();
		Logger.d("processing messages");
		boolean serviceDead = false;
		String previousSender = msgs[0].getOriginatingAddress();
		smsParts.add(msgs[0]);
		
		for(int i=1; i<msgs.length; i++) {
			// Only consecutive parts join a group: senders A, A, B, A give the groups [A, A], [B]
			// and [A]. A null sender never matches, so each part that follows it starts a new
			// group.
			if(previousSender != null && previousSender.equals(msgs[i].getOriginatingAddress())) {
				smsParts.add(msgs[i]);
			} else {
				if (smsParts.size() > 0 ) {
					// addSpeakable runs first, so every group is queued whatever an earlier one found.
					serviceDead = !Driving.addSpeakable(new SmsSpeakable(smsParts)) || serviceDead;
				}
				
				smsParts.clear();
				previousSender = msgs[i].getOriginatingAddress();
				smsParts.add(msgs[i]);
			}
		}
			
		
		if(smsParts.size() > 0) { 
			serviceDead = !Driving.addSpeakable(new SmsSpeakable(smsParts)) || serviceDead;
		}

		// check if service is not running
		if (serviceDead) {
			AppStarter.startService();
		}
	}

}
