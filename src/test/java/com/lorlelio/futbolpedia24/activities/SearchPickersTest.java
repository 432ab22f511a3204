/*
 * Robolectric tests for the player and agent searches opened from the main screen, for the country
 * picker, and for two list adapters used on their own. Each screen test first posts its data to
 * the test backend, then starts the screen and waits with idleUntil until the asynchronous load
 * fills the list. It then types queries into the SearchView and checks the filtered rows. The
 * static helpers all reach rows through the list's adapter, inflating a fresh row each time
 * instead of relying on rows already laid out.
 */
package com.lorlelio.futbolpedia24.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.AppTest;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.adapters.StatusArrayAdapter;
import com.lorlelio.futbolpedia24.adapters.UsersSearchAdapter;
import com.lorlelio.futbolpedia24.data.Status;
import com.lorlelio.futbolpedia24.data.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchPickersTest extends AppTest {

	/**
	 * Form-encoded register body; posting it adds a second user, so the player list holds the two
	 * rows the first test waits for.
	 */
	static final String NEW_PLAYER = "first_name=Luca&last_name=Verdi&email=luca@example.com&password=x&type=0";

	static ListView list(Activity activity) {
		// Returns null until the list is in the layout, which is why the waits test for null
		// before counting.
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Passing false for submit fires only the query-text listener, so filtering runs as if the
	 * text were typed, with no submit.
	 */
	static void search(Activity activity, String text) {
		((SearchView) activity.findViewById(R.id.searchView)).setQuery(text, false);
	}

	static void click(ListView list, int position) {
		// A freshly inflated row for that position is passed as the clicked view, so the
		// item-click listener receives a real row view.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static String row(ListView list, int position) {
		// Reads the title from a newly inflated row rather than a recycled one.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_title)).getText().toString();
	}

	/**
	 * The search list lives inside the main activity itself, so callers look it up there after the
	 * button tap.
	 */
	private MainActivity showSearch(int button) {
		signIn(PLAYER_ID);
		MainActivity main = start(MainActivity.class);
		main.findViewById(button).performClick();
		return main;
	}

	@Test
	public void playerSearchFiltersByNameAndOpensProfileStream() throws Exception {
		post("register", NEW_PLAYER);
		// Form encoding turns this text into "Gol al 90'", the status the profile stream shows at
		// the end.
		post("statuses", "text=Gol+al+90%27&author_id=1");
		MainActivity main = showSearch(R.id.playersButton);
		idleUntil(() -> list(main) != null && list(main).getCount() == 2);
		ListView list = list(main);
		// Player rows use the row_giocatore layout.
		assertEquals(R.layout.row_giocatore, list.getAdapter().getView(0, null, list).getSourceLayoutResId());

		// The upper-case "ROSS" still matches "Mario Rossi", so the filter ignores case; "luc"
		// below matches the first name "Luca".
		search(main, "ROSS");
		idleUntil(() -> list.getCount() == 1);
		assertEquals("Mario Rossi", row(list, 0));
		search(main, "luc");
		idleUntil(() -> list.getCount() == 1 && row(list, 0).equals("Luca Verdi"));
		// An empty query brings back the full list.
		search(main, "");
		idleUntil(() -> list.getCount() == 2);

		// Row 0 of the unfiltered list is Mario Rossi, whose profile then shows the single status
		// posted at the start.
		click(list, 0);
		ProfileActivity profile = start(ProfileActivity.class, nextStarted(main, ProfileActivity.class));
		assertEquals("Mario Rossi", ((TextView) profile.findViewById(R.id.nameView)).getText().toString());
		ListView stream = (ListView) profile.findViewById(R.id.listView);
		idleUntil(() -> stream.getCount() == 1);
		assertEquals("Gol al 90'", ((Status) stream.getItemAtPosition(0)).getText());
	}

	@Test
	public void agentSearchListsAgentsInTheirRows() {
		MainActivity main = showSearch(R.id.agentsButton);
		idleUntil(() -> list(main) != null && list(main).getCount() == 1);
		ListView list = list(main);
		View row = list.getAdapter().getView(0, null, list);
		// Agent rows use their own layout, row_addetto, and also show the team name in
		// row_squadra.
		assertEquals(R.layout.row_addetto, row.getSourceLayoutResId());
		assertEquals("Giulia Bianchi", row(list, 0));
		assertEquals("US Roma Nord", ((TextView) row.findViewById(R.id.row_squadra)).getText().toString());
		// "mario" matches no agent, so the agent search does not list players.
		search(main, "mario");
		idleUntil(() -> list.getCount() == 0);
		search(main, "BIAN");
		idleUntil(() -> list.getCount() == 1);
	}

	@Test
	public void searchWithBackendDownShowsAlert() {
		// The backend is stopped before the screen opens, so the very first load fails.
		backend.stop();
		showSearch(R.id.playersButton);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alert.getContext().getString(R.string.alert_message_load), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void countryPickerFiltersAndReturnsPickedCountry() {
		CountrySelectionActivity picker = start(CountrySelectionActivity.class);
		// Five countries load; the search below runs with no wait, so the filter is applied
		// synchronously.
		idleUntil(() -> list(picker).getCount() == 5);
		search(picker, "IA");
		ListView list = list(picker);
		// "IA" keeps two of the five, with Francia at position 1.
		assertEquals(2, list.getCount());
		assertEquals("Francia", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.nameView)).getText().toString());
		click(list, 1);
		// A tap finishes the picker with RESULT_OK and returns the country's id and name as
		// extras.
		assertTrue(picker.isFinishing() && shadowOf(picker).getResultCode() == Activity.RESULT_OK);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(5, result.getIntExtra("id", 0));
		assertEquals("Francia", result.getStringExtra("name"));
	}

	@Test
	public void countryPickerWithBackendDownSaysSoAndKeepsSearchQuiet() {
		backend.stop();
		CountrySelectionActivity picker = start(CountrySelectionActivity.class);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(picker.getString(R.string.alert_message_load),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Queries after a failed load leave the list empty and raise nothing.
		search(picker, "it");
		search(picker, "");
		assertEquals(0, list(picker).getCount());
	}

	@Test
	public void recycledRowsShowTheirOwnAuthorAndLayout() throws Exception {
		// The adapters are built directly on the application context, with no activity or list
		// around them.
		StatusArrayAdapter statuses = new StatusArrayAdapter(RuntimeEnvironment.getApplication());
		statuses.add(new Status(new JSONObject("{\"text\":\"Ciao\",\"author\":{\"first_name\":\"Mario\",\"last_name\":\"Rossi\"}}")));
		statuses.add(new Status(new JSONObject("{\"text\":\"Anonimo\"}")));
		View row = statuses.getView(0, null, null);
		TextView author = (TextView) row.findViewById(R.id.authorView);
		assertEquals("Mario Rossi", author.getText().toString());
		// Row 0 is passed back as the convertView for row 1, which has no author. The same author
		// TextView is then checked, so the recycled row must reset the author to empty and not
		// keep "Mario Rossi".
		statuses.getView(1, row, null);
		assertEquals("", author.getText().toString());

		UsersSearchAdapter users = new UsersSearchAdapter(RuntimeEnvironment.getApplication());
		// Users are built with only a type set: one player, one agent.
		users.add(new User(new JSONObject().put("type", User.USER_TYPE_PLAYER)));
		users.add(new User(new JSONObject().put("type", User.USER_TYPE_AGENT)));
		// A list recycles a row only into a position of the same view type.
		assertTrue(users.getViewTypeCount() == 2 && users.getItemViewType(0) != users.getItemViewType(1));
	}
}
