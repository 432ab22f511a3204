/*
 * Stand-in for the Facebook SDK 3 Request (only the "me" request). No network call is made: the
 * signed-in account is read from this machine's Java system properties facebook.id,
 * facebook.first_name, facebook.last_name, facebook.birthday and facebook.email (email may be
 * absent), and delivered later on the main looper. With no open session or no facebook.id the
 * callback gets no user.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	private static final String[] FIELDS = { "id", "first_name", "last_name", "birthday", "email" };

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static void executeBatchAsync(final Request request) {
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String field : FIELDS) {
			if (System.getProperty("facebook." + field) != null) {
				properties.put(field, System.getProperty("facebook." + field));
			}
		}
		final GraphUser user = request.session.isOpened() && properties.containsKey("id") ? new GraphUser(properties) : null;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				request.callback.onCompleted(user, new Response());
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
