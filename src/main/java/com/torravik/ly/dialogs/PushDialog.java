/*
 * Builds an alert dialog that shows a message with up to three parsed buttons and logs analytics
 * when it is built and on each button click. Each button's listener either dismisses the dialog or
 * opens the button's URL with a view intent. Buttons chain: the second is added only when the
 * first exists, and the third only when the second exists.
 */
package com.torravik.ly.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.analytics.Category;
import com.torravik.ly.toolkit.TalkzToolkit;
import com.torravik.ly.toolkit.Utils;

public class PushDialog extends AlertDialog.Builder {
	/**
	 * Host activity, kept so the click listener can query the package manager and start the
	 * intent.
	 */
	Activity act;
	public PushDialog(Activity context, String messageText, TalkzToolkit.ParsedButton button1, TalkzToolkit.ParsedButton button2, TalkzToolkit.ParsedButton button3) {
		super(context);
		Analytics.getInstance().writeEvent(Category.TALKZ_AD, "push_dialog_seen");
		act = context;
		setMessage(messageText);
		if (button1 != null) {
			// The positive and negative slots are swapped on Ice Cream Sandwich and later
			if (Utils.hasIceCreamSandwich()) {
				// Here button1 takes the negative slot and button3 below takes the positive one,
				// mirroring the other branch.
				setNegativeButton(button1.text, new OnButtonClick(button1, 1));
			} else{
				setPositiveButton(button1.text, new OnButtonClick(button1, 1));
			}
			// Because of this nesting, button2 is ignored when button1 is null, and button3 is
			// ignored when button2 is null.
			if (button2 != null) {
				setNeutralButton(button2.text, new OnButtonClick(button2, 2));
				if (button3 != null) {
					if (Utils.hasIceCreamSandwich()) {
						setPositiveButton(button3.text, new OnButtonClick(button3, 3));
					} else {
						setNegativeButton(button3.text, new OnButtonClick(button3, 3));
					}
				}
			}
		}
	}
	private class OnButtonClick implements DialogInterface.OnClickListener {
		TalkzToolkit.ParsedButton data;
		/**
		 * This is the 1-based slot used only in the event name, so 2 gives
		 * "push_button_2_clicked".
		 */
		int buttonNum;
		public OnButtonClick(TalkzToolkit.ParsedButton button, int buttonNum){
			this.data = button;
			this.buttonNum = buttonNum;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Analytics.getInstance().writeEvent(Category.TALKZ_AD, "push_button_"+buttonNum+"_clicked");
			if(data.dismiss){
				dialog.dismiss();
			} else{
				Uri uri = Uri.parse(data.url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The intent starts only if some activity resolves it, so a URL that no app can
				// open does nothing instead of making startActivity throw.
				if (act.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
					act.startActivity(intent);
				}
			}
		}
	}
}
