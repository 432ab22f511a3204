package com.lorlelio.futbolpedia24.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lorlelio.futbolpedia24.AppTest;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {

	@Test
	public void emailLoginStoresUserAndOpensMain() {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.loginButton).performClick();
		LoginEmailActivity activity = start(LoginEmailActivity.class, nextStarted(login, LoginEmailActivity.class));

		((TextView) activity.findViewById(R.id.loginUsername)).setText("mario.rossi@example.com");
		((TextView) activity.findViewById(R.id.loginPassword)).setText("calcio123");
		activity.findViewById(R.id.buttonLogin).performClick();

		idleUntil(() -> activity.isFinishing());
		nextStarted(activity, MainActivity.class);
		assertEquals(PLAYER_ID, User.getUser(RuntimeEnvironment.getApplication()).getId());
	}
}
