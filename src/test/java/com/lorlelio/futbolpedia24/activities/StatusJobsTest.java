/*
 * Robolectric tests for statuses: what the home stream shows and in what order, the editor with
 * its character counter and its user and team tag pickers, Facebook sharing, the status screen,
 * removing one's own tag and deleting a status. Tests post records to the backend, sign in, drive
 * the screens, and then read backend records by status id. They rely on ids being given out from 1
 * in order of creation. The list helpers report -1 for a missing or hidden list, so a wait on a
 * row count passes only once the list is visible.
 */
package com.lorlelio.futbolpedia24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.Session;
import com.lorlelio.futbolpedia24.AppTest;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StatusJobsTest extends AppTest {

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	private static int count(Activity a) {
		ListView l = list(a);
		// -1 keeps a missing or hidden list apart from a visible empty one, so count(a) == 0 never
		// passes by accident.
		return l == null || l.getVisibility() != View.VISIBLE ? -1 : l.getAdapter().getCount();
	}

	private static String row(Activity a, int i, int id) {
		// Inflates a fresh row for position i, not a recycled one.
		View v = list(a).getAdapter().getView(i, null, list(a));
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static MainActivity home(int rows) {
		MainActivity main = start(MainActivity.class);
		// An empty stream shows noresultView instead of the list, so zero rows are awaited through
		// that view; for example, home(1) waits until the visible list holds one row.
		idleUntil(() -> rows == 0 ? main.findViewById(R.id.noresultView).getVisibility() == View.VISIBLE : count(main) == rows);
		return main;
	}

	/** Opens the editor with preset user tags, as the status screen's write button does, and publishes. */
	private static void publish(Activity from, String text, Integer... users) {
		// Builds the editor intent directly, with the user ids in the "tagged_users" extra.
		Intent intent = new Intent(from, StatusEditorActivity.class);
		intent.putIntegerArrayListExtra("tagged_users", new ArrayList<>(Arrays.asList(users)));
		StatusEditorActivity editor = start(StatusEditorActivity.class, intent);
		((TextView) editor.findViewById(R.id.statusField)).setText(text);
		editor.findViewById(R.id.publishButton).performClick();
		// The editor finishes only after the publish call succeeds.
		idleUntil(editor::isFinishing);
	}

	/** Taps row i of the stream and opens the status screen it starts. */
	private static StatusActivity open(Activity from, int i) {
		// A null view is passed, so this relies on the item-click listener using only the
		// position.
		list(from).performItemClick(null, i, 0);
		return start(StatusActivity.class, nextStarted(from, StatusActivity.class));
	}

	private static void option(StatusActivity status, String label) {
		// Fails at once if the status screen hides its options button.
		assertEquals(View.VISIBLE, status.findViewById(R.id.settingsButton).getVisibility());
		status.findViewById(R.id.settingsButton).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		while (!label.equals(options.getListView().getAdapter().getItem(i).toString())) i++;
		shadowOf(options).clickOnItem(i);
		// Runs the work the menu click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeStreamShowsOwnTaggingAndFollowedTeamStatusesNewestFirst() throws Exception {
		signIn(PLAYER_ID);
		MainActivity main = home(0);

		// Player 1 follows team 3. The stream should hold their own status, the one tagging them
		// and the one tagging team 3, newest first, and leave out "Altro" and the status tagging
		// unfollowed team 4.
		post("follow_team", "team_id=3&follower_id=1");
		post("statuses", "text=Mio&author_id=1");
		post("statuses", "text=Altro&author_id=2");
		post("statuses", "text=Per+te&author_id=2&tagged_users=1");
		post("statuses", "text=Squadra+non+seguita&author_id=2&tagged_teams=4");
		post("statuses", "text=Napoli&author_id=2&tagged_teams=3");
		main.findViewById(R.id.homeButton).performClick();
		idleUntil(() -> count(main) == 3);
		assertEquals("Napoli", row(main, 0, R.id.textView));
		assertEquals("Per te", row(main, 1, R.id.textView));
		assertEquals("Mio", row(main, 2, R.id.textView));
		// Tagged names are shown after "con".
		assertEquals("con Mario Rossi", row(main, 1, R.id.tagsView));

		// A reload that fails keeps the statuses already shown.
		backend.stop();
		// The deleted-status broadcast triggers the reload; idling the looper delivers the local
		// broadcast.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Status.INTENT_STATUS_DELETED));
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> count(main) == 3);
	}

	@Test
	public void publishWithTagsShowsStatusInHomeStream() {
		signIn(PLAYER_ID);
		MainActivity main = home(0);
		main.findViewById(R.id.writeButton).performClick();
		Intent editorIntent = nextStarted(main, StatusEditorActivity.class);
		StatusEditorActivity editor = start(StatusEditorActivity.class, editorIntent);
		TextView field = (TextView) editor.findViewById(R.id.statusField);
		// The counter starts at 160 and then shows what is left: "Gol più bello: è 1-0!" has 21
		// characters, giving 139.
		assertEquals("160", text(editor, R.id.publishCounter));
		editor.findViewById(R.id.publishButton).performClick();
		// Publishing empty text sets an error on the field, and no status reaches the backend.
		assertNotNull(field.getError());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(backend.status(1));
		field.setText("Gol più bello: è 1-0!");
		assertEquals("139", text(editor, R.id.publishCounter));
		assertNull(field.getError());

		editor.findViewById(R.id.publishFriends).performClick();
		Intent usersIntent = nextStarted(editor, StatusTagUsersSelectorActivity.class);
		StatusTagUsersSelectorActivity users = start(StatusTagUsersSelectorActivity.class, usersIntent);
		idleUntil(() -> users.getListView().getAdapter().getCount() == 2);
		SearchView search = (SearchView) users.findViewById(R.id.searchView);
		search.setQuery("ross", false);
		idleUntil(() -> users.getListView().getAdapter().getCount() == 1);
		// Two taps on Mario Rossi select and then unselect him, so only the agent ends up in the
		// result.
		users.getListView().performItemClick(null, 0, 0);
		users.getListView().performItemClick(null, 0, 0);
		search.setQuery("giu", false);
		// The agent's row takes a moment to appear after the new query, so the wait is on the
		// first item being the agent.
		idleUntil(() -> ((com.lorlelio.futbolpedia24.data.User) users.getListView().getAdapter().getItem(0)).getId() == AGENT_ID);
		users.getListView().performItemClick(null, 0, 0);
		users.findViewById(R.id.completeTag).performClick();
		assertEquals(Arrays.asList(AGENT_ID), shadowOf(users).getResultIntent().getIntegerArrayListExtra("tagged_users"));
		shadowOf(editor).receiveResult(usersIntent, Activity.RESULT_OK, shadowOf(users).getResultIntent());

		editor.findViewById(R.id.publishTeams).performClick();
		Intent teamsIntent = nextStarted(editor, StatusTagTeamsSelectorActivity.class);
		StatusTagTeamsSelectorActivity teams = start(StatusTagTeamsSelectorActivity.class, teamsIntent);
		// The adapter stays null until the teams have loaded, hence the null check.
		idleUntil(() -> teams.getListAdapter() != null && teams.getListAdapter().getCount() == 4);
		// Two taps on team 0 select and unselect it; the "roma" filter below applies at once and
		// leaves one team to pick.
		teams.getListView().performItemClick(null, 0, 0);
		teams.getListView().performItemClick(null, 0, 0);
		((SearchView) teams.findViewById(R.id.searchView)).setQuery("roma", false);
		assertEquals(1, teams.getListAdapter().getCount());
		teams.getListView().performItemClick(null, 0, 0);
		teams.findViewById(R.id.completeTag).performClick();
		shadowOf(editor).receiveResult(teamsIntent, Activity.RESULT_OK, shadowOf(teams).getResultIntent());

		editor.findViewById(R.id.publishButton).performClick();
		idleUntil(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Main receives the editor's OK result, with no data, and reloads its stream.
		shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, null);
		idleUntil(() -> count(main) == 1);
		assertEquals("Gol più bello: è 1-0!", row(main, 0, R.id.textView));
		// Names are joined by a comma with no space, users before teams.
		assertEquals("con Giulia Bianchi,US Roma Nord", row(main, 0, R.id.tagsView));
	}

	@Test
	public void teamTagSearchWithBackendDownStaysEmpty() {
		backend.stop();
		// The picker is given an empty tagged-teams list, as the editor would pass when nothing is
		// tagged yet.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusTagTeamsSelectorActivity.class)
				.putIntegerArrayListExtra(StatusEditorActivity.TAGGED_TEAMS_BUNDLE_KEY, new ArrayList<Integer>());
		StatusTagTeamsSelectorActivity teams = start(StatusTagTeamsSelectorActivity.class, intent);
		// Waits until the progress dialog is replaced by the load-error alert.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(teams.getString(R.string.alert_message_load),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((SearchView) teams.findViewById(R.id.searchView)).setQuery("mil", false);
		// Searching after a failed load leaves the list empty.
		assertEquals(0, teams.getListAdapter().getCount());
	}

	@Test
	public void facebookShareCarriesSessionToken() {
		signIn(PLAYER_ID);
		MainActivity main = home(0);
		// Opens a Facebook read session with the email permission and makes it the active session.
		Session session = new Session.Builder(main).setApplicationId(main.getString(R.string.app_id)).build();
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(main).setPermissions(Arrays.asList("email")));

		main.findViewById(R.id.writeButton).performClick();
		StatusEditorActivity editor = start(StatusEditorActivity.class, nextStarted(main, StatusEditorActivity.class));
		// Even with an open session, the editor's Facebook toggle stays disabled until sharing is
		// switched on in the social settings.
		assertFalse(editor.findViewById(R.id.facebookButton).isEnabled());

		main.findViewById(R.id.socialButton).performClick();
		SocialSettingsActivity social = start(SocialSettingsActivity.class, nextStarted(main, SocialSettingsActivity.class));
		((CheckBox) social.findViewById(R.id.sharingCheck)).performClick();

		// After the sharing check, a new editor has the toggle enabled and already selected.
		main.findViewById(R.id.writeButton).performClick();
		StatusEditorActivity sharing = start(StatusEditorActivity.class, nextStarted(main, StatusEditorActivity.class));
		View toggle = sharing.findViewById(R.id.facebookButton);
		assertTrue(toggle.isEnabled() && toggle.isSelected());
		((TextView) sharing.findViewById(R.id.statusField)).setText("Condiviso");
		sharing.findViewById(R.id.publishButton).performClick();
		idleUntil(sharing::isFinishing);
		// The published status carries the session's access token in fb_token.
		assertEquals(session.getAccessToken(), backend.status(1).optString("fb_token"));
	}

	@Test
	public void statusViewShowsStatusOpensAuthorAndWritesToThem() throws Exception {
		// The player writes a status tagging the agent and team 1; signed in as the agent, the
		// home stream holds that single status.
		post("statuses", "text=Ciao+Giulia&author_id=1&tagged_users=2&tagged_teams=1");
		signIn(AGENT_ID);
		StatusActivity status = open(home(1), 0);
		assertEquals("Mario Rossi", text(status, R.id.nameView));
		// The status screen gets its status as the parcelable "status" extra.
		Status shown = status.getIntent().getParcelableExtra("status");
		// The date is shown as a span relative to now.
		assertEquals(DateUtils.getRelativeTimeSpanString(status, shown.getCreatedOn().getTime(), false).toString(),
				text(status, R.id.dateView));
		assertEquals("Ciao Giulia", text(status, R.id.textView));
		assertEquals("con Giulia Bianchi,AC Milano", text(status, R.id.tagsView));
		// Whatever its hash, a status travels in an intent without file descriptors.
		for (int i = 0; i < 16; i++) {
			assertFalse(new Intent().putExtra("status", new Status(new JSONObject())).hasFileDescriptors());
		}

		// Tapping the author's name opens their profile, whose stream holds their one status.
		status.findViewById(R.id.nameView).performClick();
		ProfileActivity profile = start(ProfileActivity.class, nextStarted(status, ProfileActivity.class));
		assertEquals("Mario Rossi", text(profile, R.id.nameView));
		idleUntil(() -> count(profile) == 1);

		// Writing from the status screen presets the author as a tag, so the reply (status 2) tags
		// user 1.
		status.findViewById(R.id.writeButton).performClick();
		Intent write = nextStarted(status, StatusEditorActivity.class);
		StatusEditorActivity editor = start(StatusEditorActivity.class, write);
		((TextView) editor.findViewById(R.id.statusField)).setText("Grazie");
		editor.findViewById(R.id.publishButton).performClick();
		idleUntil(editor::isFinishing);
		assertEquals("[1]", backend.status(2).optJSONArray("tagged_users").toString());
	}

	@Test
	public void removeOwnTagWithAndWithoutBlock() throws Exception {
		// Pass 0 answers the untag question with the negative button and pass 1 with the positive
		// one. Pass 0 creates status 1 and publishes status 2; pass 1 creates 3 and publishes 4,
		// hence id = 2 * block + 2.
		for (int block = 0; block <= 1; block++) {
			post("statuses", "text=Tag&author_id=1&tagged_users=2");
			signIn(AGENT_ID);
			MainActivity main = home(1);
			StatusActivity status = open(main, 0);
			option(status, status.getString(R.string.action_remove_tag));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			ask.getButton(block == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// With its only status untagged, the agent's home stream becomes empty.
			idleUntil(() -> main.findViewById(R.id.noresultView).getVisibility() == View.VISIBLE);
			assertEquals(status.getString(R.string.dialog_untag_success), ShadowToast.getTextOfLatestToast());

			signIn(PLAYER_ID);
			// The player then tags the agent again. After a blocking untag the tag is dropped,
			// giving "[]"; without the block it stays, giving "[2]".
			publish(main, "Ancora", AGENT_ID);
			int id = 2 * block + 2;
			assertEquals(block == 1 ? "[]" : "[2]", backend.status(id).optJSONArray("tagged_users").toString());
			// Removes the agent's tag from the status just published, so the next pass's home
			// stream holds only that pass's new status.
			post("untag", "block_user=0&user_id=2&status_id=" + id);
		}
	}

	@Test
	public void deleteOwnStatusReloadsStreamAndFailureKeepsScreen() throws Exception {
		post("statuses", "text=Da+cancellare&author_id=1");
		signIn(PLAYER_ID);
		MainActivity main = home(1);
		StatusActivity status = open(main, 0);
		// A second screen for the same status is opened before the delete, so it can try the
		// delete again afterwards.
		StatusActivity again = start(StatusActivity.class, status.getIntent());
		option(status, status.getString(R.string.action_delete_status));
		idleUntil(status::isFinishing);
		assertNull(backend.status(1));
		idleUntil(() -> main.findViewById(R.id.noresultView).getVisibility() == View.VISIBLE);

		// The status no longer exists, so this delete fails, shows the failure toast and leaves
		// the screen open.
		option(again, again.getString(R.string.action_delete_status));
		idleUntil(() -> again.getString(R.string.dialog_status_delete_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}
}
