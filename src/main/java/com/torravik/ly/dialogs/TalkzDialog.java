/*
 * Builds a two-button prompt: the positive button hands off to TalkzToolkit.pushToTalkz, and the
 * negative one only dismisses. Building it logs a "talkz_dialog_seen" event. show() is overridden
 * so that any dismissal of the shown dialog records a try-later state through
 * TalkzToolkit.setTryLater.
 */
package com.torravik.ly.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torravik.ly.R;
import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.analytics.Category;
import com.torravik.ly.toolkit.TalkzToolkit;

public class TalkzDialog extends AlertDialog.Builder{
	private DialogInterface.OnClickListener tryLater =new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();	
		}
	};
	private DialogInterface.OnClickListener showTalkz=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			TalkzToolkit.pushToTalkz(act);
			
		}
	};
	private Activity act;
	public TalkzDialog(Activity context) {
		super(context);
		Analytics.getInstance().writeEvent(Category.TALKZ_AD, "talkz_dialog_seen");
		this.act=context;
		// All texts come from the activity's resources, so act must be assigned before these
		// calls.
		setTitle(act.getResources().getString(R.string.try_celeb));
		setMessage(act.getResources().getString(R.string.get_talkz));
		setPositiveButton(act.getResources().getString(R.string.get_talkz_short), showTalkz);
		setNegativeButton(act.getResources().getString(R.string.later), tryLater);
	}
	@Override
	public AlertDialog show(){
		AlertDialog dialog=create();
		// The listener sits on the created dialog, not on a builder button, so setTryLater runs
		// after either button or a cancel, not only after the later button.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				TalkzToolkit.setTryLater(act);
				
			}
		});
		dialog.show();
		return dialog;		
	}
}
