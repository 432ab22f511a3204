/*
 * Checks where the start screen routes and how it treats the push alias kept in the GameThrive
 * preferences. Without a stored user it must open login and remove the alias; with one it must
 * open the main screen and set the alias from the user id.
 */
package com.lorlelio.futbolpedia24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorlelio.futbolpedia24.activities.LoginActivity;
import com.lorlelio.futbolpedia24.activities.MainActivity;
import com.lorlelio.futbolpedia24.activities.StartActivity;
import com.lorlelio.futbolpedia24.data.User;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private String startAndRoute() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Advances the main looper 1.5 seconds so the delayed routing runs. The activity must then
		// be finishing, and the class of the screen it started is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(true, activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private SharedPreferences pushTags() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GameThrive", Context.MODE_PRIVATE);
	}

	@Test
	public void withoutStoredUserOpensLoginAndDeletesAlias() {
		pushTags().edit().putString("alias", "user-9").commit();

		assertEquals(LoginActivity.class.getName(), startAndRoute());
		assertFalse(pushTags().contains("alias"));
	}

	@Test
	public void withStoredUserOpensMainAndSetsAlias() throws Exception {
		// A stored user with id 7 is expected to produce the alias "user-7".
		User.setUser(new JSONObject().put("id", 7), RuntimeEnvironment.getApplication());

		assertEquals(MainActivity.class.getName(), startAndRoute());
		assertEquals("user-7", pushTags().getString("alias", null));
	}
}
