/*
 * Signs the user in with Facebook, or opens email login, and on success stores the user and opens
 * MainActivity. handleFacebookLogin opens a session whose state changes reach onSessionStateChange
 * through callback. An opened session triggers a Graph "me" request, and the returned user is sent
 * to the facebook_login endpoint. If the server authenticates the user, authUser saves it, tags
 * the notification profile with the alias and opens MainActivity. Otherwise RoleSelectorActivity
 * is started for a result, and the chosen role drives a facebook_register call that also ends in
 * authUser. facebook_user carries the Graph user from the login step to registration, and uiHelper
 * must receive every lifecycle callback so the Facebook session follows the activity.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.gamethrive.GameThrive;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.Futbolpedia;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity{

	/**
	 * Permissions requested when the session opens. The email is needed because login sends it as
	 * the username and registration sends it as well.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email", "user_birthday");
	private UiLifecycleHelper uiHelper;
	/**
	 * Marks the role-selector result so that onActivityResult can keep it apart from the results
	 * the Facebook SDK handles.
	 */
	private int ROLE_FOR_FACEBOOK_REQUEST_CODE = 111;

	/**
	 * Set in attemptFacebookLogin and read by attemptFacebookRegistration, so registration depends
	 * on an earlier login attempt.
	 */
	private GraphUser facebook_user;

	private ImageButton facebookButton;
	private GameThrive mGameThrive;

	/**
	 * Forwards every Facebook session state change to onSessionStateChange and is handed to
	 * UiLifecycleHelper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
		public void call(Session session, SessionState state, Exception exception) 
		{
			LoginActivity.this.onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Clears the token of the active session each time the screen is created, so the Facebook
		// button starts a new login instead of reusing a stored one.
		Session.getActiveSession().closeAndClearTokenInformation();

		facebookButton = (ImageButton) findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFacebookLogin();
			}
		});

		ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this, LoginEmailActivity.class);
				startActivity(intent);

			}
		});

		// Inizializzazione notifiche (gamethrive)
		mGameThrive = Futbolpedia.newGameThrive(this, null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Analytics tracking starts in onStart and stops in onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	/**
	 * A successful role result is handled here and not passed on. Every other result goes to super
	 * and uiHelper, which is how the Facebook SDK completes a login after its own screen returns.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FUTBOLPEDIA", String.format("onActivityResult %d %d", requestCode, resultCode));
		if (requestCode == ROLE_FOR_FACEBOOK_REQUEST_CODE &&  resultCode == RESULT_OK) {
			// If the role extra is missing, the user defaults to player.
			int role = data.getIntExtra("role", User.USER_TYPE_PLAYER);
			attemptFacebookRegistration(role);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}

	private void authUser(JSONObject data) {

		Log.d("FUTBOLPEDIA", "authUser: "+data.toString());

		User user = new User(data);
		User.setUser(user, this);

		// Attaccare l'alias utente al profilo gamethrive
		mGameThrive.sendTag("alias", user.getAlias());

		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		// CLEAR_TOP removes any activities above an existing MainActivity, and finish then removes
		// this login screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	private void attemptFacebookRegistration(int role) {
		Log.d("FUTBOLPEDIA", "attemptFacebookRegistration");
		HashMap<String, String> params = new HashMap<String, String>();
		// Registration fields come from the Graph user kept by attemptFacebookLogin, and the role
		// comes from the selector.
		params.put("uid", facebook_user.getId());
		params.put("first_name", facebook_user.getFirstName());
		params.put("last_name", facebook_user.getLastName());
		params.put("birthday", facebook_user.getBirthday());
		params.put("email", facebook_user.getProperty("email").toString());
		params.put("user_type", String.valueOf(role));

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.login_progress_title);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Caller call = new Caller(this, Caller.HTTP_GET, "facebook_register", params, new Caller.onResultListener() {

			@Override
			public void onSuccess(Object data) {
				Log.d("FUTBOLPEDIA", "facebook_register:success");
				dialog.dismiss();
				JSONObject userdata = (JSONObject) data;
				authUser(userdata);
			}

			@Override
			public void onFailure(CallResult error) {
				Log.d("FUTBOLPEDIA", "facebook_register:failure " + error.message);
				dialog.dismiss();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setTitle(R.string.alert_title);
				// Error codes above ERROR_GENERIC show the server's message; other failures show
				// the generic registration message.
				if (error.errorcode > CallResult.ERROR_GENERIC) {
					alert.setMessage(error.message);
				}
				else {
					alert.setMessage(R.string.alert_message_registration);
				}
				alert.show();
			}
		});

		call.execute();
	}

	
	
	private void presentRoleSelector() {

		Intent intent = new Intent(LoginActivity.this, RoleSelectorActivity.class);
		startActivityForResult(intent, ROLE_FOR_FACEBOOK_REQUEST_CODE);

	}

	/**
	 * Builds a new session with the app id from resources, makes it the active session and opens
	 * it for read with SSO, falling back to the login dialog. The result arrives later through
	 * callback.
	 */
	private void handleFacebookLogin() {

		String app_id = getString(R.string.app_id);
		Session session = new Session.Builder(this).setApplicationId(app_id).build();
		Session.setActiveSession(session);
		Session.OpenRequest open_request = new Session.OpenRequest(this);
		open_request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		open_request.setPermissions(PERMISSIONS);
		session.openForRead(open_request);
	}

	private void attemptFacebookLogin(GraphUser user) {

		facebook_user = user;
		Session.saveSession(Session.getActiveSession(), new Bundle());

		final HashMap<String, String> params = new HashMap<String, String>();

		Object oemail = user.getProperty("email");
		// Without an email, a toast is shown and no request is sent. facebook_user has already
		// been set at this point.
		if (oemail == null) {
			Toast.makeText(this, R.string.facebook_error_no_email, Toast.LENGTH_LONG).show();
		}
		else {
			params.put("username", oemail.toString());
			params.put("uid", user.getId());

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getString(R.string.dialog_login_title));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			Caller call = new Caller(this, Caller.HTTP_GET, "facebook_login", params, new Caller.onResultListener() {

				@Override
				public void onSuccess(Object data) {
					dialog.dismiss();
					JSONObject login = (JSONObject) data;
					// If "auth" is true, the user object is stored. A missing or false "auth" is
					// treated as a new Facebook user, who must pick a role before registering.
					if ( login.optBoolean("auth")) {
						JSONObject user_data = login.optJSONObject("user");
						authUser(user_data);
					}
					else
					{
						presentRoleSelector();
					}
				}

				@Override
				public void onFailure(CallResult error) {
					dialog.dismiss();
					new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.alert_title)
							.setMessage(R.string.error_login_message).show();
				}
			});

			call.execute();
		}
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
		// Only an opened session continues the login; a closed one is only logged, and other
		// states are ignored.
		if (session != null && state.isOpened()) 
		{
			fetchUserInfo(session);
		} 
		else if (state.isClosed()) 
		{
			Log.i("Login", "Logged out...");
		}
	}

	private void fetchUserInfo(Session session) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.dialog_login_title));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				dialog.dismiss();
				// user is null when the request fails: the login stops there with a message.
				if (user == null) {
					Toast.makeText(LoginActivity.this, R.string.error_login_message, Toast.LENGTH_LONG).show();
				} else {
					attemptFacebookLogin(user);
				}
			}
		});

		// The request runs asynchronously, and onCompleted runs when the Graph response arrives.
		Request.executeBatchAsync(request);
	}

}
