/*
 * Builds a prompt asking whether to set up an email account. OK opens EmailDialog with no dismiss
 * callback, and Cancel only closes the prompt.
 */
package com.torravik.ly.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torravik.ly.R;

public class AddEmailDialog extends AlertDialog.Builder {

	/**
	 * Kept so the OK listener can build EmailDialog on the same activity.
	 */
	Activity activity;

	/**
	 * Dialog offering the user to set up an email account.
	 * */
	public AddEmailDialog(Activity context) {
		super(context);
		activity = context;
		
		setIcon(android.R.drawable.ic_dialog_email);
		setTitle(R.string.alert_dialog_init_email_setup_title);		
		setMessage(R.string.alert_dialog_init_email_setup_msg);				
		setPositiveButton(R.string.alert_dialog_ok, onPositive);
		setNegativeButton(R.string.alert_dialog_cancel, null);
	}
	
	private DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			new EmailDialog(activity, null).show();
		}
	};

}
