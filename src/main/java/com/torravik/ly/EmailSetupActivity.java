/*
 * Builds an EmailAccount from a manual setup form and adds it through EmailAccHolder. onCreate
 * fills in the address and password from the starting intent and maps the chosen check frequency
 * to minutes. save checks the form and copies every field into a new account, then runs the
 * incoming check (IMAP or POP3 by store) and the SMTP check on a worker thread. Only when the
 * incoming check returns "connected" and SMTP passes is the account added and the screen closed;
 * otherwise a toast reports the failure and save is enabled again.
 */
package com.torravik.ly;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.EmailAccount;

/**
 * Manual email setup: the user enters the servers, ports and security; save checks the incoming
 * and outgoing servers in the background and stores the account only when both pass.
 */
public class EmailSetupActivity extends Activity {
	/**
	 * Minutes between checks for each position of EmailDialog's frequency spinner.
	 */
	private static final int[] FREQUENCY_MINUTES = {1, 5, 10, 15, 30, 60};

	private EditText emailIdText;
	private EditText passwordText;
	private EditText hostText;
	private EditText portText;
	private Spinner security;
	private Spinner securitySmtp;
	private RadioGroup storeGroup;
	private EditText smtpHostText;
	private EditText smtpPortText;
	private Button saveButton;
	private ProgressBar loading;
	/**
	 * Minutes between mail checks, set once in onCreate and copied into every account this screen
	 * builds.
	 */
	private int frequency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_setup);

		emailIdText = (EditText) findViewById(R.id.setupEmailId);
		passwordText = (EditText) findViewById(R.id.setupPassword);
		hostText = (EditText) findViewById(R.id.setupHost);
		portText = (EditText) findViewById(R.id.setupPort);
		security = (Spinner) findViewById(R.id.setupSecurity);
		storeGroup = (RadioGroup) findViewById(R.id.setupStore);
		smtpHostText = (EditText) findViewById(R.id.setupSmtpHost);
		smtpPortText = (EditText) findViewById(R.id.setupSmtpPort);
		securitySmtp = (Spinner) findViewById(R.id.setupSecuritySmtp);
		saveButton = (Button) findViewById(R.id.setupSave);
		loading = (ProgressBar) findViewById(R.id.setupLoading);

		emailIdText.setText(getIntent().getStringExtra("email_id_key"));
		passwordText.setText(getIntent().getStringExtra("password_key"));
		// The extra is a spinner position, not minutes; with no extra, position 1 is used, which
		// gives 5 minutes.
		frequency = FREQUENCY_MINUTES[getIntent().getIntExtra("check_frequency", 1)];

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.getInstance().writeScreen("EmailSetup");
	}

	private void save() {
		String emailId = emailIdText.getText().toString();
		String password = passwordText.getText().toString();
		String host = hostText.getText().toString();
		// Ports and the SMTP host may stay empty; only address, password and incoming host are
		// required before any network work.
		if (emailId.equals("") || password.equals("") || host.equals("")) {
			Toast.makeText(this, R.string.user_pass_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (EmailAccHolder.Singleton().hasEmailAccountSet(emailId)) {
			Toast.makeText(this, R.string.email_already_set, Toast.LENGTH_SHORT).show();
			return;
		}

		// Any checked button other than IMAP, or none checked, gives pop3.
		String store = storeGroup.getCheckedRadioButtonId() == R.id.setupImap ? "imap" : "pop3";
		String securityType = security.getSelectedItem().toString();
		final EmailAccount account = new EmailAccount();
		account.setEmailId(emailId);
		account.setPassword(password);
		account.setHost(host);
		account.setPort(parsePort(portText));
		account.setStore(store);
		account.setSecurityType(securityType);
		account.setSecurityTypeSmtp(securitySmtp.getSelectedItem().toString());
		// The comparison is case sensitive, so only exactly "ssl" sets the SSL socket factory; any
		// other choice leaves it empty.
		if (securityType.equals("ssl")) {
			account.setSocketFactory("javax.net.ssl.SSLSocketFactory");
		}
		// These hold JavaMail property names built from the store, for example
		// "mail.imap.socketFactory.class" for an IMAP account, not the property values.
		account.setSocketFactoryClass("mail." + store + ".socketFactory.class");
		account.setSocketFactoryFallback("mail." + store + ".socketFactory.fallback");
		account.setSocketFactoryPort("mail." + store + ".socketFactory.port");
		account.setSmtpHost(smtpHostText.getText().toString());
		account.setSmtpPort(parsePort(smtpPortText));
		account.setEmailCheckFrequency(frequency);

		// Disabling save here keeps a second tap from starting another check thread while this one
		// runs.
		showLoading(true);
		new Thread() {
			@Override
			public void run() {
				EmailAccHolder holder = EmailAccHolder.Singleton();
				String isValid = account.getStore().contains("imap")
						? holder.validateImapAccount(account) : holder.validatePopAccount(account);
				// Both checks run and both must pass.
				boolean outgoingServerValid = holder.validateSMTPAccount(account);
				// Any other incoming result, such as an error message, counts as a failure.
				final boolean valid = "connected".equals(isValid) && outgoingServerValid;
				if (valid) {
					// The account is added on the worker thread before the UI is told, so finish
					// only runs once it is stored.
					holder.addEmailAccount(account);
				}
				// Views may only be touched on the UI thread, so hiding the progress bar and
				// reporting the outcome go through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoading(false);
						if (valid) {
							finish();
						} else {
							Toast.makeText(EmailSetupActivity.this, R.string.failed_to_login, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Shows the progress bar and blocks saving while a check runs.
	 */
	private void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
		saveButton.setEnabled(!show);
	}

	/**
	 * An empty or unreadable port gives -1, which lets JavaMail use the protocol's default port.
	 */
	private static int parsePort(EditText text) {
		try {
			// trim lets " 993 " parse to 993; text such as "abc" throws and falls to -1.
			return Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
