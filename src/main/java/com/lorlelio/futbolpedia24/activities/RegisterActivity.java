/*
 * Collects a new account's name, email and password, checks them locally and, only when every
 * check passes, sends a "register" request through Caller. On success the returned JSON becomes
 * the stored current User, its alias is sent as a push tag, and the app jumps to MainActivity. On
 * failure a toast shows the server message. The user type defaults to player and can be overridden
 * by an int extra under USER_TYPE_KEY before any request is built.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.gamethrive.GameThrive;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.Futbolpedia;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.User;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
	/**
	 * Intent extra key read in onCreate; whoever starts this screen can put an int user type here.
	 */
	public static final String USER_TYPE_KEY = "user_type";
		
	private View registerButton;

	private TextView firstNameField;
	private TextView lastNameField;
	private TextView emailField;
	private TextView passwordField;
	private TextView confirmField;
	private CheckBox  registerPrivacy;

	/**
	 * Sent as the "type" argument; stays USER_TYPE_PLAYER unless the launching intent carries
	 * USER_TYPE_KEY.
	 */
	private int user_type = User.USER_TYPE_PLAYER;

	/**
	 * Created in onCreate and used only after a successful registration, to tag the device with
	 * the new user's alias.
	 */
	private GameThrive mGameThrive;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);





		firstNameField = (TextView)findViewById(R.id.registerFirstName);
		lastNameField = (TextView)findViewById(R.id.registerLastName);
		emailField  = (TextView)findViewById(R.id.registerEmail);
		passwordField = (TextView)findViewById(R.id.registerPassword);
		confirmField  = (TextView)findViewById(R.id.registerConfirmPassword);
		registerPrivacy = (CheckBox)findViewById(R.id.registerPrivacy);

		registerButton = findViewById(R.id.registerButton);

		registerButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				attemptRegister();				
			}
		});

		// The default is only replaced when the launching intent actually supplies the key.
		if (getIntent().hasExtra(USER_TYPE_KEY)) {
			user_type = getIntent().getIntExtra(USER_TYPE_KEY , User.USER_TYPE_PLAYER);
		}

		mGameThrive = Futbolpedia.newGameThrive(this , null);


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



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	/**
	 * Reads and trims every field, clears old error markers, then runs an else-if chain so only
	 * the first failing check is flagged. For example, an empty last name plus a bad email shows
	 * just the last-name error. With no error it shows a non-cancellable progress dialog and
	 * starts the asynchronous register call.
	 */
	private void attemptRegister() {
		String  first_name = firstNameField.getText().toString().trim();
		String  last_name = lastNameField.getText().toString().trim();
		String  email = emailField.getText().toString().trim();
		String  password = passwordField.getText().toString().trim();
		String  password_confirm = confirmField.getText().toString().trim();
		boolean validation_error = false;

		// Clearing first means a field fixed since the last attempt no longer shows a stale error.
		firstNameField.setError(null);
		lastNameField.setError(null);
		emailField.setError(null);
		passwordField.setError(null);
		confirmField.setError(null);
		registerPrivacy.setError(null);

		if (first_name.length() == 0) {
			firstNameField.setError( getString(R.string.error_missing_field) );  
			validation_error = true;
		} else if (last_name.length() == 0) {
			lastNameField.setError( getString(R.string.error_missing_field) );  
			validation_error = true;
		} else if (email.length() == 0) {
			emailField.setError( getString(R.string.error_missing_field) );  
			validation_error = true;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailField.setError( getString(R.string.error_email_invalid) );
			validation_error = true;
		} else if (password.length() < 6) {
			passwordField.setError( getString(R.string.error_password_length) );
			validation_error = true;
		} else if (!password.equals(password_confirm)) {
			confirmField.setError(getString(R.string.error_password_confirm));
			validation_error = true;
		} else if (!registerPrivacy.isChecked()) {
			registerPrivacy.setError( getString(R.string.error_privacy_required) );
			validation_error = true;
		}


		if (!validation_error) {

			// Non-cancellable so the form cannot be touched while the request runs; both callbacks
			// dismiss it.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.dialog_progress_title);
			dialog.setMessage(getResources().getString(R.string.dialog_registration_message));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			// These argument names are the keys the register call receives; type carries user_type
			// converted with String.valueOf.
			HashMap<String, String> arguments = new HashMap<String, String>();
			arguments.put("first_name" , first_name);
			arguments.put("last_name"  , last_name);
			arguments.put("email"      , email);
			arguments.put("password"   , password);
			arguments.put("type"       , String.valueOf(user_type));

			new Caller(this, Caller.HTTP_POST, "register",  arguments, new Caller.onResultListener() {

				@Override
				public void onSuccess(Object result) {
					// The result is cast to JSONObject, so the register call must answer with a
					// single object; it is stored as the current user before tagging and
					// navigation.
					User user = new User((JSONObject)result);
					User.setUser(user, RegisterActivity.this);

					mGameThrive.sendTag("alias", user.getAlias());

					dialog.dismiss();

					Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing MainActivity,
					// and finish() removes this form, so back does not return to it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();				
				}

				@Override
				public void onFailure(CallResult result) {
					dialog.dismiss();
					// The toast shows the fixed prefix followed by the CallResult message; the
					// form keeps its values for another try.
					Toast.makeText(getBaseContext(), "Errore: " + result.message, Toast.LENGTH_LONG).show();					
				}

			}).execute();
		}
	}



}
