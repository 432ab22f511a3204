package com.lorlelio.futbolpedia24;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.facebook.Session;
import com.lorlelio.futbolpedia24.data.User;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	public void stopBackend() {
		backend.stop();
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
		return Robolectric.buildActivity(type, intent).setup().get();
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
