/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper. From construction until onDestroy the
 * helper is "live": its callback hears every state change of whichever Session is active at the
 * time. onCreate makes sure there is an active session (a new CREATED one when none is set);
 * onSaveInstanceState saves the active session into the bundle; the other lifecycle calls do
 * nothing here, since no Facebook login screen is ever started.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {

	private static final List<UiLifecycleHelper> LIVE_HELPERS = new ArrayList<UiLifecycleHelper>();

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
		synchronized (LIVE_HELPERS) {
			LIVE_HELPERS.add(this);
		}
	}

	/** Callbacks of the live helpers, in creation order (read by Session when it notifies). */
	static List<Session.StatusCallback> liveCallbacks() {
		List<Session.StatusCallback> result = new ArrayList<Session.StatusCallback>();
		synchronized (LIVE_HELPERS) {
			for (UiLifecycleHelper helper : LIVE_HELPERS) {
				if (helper.callback != null) {
					result.add(helper.callback);
				}
			}
		}
		return result;
	}

	/** Leaves an active session: creates and sets a new CREATED one when none is set. */
	public void onCreate(Bundle savedInstanceState) {
		synchronized (UiLifecycleHelper.class) {
			if (Session.getActiveSession() == null) {
				Session.setActiveSession(new Session.Builder(activity).build());
			}
		}
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	/** The helper stops hearing the active session. */
	public void onDestroy() {
		synchronized (LIVE_HELPERS) {
			LIVE_HELPERS.remove(this);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
}
