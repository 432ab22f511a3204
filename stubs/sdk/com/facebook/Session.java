/*
 * Stand-in for the Facebook SDK 3 Session. No Facebook service is contacted: opening a session
 * opens it at once with the asked permissions and a generated token ("fb-" + UUID), and publish
 * permissions are granted at once. Every state change is reported synchronously to the
 * session's callbacks: those added with addCallback, the callback of the OpenRequest it was
 * opened with and, while this session is the active one, the callback of every live
 * UiLifecycleHelper (each callback once, even if registered in several of these ways).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

	/** Bundle keys written by saveSession. */
	static final String SAVED_TOKEN_KEY = "com.facebook.Session.token";
	static final String SAVED_PERMISSIONS_KEY = "com.facebook.Session.permissions";
	static final String SAVED_STATE_KEY = "com.facebook.Session.state";

	private static final Object LOCK = new Object();
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken = "";
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private StatusCallback openRequestCallback;

	Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/** The session last set with setActiveSession (or created by UiLifecycleHelper), or null. */
	public static Session getActiveSession() {
		synchronized (LOCK) {
			return activeSession;
		}
	}

	/**
	 * Makes the session the active one; from then on its state changes also reach the callbacks
	 * of the live UiLifecycleHelpers (and those of the previous active session no longer do).
	 */
	public static void setActiveSession(Session session) {
		synchronized (LOCK) {
			activeSession = session;
		}
	}

	/** Writes the session's token, permissions and state into the bundle; nothing for nulls. */
	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		synchronized (session) {
			bundle.putString(SAVED_TOKEN_KEY, session.accessToken);
			bundle.putStringArrayList(SAVED_PERMISSIONS_KEY, new ArrayList<String>(session.permissions));
			bundle.putString(SAVED_STATE_KEY, session.state.name());
		}
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	/** The token of an opened session; "" when the session is not open (never null). */
	public synchronized String getAccessToken() {
		return accessToken;
	}

	/** A read-only copy of the granted permissions (empty when not open). */
	public synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/** State CLOSED, token "", permissions cleared; the callbacks are told. */
	public void closeAndClearTokenInformation() {
		synchronized (this) {
			state = SessionState.CLOSED;
			accessToken = "";
			permissions.clear();
		}
		notifyCallbacks(SessionState.CLOSED);
	}

	/**
	 * Opens at once: state OPENED, the request's permissions granted, a new token; the callbacks
	 * (including the request's) are told. Only a session still in CREATED can be opened.
	 */
	public void openForRead(OpenRequest openRequest) {
		synchronized (this) {
			if (state != SessionState.CREATED) {
				throw new IllegalStateException("Session: openForRead on a session in state " + state);
			}
			if (openRequest != null) {
				openRequestCallback = openRequest.callback;
				addAllNew(permissions, openRequest.permissions);
			}
			accessToken = "fb-" + UUID.randomUUID().toString();
			state = SessionState.OPENED;
		}
		notifyCallbacks(SessionState.OPENED);
	}

	/**
	 * Grants the asked permissions at once: state OPENED_TOKEN_UPDATED (same token); the callbacks
	 * are told. The session must be opened.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		synchronized (this) {
			if (!state.isOpened()) {
				throw new IllegalStateException("Session: requestNewPublishPermissions on a session in state " + state);
			}
			if (newPermissionsRequest != null) {
				addAllNew(permissions, newPermissionsRequest.permissions);
			}
			state = SessionState.OPENED_TOKEN_UPDATED;
		}
		notifyCallbacks(SessionState.OPENED_TOKEN_UPDATED);
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private static void addAllNew(List<String> target, List<String> added) {
		if (added == null) {
			return;
		}
		for (String permission : added) {
			if (permission != null && !target.contains(permission)) {
				target.add(permission);
			}
		}
	}

	/** Calls each callback once, outside any lock, on the calling thread. */
	private void notifyCallbacks(SessionState newState) {
		List<StatusCallback> targets = new ArrayList<StatusCallback>();
		synchronized (this) {
			addCallbackOnce(targets, callbacks);
			if (openRequestCallback != null) {
				addCallbackOnce(targets, Collections.singletonList(openRequestCallback));
			}
		}
		if (getActiveSession() == this) {
			addCallbackOnce(targets, UiLifecycleHelper.liveCallbacks());
		}
		for (StatusCallback callback : targets) {
			callback.call(this, newState, null);
		}
	}

	private static void addCallbackOnce(List<StatusCallback> target, List<StatusCallback> added) {
		for (StatusCallback callback : added) {
			if (callback != null && !target.contains(callback)) {
				target.add(callback);
			}
		}
	}

	@Override
	public synchronized String toString() {
		return "Session{app=" + applicationId + ", state=" + state + ", permissions=" + permissions + "}";
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		/** A new session in state CREATED; it is not made active. */
		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** Kept only for show: the stand-in always opens at once. */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions == null
					? Collections.<String>emptyList() : new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions == null
					? Collections.<String>emptyList() : new ArrayList<String>(permissions);
		}
	}
}
