/*
 * Lets the user type a code and checks it when the button is tapped. The text is read on the UI
 * thread and passed to a new background thread, which calls Toolkit.testProKey. On success that
 * thread logs a purchase event, stores the key in the SessionHandler singleton and applies the pro
 * settings. It then posts a dialog back to the UI thread showing whether the code was accepted.
 * The screen view is logged on every resume.
 */
package com.torravik.ly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.analytics.Category;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.toolkit.Toolkit;

public class ValidateProActivity extends Activity {

    /**
     * Assigned in setUpUI during onCreate, so it is null until then.
     */
    private EditText keyEditText ;
    private Button doneButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpUI();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the foreground, not just the first launch, so one visit can log
        // several screen hits.
        Analytics.getInstance().writeScreen("ValidatePro");
    }

    private void setUpUI(){
        setContentView(R.layout.activity_pro_code);

        keyEditText = (EditText) findViewById(R.id.keyEditText);

        doneButton = (Button) findViewById(R.id.checkKey);
        doneButton.setOnClickListener(new CheckCode());


    }



    private class CheckCode implements View.OnClickListener{

        @Override
        public void onClick(View view) {

            // The text is copied here on the UI thread, so the background thread never touches the
            // view.
            final String key = keyEditText.getText().toString();
            // Each tap starts its own thread, so repeated taps run several checks and show several
            // dialogs.
            new Thread(){
                @Override
                public void run(){
                    // Declared final so the nested Runnable and dialog listener can capture it.
                    final boolean isPro = Toolkit.testProKey(key);
                    if(isPro) {
                        Analytics.getInstance().writeEvent(Category.PURCHASE, "pro_code");
                        SessionHandler.Singlton().setProKey(key);
                        Toolkit.setProSettings();
                    }
                    // The dialog has to be built and shown on the UI thread, so the result is
                    // posted back here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder bldr = new AlertDialog.Builder(ValidateProActivity.this);
                            bldr.setTitle(R.string.purchase_code);
                            if(isPro){
                                bldr.setMessage(R.string.valid_purchase_code);
                            }else{
                                bldr.setMessage(R.string.invalid_purchase_code);
                            }

                            bldr.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A rejected code leaves the screen open so the user can edit
                                    // the text and try again.
                                    if(isPro){
                                        finish();
                                    }
                                }
                            });
                            bldr.show();
                        }
                    });

                }
            }.start();

        }
    }
}
