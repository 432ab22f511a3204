/*
 * Robolectric tests that drive the team screens against the test backend. Each one signs in, goes
 * from MainActivity through the teams button to TeamListActivity, and then into the create screen,
 * a team page or the status editor. They check what those screens show or send back. Rows are read
 * by casting adapter items to RemoteObject and taking their "name" or "text" field. openCreate
 * stores the started request in createRequest, and a test must pass that same intent back to the
 * list when it delivers the create result.
 */
package com.lorlelio.futbolpedia24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.AppTest;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.RemoteObject;
import com.lorlelio.futbolpedia24.data.Team;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TeamJobsTest extends AppTest {

	@Test
	public void teamListFiltersAndOpensTeam() {
		signIn(PLAYER_ID);
		TeamListActivity list = openList();
		SearchView search = list.findViewById(R.id.searchView);
		// "MILANO" finds "AC Milano" and "nord" finds "US Roma Nord", so the test expects the
		// filter to match any part of a name and to ignore case; the empty query in between brings
		// back all four teams.
		search.setQuery("MILANO", false);
		assertEquals(List.of("AC Milano"), names(list.getListView()));
		search.setQuery("", false);
		assertEquals(4, list.getListView().getCount());
		search.setQuery("nord", false);
		assertEquals(List.of("US Roma Nord"), names(list.getListView()));

		TeamActivity team = openTeam(list, "US Roma Nord");
		assertEquals("US Roma Nord", text(team, R.id.nameView));
	}

	@Test
	public void createTeamSavesAndReloadsList() {
		signIn(PLAYER_ID);
		TeamListActivity list = openList();
		TeamCreateActivity create = openCreate(list);
		Spinner countries = create.findViewById(R.id.countrySpinner);

		type(create, R.id.nameField, "Atlético Móstoles");
		type(create, R.id.cityField, "Móstoles");
		type(create, R.id.districtField, "Comunità di Madrid");
		// The test expects spinner position 1 to become country_id 2 in the returned Team, as
		// asserted below.
		countries.setSelection(1);
		create.findViewById(R.id.saveButton).performClick();
		idleUntil(create::isFinishing);

		Intent result = shadowOf(create).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals(2, ((Team) result.getParcelableExtra(TeamCreateActivity.RESULT_INTENT_KEY)).getInt("country_id"));
		// createRequest must be the intent the list itself started in openCreate, or the result
		// would not match the list's pending request.
		shadowOf(list).receiveResult(createRequest, Activity.RESULT_OK, result);
		// The list goes from the four seeded teams to five only after it reloads with the created
		// team.
		idleUntil(() -> list.getListView().getCount() == 5);
		assertTrue(names(list.getListView()).contains("Atlético Móstoles"));
	}

	@Test
	public void createTeamFlagsFirstMissingFieldWithoutCall() {
		signIn(PLAYER_ID);
		TeamCreateActivity create = openCreate(openList());
		int[] fields = {R.id.nameField, R.id.cityField, R.id.districtField};
		// On pass i, only the fields before i have text. Pass 0 has all three empty, so only the
		// name field gets an error; once the name is typed, pass 1 flags only the city field, and
		// so on.
		for (int i = 0; i < fields.length; i++) {
			create.findViewById(R.id.saveButton).performClick();
			for (int j = 0; j < fields.length; j++) {
				CharSequence error = ((TextView) create.findViewById(fields[j])).getError();
				assertEquals(i == j, error != null);
			}
			type(create, fields[i], "x");
		}
		// The last click in the loop came before the district was typed, so no save has finished
		// yet.
		assertTrue(!create.isFinishing());
		// Nothing was sent: the next team created still takes the first free id.
		create.findViewById(R.id.saveButton).performClick();
		idleUntil(create::isFinishing);
		Team team = shadowOf(create).getResultIntent().getParcelableExtra(TeamCreateActivity.RESULT_INTENT_KEY);
		assertEquals(5, team.getID());
	}

	@Test
	public void teamPageFollowsAndUnfollows() throws Exception {
		signIn(PLAYER_ID);
		// The status is tagged only with team 3, which the test expects to be SSC Napoli Vomero.
		// The player is neither its author nor tagged in it, so the home stream stays empty until
		// the team is followed.
		publish("Gran partita del Napoli", AGENT_ID, 3);
		TeamActivity team = openTeam(openList(), "SSC Napoli Vomero");
		assertEquals("SSC Napoli Vomero", text(team, R.id.nameView));
		assertTrue(((ImageView) team.findViewById(R.id.pictureView)).getDrawable() instanceof CircleDrawable);
		ListView stream = team.findViewById(R.id.listView);
		idleUntil(() -> stream.getCount() == 1);
		assertEquals(List.of("Gran partita del Napoli"), texts(stream));
		idleUntil(() -> visible(team, R.id.followButton));
		assertTrue(!visible(team, R.id.unfollowButton));
		assertEquals(0, homeStream().size());

		team.findViewById(R.id.followButton).performClick();
		idleUntil(() -> visible(team, R.id.unfollowButton));
		assertTrue(!visible(team, R.id.followButton));
		assertEquals(List.of("Gran partita del Napoli"), homeStream());
		// A freshly opened TeamActivity must show the unfollow button, so the follow state is
		// expected to come back from the backend rather than stay in the old activity.
		TeamActivity again = openTeam(openList(), "SSC Napoli Vomero");
		idleUntil(() -> visible(again, R.id.unfollowButton));
		assertTrue(!visible(again, R.id.followButton));

		again.findViewById(R.id.unfollowButton).performClick();
		idleUntil(() -> visible(again, R.id.followButton));
		assertTrue(!visible(again, R.id.unfollowButton));
		assertEquals(0, homeStream().size());
	}

	@Test
	public void writeFromTeamPageTagsTeamAndReloadsStream() throws Exception {
		signIn(PLAYER_ID);
		publish("Prima partita", AGENT_ID, 1);
		TeamActivity team = openTeam(openList(), "AC Milano");
		ListView stream = team.findViewById(R.id.listView);
		idleUntil(() -> stream.getCount() == 1);

		team.findViewById(R.id.writeButton).performClick();
		Intent request = nextStarted(team, StatusEditorActivity.class);
		StatusEditorActivity editor = start(StatusEditorActivity.class, request);
		ImageView teamTag = editor.findViewById(R.id.publishTeams);
		// An editor opened from a team page is expected to show the team tag as already selected.
		assertEquals(R.drawable.publish_team_selected, shadowOf(teamTag.getDrawable()).getCreatedFromResId());
		type(editor, R.id.statusField, "Forza Milano!");
		editor.findViewById(R.id.publishButton).performClick();
		idleUntil(editor::isFinishing);
		// "Prima partita" took status id 1, so the status published from the editor is id 2; its
		// only tagged team is AC Milano, id 1.
		assertEquals("[1]", backend.status(2).optJSONArray("tagged_teams").toString());

		// No result data is passed, so the team page has to reload its stream from the result code
		// alone.
		shadowOf(team).receiveResult(request, shadowOf(editor).getResultCode(), null);
		idleUntil(() -> stream.getCount() == 2);
		// The newer status comes first.
		assertEquals(List.of("Forza Milano!", "Prima partita"), texts(stream));
	}

	@Test
	public void teamPageWithBackendDownSaysSoAndShowsEmptyStream() {
		signIn(PLAYER_ID);
		TeamListActivity list = openList();
		// The backend is stopped after the list has loaded its four teams, so only the team page's
		// own calls fail.
		backend.stop();
		TeamActivity team = openTeam(list, "AC Milano");
		idleUntil(() -> visible(team, R.id.noresultView) && !visible(team, R.id.loaderView));
		assertEquals(team.getString(R.string.alert_message_load),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!visible(team, R.id.followButton) && !visible(team, R.id.unfollowButton));
	}

	/* ---------------------------------------------------------------- helpers */

	private TeamListActivity openList() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.teamsButton).performClick();
		TeamListActivity list = start(TeamListActivity.class, nextStarted(main, TeamListActivity.class));
		// Four is the seeded team count, and every test here relies on it.
		idleUntil(() -> list.getListView().getCount() == 4);
		return list;
	}

	private Intent createRequest;

	/** The create screen opened from the list, with its countries loaded into the spinner. */
	private TeamCreateActivity openCreate(TeamListActivity list) {
		list.findViewById(R.id.createButton).performClick();
		createRequest = nextStarted(list, TeamCreateActivity.class);
		TeamCreateActivity create = start(TeamCreateActivity.class, createRequest);
		// The spinner is waited on until it holds five countries, so a caller can select a
		// position at once.
		idleUntil(() -> ((Spinner) create.findViewById(R.id.countrySpinner)).getCount() == 5);
		return create;
	}

	private TeamActivity openTeam(TeamListActivity list, String name) {
		ListView rows = list.getListView();
		// The position is taken from the adapter's current rows, which a search may have filtered,
		// so the name must be among the rows shown.
		int position = names(rows).indexOf(name);
		rows.performItemClick(null, position, position);
		return start(TeamActivity.class, nextStarted(list, TeamActivity.class));
	}

	/** The statuses of the home stream that MainActivity shows on opening. */
	private List<String> homeStream() {
		MainActivity main = start(MainActivity.class);
		// The home stream ends either in the list or in the no-result view; waiting for either one
		// covers an empty stream.
		idleUntil(() -> visible(main, R.id.listView) || visible(main, R.id.noresultView));
		return texts(main.findViewById(R.id.listView));
	}

	private void publish(String text, int authorId, int teamId) throws Exception {
		// Only the text is URL-encoded; the ids are plain digits sent as they are.
		post("statuses", "text=" + URLEncoder.encode(text, "UTF-8") + "&author_id=" + authorId + "&tagged_teams=" + teamId);
	}

	private static List<String> names(ListView list) {
		return fields(list, "name");
	}

	private static List<String> texts(ListView list) {
		return fields(list, "text");
	}

	private static List<String> fields(ListView list, String field) {
		Adapter adapter = list.getAdapter();
		List<String> out = new ArrayList<>();
		// Each adapter item must be a RemoteObject, or the cast throws.
		for (int i = 0; i < adapter.getCount(); i++) out.add(((RemoteObject) adapter.getItem(i)).getString(field));
		return out;
	}

	private static boolean visible(Activity activity, int id) {
		// INVISIBLE and GONE both count as not visible.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
