/*
 * Password recovery screen that checks the email format on the device, then sends the address to
 * the "recover" endpoint. On success it shows a toast and closes the screen; on failure it shows a
 * toast and stays open so the user can try again.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;

import java.util.HashMap;

public class LoginRecoverActivity extends Activity {

    private Button recoverButton;
    private EditText recoverEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_recover);

        recoverEmail = (EditText) findViewById(R.id.recoverEmail);
        recoverButton = (Button) findViewById(R.id.recoverButton);
        recoverButton.setOnClickListener(new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                attemptRecover();
            }
        });
            
    }
    
    @Override
	protected void onStart() {
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
    
    
    private void attemptRecover() {
        String email = recoverEmail.getText().toString().trim();

        recoverEmail.setError(null);

        // The trimmed text must match Patterns.EMAIL_ADDRESS, so surrounding spaces are accepted.
        // An invalid address gets an error and no request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            recoverEmail.setError(getString(R.string.error_email_invalid));
        }
        else
        {
            // The dialog cannot be cancelled by the user, so only the success or failure callback
            // closes it.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(R.string.dialog_progress_title);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", email);

            Caller call = new Caller(this, Caller.HTTP_GET, "recover", params, new Caller.onResultListener() {

                @Override
                public void onSuccess(Object data) {
                    dialog.dismiss();
                    Toast.makeText(LoginRecoverActivity.this, R.string.alert_recover_success, Toast.LENGTH_LONG).show();
                    // After a successful request, closing the screen returns the user to the
                    // screen that opened it.
                    finish();
                }

                @Override
                public void onFailure(CallResult error) {
                    dialog.dismiss();
                    // On failure the screen stays open with the email still filled in, so the user
                    // can retry.
                    Toast.makeText(LoginRecoverActivity.this, R.string.error_request_failure, Toast.LENGTH_LONG).show();
                }
            });
            call.execute();
        }
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_recover, menu);
        return true;
    }

}
