/*
 * Robolectric tests for the sign-in flows: email login, password recovery, registration after
 * choosing a role, Facebook login, and logout. Each flow is chained from screen to screen by
 * taking the intent the current activity started next and starting that activity. Results from the
 * role selector are delivered back by hand through chooseRole. The Facebook profile is read from
 * facebook.* system properties that facebookAccount sets and the @After method clears. storedUser
 * reads the user the app saved, where null means nobody is signed in.
 */
package com.lorlelio.futbolpedia24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.AppTest;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

	/**
	 * Names of the profile fields that facebookAccount sets as facebook.* system properties.
	 */
	private static final String[] FACEBOOK = {"id", "first_name", "last_name", "birthday", "email"};
	private LoginActivity login() {
		return start(LoginActivity.class);
	}

	@After
	public void closeLoginsAndFacebook() {
		// System properties live for the whole JVM, so every key is cleared after each test;
		// otherwise one test's account would leak into the next test's Facebook login.
		for (String key : FACEBOOK) System.clearProperty("facebook." + key);
	}

	private static TextView field(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static User storedUser() {
		return User.getUser(RuntimeEnvironment.getApplication());
	}

	private LoginEmailActivity loginEmail() {
		// The login button leads to the email login screen, which is returned already started.
		LoginActivity login = login();
		login.findViewById(R.id.loginButton).performClick();
		return start(LoginEmailActivity.class, nextStarted(login, LoginEmailActivity.class));
	}

	/** Picks a role on the selector that the activity started for a result, and hands it back. */
	private static void chooseRole(Activity activity, int button) {
		// The request intent is kept because receiveResult must match it to the request the
		// activity made.
		Intent request = nextStarted(activity, RoleSelectorActivity.class);
		RoleSelectorActivity selector = start(RoleSelectorActivity.class, request);
		selector.findViewById(button).performClick();
		assertTrue(selector.isFinishing());
		// Hands the selector's result code and intent to the activity's onActivityResult, as the
		// system would after the selector finishes.
		shadowOf(activity).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	@Test
	public void emailLoginStoresUserAndOpensMain() {
		LoginEmailActivity activity = loginEmail();

		type(activity, R.id.loginUsername, "mario.rossi@example.com");
		type(activity, R.id.loginPassword, "calcio123");
		activity.findViewById(R.id.buttonLogin).performClick();

		// Login completes asynchronously; the activity finishes only after the backend accepts the
		// pair.
		idleUntil(() -> activity.isFinishing());
		nextStarted(activity, MainActivity.class);
		assertEquals(PLAYER_ID, storedUser().getId());
	}

	@Test
	public void emailLoginFlagsEmptyEmailWrongPairAndDownBackend() {
		LoginEmailActivity activity = loginEmail();
		TextView username = field(activity, R.id.loginUsername);

		// The username is left blank, so validation sets the error locally; the null latest dialog
		// proves no progress dialog, and so no call, was started.
		type(activity, R.id.loginPassword, "calcio123");
		activity.findViewById(R.id.buttonLogin).performClick();
		assertEquals(text(R.string.error_username_required), String.valueOf(username.getError()));
		assertNull("no call", ShadowDialog.getLatestDialog());

		type(activity, R.id.loginUsername, "mario.rossi@example.com");
		// A wrong password is reported on the username field, not on the password field.
		type(activity, R.id.loginPassword, "sbagliata");
		activity.findViewById(R.id.buttonLogin).performClick();
		idleUntil(() -> username.getError() != null);
		assertEquals(text(R.string.error_login_failed), username.getError().toString());

		backend.stop();
		activity.findViewById(R.id.buttonLogin).performClick();
		// ProgressDialog is itself an AlertDialog, so it counts as the latest alert until the
		// error alert replaces it.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(text(R.string.error_login_message), message.getText().toString());
		// A failed call stores no user and keeps the screen open.
		assertNull(storedUser());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void recoverKnownEmailToastsAndCloses() {
		LoginEmailActivity email = loginEmail();
		email.findViewById(R.id.buttonPasswordForget).performClick();
		LoginRecoverActivity activity = start(LoginRecoverActivity.class, nextStarted(email, LoginRecoverActivity.class));

		type(activity, R.id.recoverEmail, "mario.rossi@example.com");
		activity.findViewById(R.id.recoverButton).performClick();

		idleUntil(() -> activity.isFinishing());
		assertEquals(text(R.string.alert_recover_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recoverFlagsMalformedAndUnknownEmail() {
		LoginRecoverActivity activity = start(LoginRecoverActivity.class);
		TextView email = field(activity, R.id.recoverEmail);

		// An address with nothing after "@" is rejected locally before any call.
		type(activity, R.id.recoverEmail, "mario.rossi@");
		activity.findViewById(R.id.recoverButton).performClick();
		assertEquals(text(R.string.error_email_invalid), String.valueOf(email.getError()));
		assertNull("no call", ShadowDialog.getLatestDialog());

		// An address the backend does not know ends in a failure toast, and the screen stays open.
		type(activity, R.id.recoverEmail, "nessuno@example.com");
		activity.findViewById(R.id.recoverButton).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text(R.string.error_request_failure), ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
	}

	/**
	 * Fills every field with valid values; tests then override a single field to make it fail.
	 */
	private static void fillRegistration(Activity activity, String email) {
		type(activity, R.id.registerFirstName, "Luca");
		type(activity, R.id.registerLastName, "Verdi");
		type(activity, R.id.registerEmail, email);
		type(activity, R.id.registerPassword, "segreta1");
		type(activity, R.id.registerConfirmPassword, "segreta1");
		((CheckBox) activity.findViewById(R.id.registerPrivacy)).setChecked(true);
	}

	@Test
	public void registerWithChosenRoleStoresUserAndOpensMain() {
		LoginEmailActivity email = loginEmail();
		email.findViewById(R.id.buttonRegister).performClick();
		// The register button first asks for a role; RegisterActivity is started only once the
		// selector's result comes back.
		chooseRole(email, R.id.agentButton);
		RegisterActivity activity = start(RegisterActivity.class, nextStarted(email, RegisterActivity.class));

		// The spaces around the email and after the password are dropped, as the stored email and
		// the backend's password show.
		fillRegistration(activity, " luca.verdi@example.com ");
		type(activity, R.id.registerPassword, "segreta1 ");
		activity.findViewById(R.id.registerButton).performClick();

		idleUntil(() -> activity.isFinishing());
		nextStarted(activity, MainActivity.class);
		User user = storedUser();
		assertEquals("luca.verdi@example.com", user.getEmail());
		assertEquals(User.USER_TYPE_AGENT, user.getType());
		// The chosen role reaches the backend record as well as the locally stored user.
		assertEquals(User.USER_TYPE_AGENT, backend.user(user.getId()).optInt("type"));
		assertEquals("segreta1", backend.user(user.getId()).optString("password"));
	}

	@Test
	public void registerFlagsFirstFailingFieldAndUsedEmail() {
		RegisterActivity activity = start(RegisterActivity.class);
		// Both the last name (a single space counts as missing) and the email are bad, yet only
		// the last name gets an error, so validation stops at the first failing field.
		fillRegistration(activity, "luca.verdi@");
		type(activity, R.id.registerLastName, " ");
		activity.findViewById(R.id.registerButton).performClick();
		assertEquals(text(R.string.error_missing_field), String.valueOf(field(activity, R.id.registerLastName).getError()));
		assertNull(field(activity, R.id.registerEmail).getError());

		type(activity, R.id.registerLastName, "Verdi");
		// Once the last name is fixed, its error is cleared and the email error shows, still
		// without any call.
		activity.findViewById(R.id.registerButton).performClick();
		assertNull(field(activity, R.id.registerLastName).getError());
		assertEquals(text(R.string.error_email_invalid), String.valueOf(field(activity, R.id.registerEmail).getError()));
		assertNull("no call", ShadowDialog.getLatestDialog());

		// This address already belongs to an account in the backend, so registration fails with a
		// toast and stores no user.
		type(activity, R.id.registerEmail, "giulia.bianchi@example.com");
		activity.findViewById(R.id.registerButton).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Errore: Email già registrata", ShadowToast.getTextOfLatestToast());
		assertNull(storedUser());
	}

	private static void facebookAccount(String id, String email) {
		System.setProperty("facebook.id", id);
		System.setProperty("facebook.first_name", "Paolo");
		System.setProperty("facebook.last_name", "Neri");
		// Birthday in month/day/year form; it reaches the backend as 1990-05-21.
		System.setProperty("facebook.birthday", "05/21/1990");
		// A null email leaves the property unset, which produces the account-without-email case.
		if (email != null) System.setProperty("facebook.email", email);
	}

	@Test
	public void facebookKnownAccountOpensMain() {
		// Uses the player's own uid from the backend, so the Facebook id matches an existing
		// account.
		facebookAccount(backend.user(PLAYER_ID).optString("uid"), "mario.rossi@example.com");
		LoginActivity activity = login();
		activity.findViewById(R.id.facebookButton).performClick();

		idleUntil(() -> activity.isFinishing());
		nextStarted(activity, MainActivity.class);
		assertEquals(PLAYER_ID, storedUser().getId());
	}

	@Test
	public void facebookNewAccountRegistersWithChosenRole() {
		// An id unknown to the backend makes the app ask for a role and then register a new
		// account.
		facebookAccount("2000001", "paolo.neri@example.com");
		LoginActivity activity = login();
		activity.findViewById(R.id.facebookButton).performClick();

		// The role selector starts only after the profile has been read, so the test waits for it.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		chooseRole(activity, R.id.agentButton);
		idleUntil(() -> activity.isFinishing());
		nextStarted(activity, MainActivity.class);
		User user = storedUser();
		assertEquals("paolo.neri@example.com", user.getEmail());
		assertEquals(User.USER_TYPE_AGENT, user.getType());
		assertEquals("2000001", backend.user(user.getId()).optString("uid"));
		assertEquals("1990-05-21", backend.user(user.getId()).optString("birthday"));
	}

	@Test
	public void facebookProfileFailureOrAccountWithoutEmailToastsWithoutCall() {
		// No facebook properties are set yet, so reading the profile fails and the login error
		// toast appears.
		LoginActivity activity = login();
		activity.findViewById(R.id.facebookButton).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text(R.string.error_login_message), ShadowToast.getTextOfLatestToast());

		// Both shadows are reset so that the checks below count only what the second tap produced.
		ShadowToast.reset();
		ShadowDialog.reset();
		facebookAccount("2000002", null);
		activity.findViewById(R.id.facebookButton).performClick();

		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text(R.string.facebook_error_no_email), ShadowToast.getTextOfLatestToast());
		// Exactly one dialog was shown for the second tap, and no activity was started.
		assertEquals("only the profile dialog, no login call", 1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoutClearsUserAndOpensLogin() {
		signIn(PLAYER_ID);
		MainActivity activity = start(MainActivity.class);
		// Logout clears the stored user, opens the login screen and finishes the main screen.
		activity.findViewById(R.id.logoutButton).performClick();

		nextStarted(activity, LoginActivity.class);
		assertNull(storedUser());
		assertTrue(activity.isFinishing());
	}
}
