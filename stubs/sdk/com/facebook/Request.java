/*
 * Stand-in for the Facebook SDK 3 Request (only the "me" request). No network call is made: the
 * signed-in account is read from this machine's Java system properties facebook.id,
 * facebook.first_name, facebook.last_name, facebook.birthday and facebook.email (email may be
 * absent; an empty value counts as absent). The account is read when the request is executed
 * and the result is delivered later on the main looper. When the session is not opened or
 * facebook.id is not set, the callback gets a null user and a Response carrying an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	private static final String[][] PROPERTIES = {
		{ "id", "facebook.id" },
		{ "first_name", "facebook.first_name" },
		{ "last_name", "facebook.last_name" },
		{ "birthday", "facebook.birthday" },
		{ "email", "facebook.email" },
	};

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Reads the account now; each callback is called, in order, in one main-looper post. */
	public static void executeBatchAsync(Request... requests) {
		if (requests == null || requests.length == 0) {
			return;
		}
		final Request[] batch = requests.clone();
		final GraphUser[] users = new GraphUser[batch.length];
		final Response[] responses = new Response[batch.length];
		for (int i = 0; i < batch.length; i++) {
			if (batch[i] == null) {
				continue;
			}
			if (batch[i].session == null || !batch[i].session.isOpened()) {
				responses[i] = new Response("Session is not opened");
				continue;
			}
			Map<String, Object> properties = readAccount();
			if (properties.get("id") == null) {
				responses[i] = new Response("No Facebook account on this machine: system property facebook.id is not set");
				continue;
			}
			users[i] = new GraphUser(properties);
			responses[i] = new Response(null);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < batch.length; i++) {
					if (batch[i] != null && batch[i].callback != null) {
						batch[i].callback.onCompleted(users[i], responses[i]);
					}
				}
			}
		});
	}

	private static Map<String, Object> readAccount() {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		for (String[] property : PROPERTIES) {
			String value = System.getProperty(property[1]);
			if (value != null && !value.isEmpty()) {
				properties.put(property[0], value);
			}
		}
		return properties;
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
