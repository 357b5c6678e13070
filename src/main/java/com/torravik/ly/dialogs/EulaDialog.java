/*
 * Shows the terms-of-service dialog, using the layout's own policy, agree and decline buttons
 * rather than AlertDialog buttons. Agreeing records the terms as read, starts the speaker service
 * and, if the follow box is ticked, sends a fixed SMS. Declining records the terms as not read.
 * Every dismissal then goes through onDismiss, which ends the process unless eulaRead() reports
 * true. On first launch it opens UserDataActivity for a result.
 */
package com.torravik.ly.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.torravik.ly.MainActivity;
import com.torravik.ly.R;
import com.torravik.ly.UserDataActivity;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.toolkit.AppStarter;
import com.torravik.ly.toolkit.Utils;

import java.util.Locale;

public class EulaDialog extends AlertDialog.Builder {

	/**
	 * The message and destination that sendSms uses when the follow box is ticked on agreement.
	 */
	private static final String FACEBOOK_TXT = "like exampleapp";
	private static final String FACEBOOK_NUM = "32665";

	Activity activity;
	AlertDialog dialog;
	Button btnIAgree;
	Button btnDecline;
	Button btnPolicies;
	CheckBox chkFollow;

	/**
	 * Dialog with a button to read the app policies, a button to accept the
	 * terms and a button to decline them and exit the app.
	 * */
	public EulaDialog(Activity context) {
		super(context);
		activity = context;

		setTitle(R.string.terms_of_service_title);
		setView(createRootView());
	}

	@Override
	public AlertDialog show() {
		dialog = create();

		dialog.setOnDismissListener(onDismiss);
		dialog.show();

		return dialog;
	}

	/**
	 * Buttons and actions.
	 */
	private View createRootView() {
		View eulaView = LayoutInflater.from(activity).inflate(R.layout.terms_of_service, null);
		btnIAgree = (Button) eulaView.findViewById(R.id.btnIAgree);
		btnDecline = (Button) eulaView.findViewById(R.id.btnDecline);
		chkFollow = (CheckBox) eulaView.findViewById(R.id.chk_fan_follow);

		// The box is unchecked as well as hidden because onAgreeClick reads isChecked, so a hidden
		// box never sends the SMS. It shows only for English locales when Utils.hasJellyBeanMR1()
		// returns false.
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase("en")
				|| Utils.hasJellyBeanMR1()) {
			chkFollow.setChecked(false);
			chkFollow.setVisibility(View.GONE);
		}

		btnPolicies = (Button) eulaView.findViewById(R.id.btnPolicies);

		btnPolicies.setOnClickListener(onPolicyClick);
		btnIAgree.setOnClickListener(onAgreeClick);
		btnDecline.setOnClickListener(onDeclineClick);

		return eulaView;
	}



	private View.OnClickListener onPolicyClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.url_policies)));
			activity.startActivity(intent);
		}
	};

	private View.OnClickListener onAgreeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before dismissing because onDismiss reads this flag to decide whether to exit.
			SessionHandler.Singlton().setEulaRead(true);
			AppStarter.startService();
			if (chkFollow.isChecked()) {
				sendSms();
			}
			dialog.dismiss();
		}
	};

	private View.OnClickListener onDeclineClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissing with the flag false makes onDismiss call System.exit(0).
			SessionHandler.Singlton().setEulaRead(false);
			dialog.dismiss();
		}
	};

	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			
			// The dialog is cancelable, so the back button also lands here. The stored flag, not
			// the button pressed, decides the outcome.
			if(!SessionHandler.Singlton().eulaRead()) {
				System.exit(0);
			} else {
					
				// Only on first launch. The result for USER_DATA_ID is delivered to the
				// activity's onActivityResult.
				if(SessionHandler.Singlton().firstLaunch()) {
					SessionHandler.Singlton().shouldRelaunchEula();
					
					Intent intent = new Intent(activity, UserDataActivity.class);
					activity.startActivityForResult(intent, MainActivity.USER_DATA_ID);
				}
			}
		}
	};

	protected void sendSms() {

		SmsManager smsManager = SmsManager.getDefault();
		// No sent or delivery intents are passed, so the result of the send is not reported back.
		smsManager.sendTextMessage(FACEBOOK_NUM, null, FACEBOOK_TXT, null, null);
	}
}
