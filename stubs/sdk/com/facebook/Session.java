/*
 * Stand-in for the Facebook SDK 3 Session (a sign-in service that can't be had here). No Facebook
 * service is contacted: opening a session opens it at once with the asked permissions and a
 * generated token, and publish permissions are granted at once. Each state change is reported to
 * the callbacks of the live UiLifecycleHelpers while this session is the active one.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken = "";
	private final List<String> permissions = new ArrayList<String>();

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString("com.facebook.Session.token", session.accessToken);
		bundle.putStringArrayList("com.facebook.Session.permissions", new ArrayList<String>(session.permissions));
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/** "" when the session is not open. */
	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void closeAndClearTokenInformation() {
		accessToken = "";
		permissions.clear();
		changeState(SessionState.CLOSED);
	}

	public void openForRead(OpenRequest openRequest) {
		permissions.addAll(openRequest.permissions);
		accessToken = "fb-" + UUID.randomUUID();
		changeState(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		permissions.addAll(newPermissionsRequest.permissions);
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	private void changeState(SessionState newState) {
		state = newState;
		if (activeSession == this) {
			for (StatusCallback callback : UiLifecycleHelper.liveCallbacks()) {
				callback.call(this, newState, null);
			}
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
