/*
 * Builds the dialog that collects an email address, password and check frequency, and adds the
 * account once its servers check out. The OK handler is attached in onShow, so a click no longer
 * closes the dialog by itself. That handler fills the static Account fields and calls
 * Account.setHost. It then either opens EmailSetupActivity or validates the incoming (IMAP or POP)
 * and SMTP servers on a worker thread. Success stores the account and dismisses the dialog;
 * failure retitles it and restores the inputs for another try. The constructor's dismiss callback
 * runs on every dismissal.
 */
package com.torravik.ly.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.torravik.ly.EmailSetupActivity;
import com.torravik.ly.R;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.Account;
import com.torravik.ly.email.EmailAccount;
import com.torravik.ly.toolkit.ContextHolder;
import com.torravik.ly.toolkit.Logger;

public class EmailDialog extends AlertDialog.Builder {

    Activity activity;
    /**
     * Set by show(). onShow and the worker thread rely on it, so the dialog must be opened through
     * this show().
     */
    AlertDialog dialog;
    /**
     * The view fields are assigned in buildView, which the constructor calls through setView.
     */
    EditText emailIdText;
    EditText passwordText;
    LinearLayout inputContainer;
    ProgressBar loading;
    Spinner checkFrequency;
    /**
     * May be null, in which case dismissal runs nothing extra.
     */
    Runnable onDismiss;

    /**
     * Dialog to input the email account details.
     */
    public EmailDialog(final Activity context, Runnable onDismiss) {
        super(context);
        activity = context;
        this.onDismiss = onDismiss;

        setTitle(R.string.alert_dialog_connection_title);
        setView(buildView());
        // Back presses and outside touches cannot close the dialog, so it closes only through a
        // button or a dismiss call in code.
        setCancelable(false);
        setNeutralButton(R.string.alert_email_dialog_manual, onNeutralClick);
        setNegativeButton(R.string.alert_email_dialog_cancel, onNegativeClick);
        // Registered without a listener so the button exists. onShow replaces its click handler,
        // which removes the automatic dismiss that AlertDialog buttons otherwise perform.
        setPositiveButton(R.string.alert_email_dialog_ok, null);
    }

    @Override
    public AlertDialog show() {
        dialog = create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (EmailDialog.this.onDismiss != null) {
                    EmailDialog.this.onDismiss.run();
                }
            }
        });
        dialog.setOnShowListener(onShow);
        dialog.show();

        return dialog;
    }

    /**
     * Email and password fields.
     */
    private View buildView() {
        View emailEntryView = LayoutInflater.from(activity).inflate(R.layout.dialog_add_email, null);

        emailIdText = (EditText) emailEntryView.findViewById(R.id.emailId_edit);
        passwordText = (EditText) emailEntryView.findViewById(R.id.password_edit);
        inputContainer = (LinearLayout) emailEntryView.findViewById(R.id.inputContainer);
        loading = (ProgressBar) emailEntryView.findViewById(R.id.loadingBar);
        checkFrequency = (Spinner) emailEntryView.findViewById(R.id.checkFrequency);
        // Position 1 maps to 5 minutes in indexToFrequency, the same as its default.
        checkFrequency.setSelection(1);

        return emailEntryView;
    }

    /**
     * Show loading icon and hide the input fields.
     */
    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
        inputContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Hide loading icon and show the input fields.
     */
    private void hideLoading() {
        loading.setVisibility(View.INVISIBLE);
        inputContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the spinner position to minutes between checks: 0 gives 1, 1 gives 5, 2 gives 10, 3
     * gives 15, 4 gives 30 and 5 gives 60. Any other position, such as -1 when nothing is
     * selected, falls back to 5.
     */
    private int indexToFrequency(int i) {
        switch (i) {
            case 0:
                return 1;
            case 1:
                return 5;
            case 2:
                return 10;
            case 3:
                return 15;
            case 4:
                return 30;
            case 5:
                return 60;
            default:
                return 5;
        }
    }

    /**
     * The manual button keeps AlertDialog's default behaviour, so the dialog is dismissed as the
     * setup screen opens and the dismiss callback still runs.
     */
    public DialogInterface.OnClickListener onNeutralClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String emailId = emailIdText.getText().toString();
            String password = passwordText.getText().toString();
            // Sends the raw spinner position, not minutes, as OK does for an unknown domain.
            int frequency = checkFrequency.getSelectedItemPosition();

            // EmailSetupActivity is given the values under these three keys, and the OK path uses
            // the same keys.
            Intent intent = new Intent(activity, EmailSetupActivity.class);
            intent.putExtra("email_id_key", emailId);
            intent.putExtra("password_key", password);
            intent.putExtra("check_frequency", frequency);
            activity.startActivity(intent);
        }
    };

    public DialogInterface.OnClickListener onNegativeClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private DialogInterface.OnShowListener onShow = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface d) {
            // getButton returns the button only after the dialog is shown, so the handler is
            // attached here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String emailId = emailIdText.getText().toString();
                    final String password = passwordText.getText().toString();
                    final int frequency = checkFrequency.getSelectedItemPosition();

                    // Only empty strings are rejected; a field of spaces passes.
                    if (emailId.equals("") || password.equals("")) {
                        Toast.makeText(ContextHolder.getContext(), R.string.user_pass_empty, Toast.LENGTH_SHORT).show();
                    } else {

                        // Account's fields are static, so they are cleared first and nothing from
                        // an earlier attempt remains.
                        Account.clear();
                        Account.emailId = emailId;
                        Account.password = password;
                        // Stored in minutes; for example, position 2 gives 10.
                        Account.emailCheckFrequncy = EmailDialog.this.indexToFrequency(frequency);

                        // An address already stored is refused with a toast, and the dialog
                        // stays open.
                        if (EmailAccHolder.Singleton().hasEmailAccountSet(Account.emailId)) {
                            Toast.makeText(ContextHolder.getContext(), R.string.email_already_set, Toast.LENGTH_SHORT).show();
                        } else {

                            // A true result sends the user to the manual setup screen; false
                            // continues with automatic validation.
                            boolean sync = Account.setHost(ContextHolder.getContext());

                            // validate the incoming and outgoing servers in the background
                            if (!sync) {
                                if (Account.note != null && !Account.note.equals("")) {
                                    Toast.makeText(ContextHolder.getContext(), Account.note, Toast.LENGTH_LONG).show();
                                    // Cleared after display so the same note is not shown again on
                                    // a later attempt.
                                    Account.note = "";
                                }

                                // Only the input fields are hidden while the worker runs; the
                                // buttons are not disabled.
                                EmailDialog.this.showLoading();

                                // Server checks block, so they run off the UI thread, and every
                                // dialog or view change from this thread is posted back with
                                // runOnUiThread.
                                new Thread() {
                                    public void run() {

                                        EmailAccount emailAccount = new EmailAccount();
                                        // The thread starts only after Account's static fields are
                                        // set above.
                                        emailAccount.savSettings();
                                        emailAccount.setEmailCheckFrequency(EmailDialog.this.indexToFrequency(frequency));

                                        final String isValid;
                                        // A store containing "imap" (case-sensitive) is checked as
                                        // IMAP, and any other store as POP.
                                        if (emailAccount.getStore().contains("imap")) {
                                            isValid = EmailAccHolder.Singleton()
                                                    .validateImapAccount(emailAccount);
                                        } else {
                                            isValid = EmailAccHolder.Singleton()
                                                    .validatePopAccount(emailAccount);
                                        }

                                        // The SMTP check runs even when the incoming check failed.
                                        boolean outgoingServerValid = EmailAccHolder.Singleton()
                                                .validateSMTPAccount(emailAccount);

                                        // Both checks must pass: the incoming result must be
                                        // exactly "connected" and SMTP must report true. Only then
                                        // is the account stored.
                                        if (isValid.equals("connected") && outgoingServerValid) {
                                            EmailAccHolder.Singleton().addEmailAccount(emailAccount);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else {

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog stays open with the failure title, so
                                                    // the user can correct the fields and press OK
                                                    // again.
                                                    dialog.setTitle(R.string.failed_to_login);
                                                    Toast.makeText(activity, R.string.failed_to_login, Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            Logger.d("EMAIL NOT VALID");
                                        }

                                        // Posted after the success or failure task, so it runs
                                        // after dismissal on success and restores the inputs on
                                        // failure.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                            }
                                        });
                                    }
                                }.start();

                            } else {

                                // open the manual setup screen
                                Intent intent = new Intent(activity, EmailSetupActivity.class);
                                intent.putExtra("email_id_key", emailId);
                                intent.putExtra("password_key", password);
                                intent.putExtra("check_frequency", frequency);
                                activity.startActivity(intent);
                                // Dismissed here because the replaced OK handler no longer closes
                                // the dialog by itself.
                                dialog.dismiss();
                            }
                        }
                    }
                }
            });
        }
    };
}
