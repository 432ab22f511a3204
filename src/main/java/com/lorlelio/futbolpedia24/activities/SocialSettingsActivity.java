/*
 * Keeps one boolean preference, readable through isSocialSharingEnabled, and binds it to a
 * checkbox. Checking the box also asks an open Facebook session for publish_actions when the
 * session lacks it.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.facebook.Session;
import com.lorlelio.futbolpedia24.R;

import java.util.Arrays;
import java.util.List;

/**
 * Turns sharing of new statuses on Facebook on and off; turning it on asks the Facebook session
 * for the publish permissions.
 */
public class SocialSettingsActivity extends Activity {

	public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	private static final String PREFS_SOCIAL_SETTINGS = "SocialSettings";
	private static final String SOCIAL_SHARING_KEY = "social_sharing";

	public static boolean isSocialSharingEnabled(Context context) {
		// Defaults to false, so sharing stays off until the box has been checked once.
		return context.getSharedPreferences(PREFS_SOCIAL_SETTINGS, Context.MODE_PRIVATE).getBoolean(SOCIAL_SHARING_KEY, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_settings);

		CheckBox sharingCheck = (CheckBox) findViewById(R.id.sharingCheck);
		// The stored state is applied before the listener is attached, so restoring it neither
		// triggers a permission request nor rewrites the preference.
		sharingCheck.setChecked(isSocialSharingEnabled(this));
		sharingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				Session session = Session.getActiveSession();
				// With no session, a closed session, or the permissions already granted, no
				// request is made.
				if (checked && session != null && session.isOpened()
						&& !session.getPermissions().containsAll(PUBLISH_PERMISSIONS)) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(SocialSettingsActivity.this, PUBLISH_PERMISSIONS));
				}

				// The choice is saved at once, independent of how the permission request ends.
				getSharedPreferences(PREFS_SOCIAL_SETTINGS, Context.MODE_PRIVATE).edit()
						.putBoolean(SOCIAL_SHARING_KEY, checked).apply();
			}
		});
	}
}
