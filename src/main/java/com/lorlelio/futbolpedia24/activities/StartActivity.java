/*
 * A splash screen that starts crash reporting, waits 1500 ms, then routes to LoginActivity when no
 * stored User exists or to MainActivity otherwise, finishing itself either way. It also keeps the
 * push tag "alias" in step with the stored user: the tag is deleted when there is no user and set
 * to the user's alias when there is one.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.gamethrive.GameThrive;
import com.lorlelio.futbolpedia24.Futbolpedia;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;

public class StartActivity extends Activity {
	private Handler mHandler = new Handler();
	private GameThrive gameThrive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  

		setContentView(R.layout.activity_start);
		Crashlytics.start(this);
		
		if (gameThrive == null)
			gameThrive = Futbolpedia.newGameThrive(this, null); 
		

		// The delay is in milliseconds, so routing happens 1.5 seconds after onCreate.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				User user = User.getUser(StartActivity.this);

				if (user == null) {
					Intent intent = new Intent(StartActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					
					gameThrive.deleteTag("alias");
				} else {
					Intent intent = new Intent(StartActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					
					gameThrive.sendTag("alias", user.getAlias());
				}

			}	
		}, 1500);

	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving during the splash drops the pending routing.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	

}
