/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper. From construction until onDestroy its
 * callback hears the state changes of whichever Session is active; onCreate leaves an active
 * session (a new one when none is set). No Facebook login screen is ever started.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {

	private static final List<Session.StatusCallback> LIVE_CALLBACKS = new ArrayList<Session.StatusCallback>();

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
		LIVE_CALLBACKS.add(callback);
	}

	static List<Session.StatusCallback> liveCallbacks() {
		return new ArrayList<Session.StatusCallback>(LIVE_CALLBACKS);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session.Builder(activity).build());
		}
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		LIVE_CALLBACKS.remove(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
}
