package com.torravik.ly.dataInput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.speakables.MmsSpeakable;
import com.torravik.ly.toolkit.AppStarter;
import com.torravik.ly.toolkit.ContextHolder;
import com.torravik.ly.toolkit.MMSUtil;

/**
 * Receiver that intercepts new MMS messages, waits for the message text and
 * sender to become available and queues the message to be spoken, starting
 * the speaker service if needed.
 * */
public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppStarter.startApp(context);

		// Only a WAP push of MMS type triggers the lookup. Any other broadcast only starts the
		// app.
		if (intent.getAction().equalsIgnoreCase("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
			if(intent.getType() != null && intent.getType().equalsIgnoreCase("application/vnd.wap.mms-message")) {
				// the lookup waits for the store, so it runs off the main thread
				new Thread() {
					@Override
					public void run() {
						getMmsMessage();
					}
				}.start();
			}
		}
	}
	
	/**
	 * Can block for up to 15 s waiting for the message and then up to 120 s more for its text, so
	 * it runs on its own thread.
	 */
	private void getMmsMessage() {
		try {
			boolean mustStart = true;
			
			String preMid = MMSUtil.getRecentMmsPart(ContextHolder.getContext());
			
			// With no recent part, "0" is used as the baseline for counting unread messages.
			if(preMid==null) {
				preMid = String.valueOf(0L);
			}
			
			MmsSpeakable newMMSMessage = getUnreadMmsId(preMid);
			
			if(newMMSMessage != null) {
				String mmsId = newMMSMessage.getId();
				String partText = getMmsPartText(mmsId);
				
				if(partText != null) {
					newMMSMessage.setText(partText);
				}
				
				String address = getMmsAddress(mmsId);
				
				if(address != null) {
					newMMSMessage.setFrom(address);
				}
				
				// A false result from addSpeakable means the service has to be started. The
				// message has already been handed to the queue.
				mustStart = !Driving.addSpeakable(newMMSMessage);
				
				if(mustStart) {
					AppStarter.startService();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polls once a second, up to 15 times. Returns null if nothing unread appears.
	 */
	private MmsSpeakable getUnreadMmsId(String preMid) throws Exception {
		MmsSpeakable msg = null;

		int mmsCount = 0;
		// wait for an unread mms message
		for (int i = 0; i < 15; i++) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mmsCount = MMSUtil.getUnreadMmsCount(preMid, ContextHolder.getContext());
			if (mmsCount > 0) {
				break;
			}
		}

		if (mmsCount > 0) {
			msg = MMSUtil.getUnreadMmsIdSub(ContextHolder.getContext());
		} 

		return msg;
	}
	
	private String getMmsPartText(String mmsId) throws Exception {
		String partText = null;
		
		// Polls every 5 s, up to 24 times (120 s). If the text never appears, null is returned and
		// the message is spoken without text.
		for(int i=0; i<24; i++) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			partText = MMSUtil.getmmsPart(mmsId, ContextHolder.getContext());
			
			if(partText != null) {
				break;
			}
		}
		
		return partText;
	}
	
	private String getMmsAddress(String mmsId) throws Exception {
		return MMSUtil.getMmsAddress(mmsId, ContextHolder.getContext());
	}

}
