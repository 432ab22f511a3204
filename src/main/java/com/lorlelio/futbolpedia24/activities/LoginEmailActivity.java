/*
 * Email login screen that checks the username and password fields, sends them to the "login"
 * endpoint and, when the response has auth true, stores the user, tags the notification profile
 * and opens MainActivity. It also opens password recovery and registration; registration first
 * asks RoleSelectorActivity for a role and passes it to RegisterActivity under USER_TYPE_KEY.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gamethrive.GameThrive;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.Futbolpedia;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.User;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginEmailActivity extends Activity 
{

	/**
	 * Request code that lets onActivityResult recognise the role-selector result.
	 */
	private static final int ROLE_SELECTOR_REQUEST_CODE = 101;

	private Button loginButton;
	private TextView usernameField;
	private TextView passwordField;
	private Button recoverButton;
	private Button registerButton;
	private GameThrive mGameThrive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_email);

		usernameField = (TextView) findViewById(R.id.loginUsername);
		passwordField = (TextView) findViewById(R.id.loginPassword);

		recoverButton = (Button) findViewById(R.id.buttonPasswordForget);
		recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presentRecover();
			}

		});

		loginButton = (Button) findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}

		});

		registerButton = (Button) findViewById(R.id.buttonRegister);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presentRoleSelector();
			}
		});

		// Inizializzazione notifiche (gamethrive)
		mGameThrive = Futbolpedia.newGameThrive(this, null);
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


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful role result opens registration, so cancelling the selector leaves the
		// user on this screen. A missing role defaults to player.
		if (requestCode == ROLE_SELECTOR_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				int role = data.getIntExtra("role", User.USER_TYPE_PLAYER);
				presentRegistration(role);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_email, menu);
		return true;
	}

	private void presentRecover() {
		Intent intent = new Intent(LoginEmailActivity.this, LoginRecoverActivity.class);
		startActivity(intent);
	}

	private void presentRoleSelector() {

		Intent intent = new Intent(LoginEmailActivity.this, RoleSelectorActivity.class);
		startActivityForResult(intent, ROLE_SELECTOR_REQUEST_CODE);

	}

	private void presentRegistration(int role) {

		Intent intent = new Intent(LoginEmailActivity.this, RegisterActivity.class);
		intent.putExtra(RegisterActivity.USER_TYPE_KEY, role);
		startActivity(intent);

	}

	private void authUser(JSONObject data) {

		User user = new User(data);
		User.setUser(user, this);

		// Attaccare l'alias utente al profilo gamethrive
		mGameThrive.sendTag("alias", user.getAlias());
		
		Intent intent = new Intent(LoginEmailActivity.this, MainActivity.class);
		// CLEAR_TOP removes any activities above an existing MainActivity, and finish then removes
		// this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	private void attemptLogin() {
		// Both values are trimmed, so a field holding only spaces counts as empty.
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();
		
		// Earlier errors are cleared first so that only the result of this attempt is shown.
		usernameField.setError(null);
		passwordField.setError(null);

		// Only the first missing field is flagged, and the username is checked first; with both
		// fields empty, only the username field shows an error.
		if (username.length() == 0) {
			usernameField.setError(getString(R.string.error_username_required));
		}
		else if (password.length() == 0) {
			passwordField.setError(getString(R.string.error_password_required));
		}
		else {
			HashMap<String, String> params = new HashMap<String, String>();
			// The username field is sent as the "email" parameter.
			params.put("email", username);
			params.put("password", password);
			
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getString(R.string.dialog_login_title));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			Caller call = new Caller(this, Caller.HTTP_GET, "login", params, new Caller.onResultListener() {

				@Override
				public void onSuccess(Object data) {
					dialog.dismiss();
					JSONObject login = (JSONObject) data;
					// A reply without auth true puts a login-failed error on the username field. A
					// failed request shows an alert instead.
					if (login.optBoolean("auth")) {
						JSONObject user_data = login.optJSONObject("user");
						authUser(user_data);
					}
					else {
						usernameField.setError(getString(R.string.error_login_failed));
					}
				}

				@Override
				public void onFailure(CallResult error) {
					dialog.dismiss();

					AlertDialog alert = new AlertDialog.Builder(LoginEmailActivity.this)
					.setTitle(R.string.alert_title)
					.setMessage(R.string.error_login_message)
					.create();

					alert.show();
				}

			});
			call.execute();
		}

	}

}
