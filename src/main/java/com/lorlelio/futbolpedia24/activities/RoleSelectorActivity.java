/*
 * Returns the user's pick between player and agent to the activity that started it for a result,
 * then closes.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;

/**
 * Asks whether the new account is a player or an agent and returns the choice under "role".
 */
public class RoleSelectorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_role_selector);

		findViewById(R.id.playerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRole(User.USER_TYPE_PLAYER);
			}
		});

		findViewById(R.id.agentButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRole(User.USER_TYPE_AGENT);
			}
		});
	}

	private void handleRole(int role) {
		// The caller reads the int "role" extra, which is User.USER_TYPE_PLAYER or
		// USER_TYPE_AGENT. Leaving with Back instead gives RESULT_CANCELED and no data.
		Intent data = new Intent();
		data.putExtra("role", role);
		// setResult has to come before finish for the result to reach the caller.
		setResult(RESULT_OK, data);
		finish();
	}
}
