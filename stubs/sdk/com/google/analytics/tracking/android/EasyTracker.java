/*
 * Stand-in for the Google Analytics (v3) EasyTracker. Nothing is tracked; the activity start and
 * stop calls only log a line.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker INSTANCE = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
