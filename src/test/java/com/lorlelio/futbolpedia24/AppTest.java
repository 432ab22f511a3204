package com.lorlelio.futbolpedia24;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.facebook.Session;
import com.lorlelio.futbolpedia24.data.User;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the job tests: a freshly seeded backend replacement for each test, on one port that the
 * app's URL settings point at, and helpers to drive the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Seed users of stubs/server/backend/seed.json. */
	protected static final int PLAYER_ID = 1, AGENT_ID = 2;

	private static int port;
	protected BackendServer backend;
	private static final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startBackend() {
		backend = BackendServer.start(port);
		if (port == 0) {
			// Caller reads the endpoint once, so every test of this class loader uses this port.
			port = Integer.parseInt(backend.url().substring(backend.url().lastIndexOf(':') + 1));
			System.setProperty("futbolpedia.endpoint", backend.url());
			System.setProperty("futbolpedia.update_url", backend.url() + "/update/");
		}
		Session.setActiveSession(null);
	}

	@After
	public void stopBackendAndScreens() {
		backend.stop();
		// Destroyed screens stop hearing broadcasts and Facebook sessions of later tests.
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
		started.clear();
	}

	/** Stores a seed user as a sign-in does, access token included. */
	protected User signIn(int id) {
		JSONObject data = backend.user(id);
		data.remove("password");
		User.setUser(data, RuntimeEnvironment.getApplication());
		return new User(data);
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** A form POST straight to the backend, to set up data. */
	protected void post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/" + path + "/").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("{\"errorcode\":0"));
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, so replies of the backend arrive. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that this one started, checked by class. */
	protected static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
