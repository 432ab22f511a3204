/*
 * Stand-in for the GameThrive push notification client. No push service is contacted and no
 * notification ever arrives, so the opened-notification handler is never called. Tags are kept
 * where a run can read them: the app context's SharedPreferences named "GameThrive" (key = tag
 * name, value = tag value); deleteTag removes the key.
 */
package com.gamethrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class GameThrive {

	private static final String TAG = "GameThrive";
	private static final String PREFERENCES_NAME = "GameThrive";

	private final SharedPreferences tags;

	public GameThrive(Activity context, String appId, NotificationOpenedHandler handler) {
		tags = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Log.i(TAG, "stand-in GameThrive started for app " + appId);
	}

	public void sendTag(String key, String value) {
		Log.i(TAG, "sendTag " + key + "=" + value);
		tags.edit().putString(key, value).commit();
	}

	public void deleteTag(String key) {
		Log.i(TAG, "deleteTag " + key);
		tags.edit().remove(key).commit();
	}

	public interface NotificationOpenedHandler {
		void notificationOpened(String message, JSONObject additionalData, boolean isActive);
	}
}
