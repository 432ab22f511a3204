/*
 * Shows the team list fetched from the "teams" endpoint, lets the user toggle which team ids are
 * tagged, and returns the chosen ids to the caller. sharingId starts as the list sent in under
 * TAGGED_TEAMS_BUNDLE_KEY. Row clicks add or remove ids, and getView colours the rows whose id is
 * in that list. The search view filters the fetched JSONArray by name and passes the result to
 * refreshList, which rebuilds the adapter and the click handler from that same array. The done
 * button returns sharingId with RESULT_OK.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusTagTeamsSelectorActivity extends ListActivity implements
		SearchView.OnQueryTextListener {

	/**
	 * Full response of the teams call; a filtered subset never replaces it, so clearing the search
	 * restores every team.
	 */
	JSONArray teams = null;
	ListView lv;
	TeamListAdapter adapter;
	/**
	 * Tagged team ids; the list object read from the intent in onCreate is the same one the done
	 * button puts into the result.
	 */
	ArrayList<Integer> sharingId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_tag_team_selector);

		sharingId = new ArrayList<Integer>();
		adapter = new TeamListAdapter(getBaseContext());
		lv = getListView();

		Intent i = getIntent();
		// getting attached intent data
		sharingId = i.getExtras().getIntegerArrayList(
				StatusEditorActivity.TAGGED_TEAMS_BUNDLE_KEY);

		// This is the only path in this activity that sets a result with the chosen ids.
		Button completeTag = (Button) findViewById(R.id.completeTag);
		completeTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(StatusEditorActivity.TAGGED_TEAMS_BUNDLE_KEY,
						sharingId);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// show progress
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.progress_loading_title);
		dialog.setMessage(getResources().getString(
				R.string.progress_teams_message));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// The user cannot dismiss this dialog; both callbacks of the teams call close it.
		dialog.show();

		HashMap<String, String> arguments = new HashMap<String, String>();

		// Loads the full team list; on failure the list stays empty and an alert says so.
		Caller call = new Caller(this, Caller.HTTP_GET, "teams",
				arguments, new Caller.onResultListener() {

					@Override
					public void onSuccess(Object result) {
						dialog.dismiss();
						teams = (JSONArray) result;
						refreshList(teams);

					}

					@Override
					public void onFailure(CallResult error) {
						dialog.dismiss();
						new AlertDialog.Builder(StatusTagTeamsSelectorActivity.this).setTitle(R.string.alert_title)
								.setMessage(R.string.alert_message_load).show();
					}
				});
		call.execute();

		SearchView searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// Returns true for non-empty text to mark the submit as handled; the filtering itself
			// happens on every change below.
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (query.length() == 0) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				JSONArray filteredValues;

				// Matching is a case-insensitive substring test on the name, lowercased with
				// Locale.US, e.g. "mad" matches "Real Madrid"; entries whose name cannot be read
				// are logged and skipped.
				String constraint = newText.toLowerCase(Locale.US);
				// teams is null until the network call succeeds: the list then stays empty.
				if (teams != null && constraint != null && constraint.length() > 0) {
					JSONArray found = new JSONArray();

					for (int i = 0; i < teams.length(); i++) {
						JSONObject c;
						try {
							c = teams.getJSONObject(i);
							if (c.getString("name").toLowerCase(Locale.US)
									.contains(constraint)) {
								found.put(c);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					filteredValues = found;
				} else {
					filteredValues = teams;
				}

				// The filtered array goes straight to refreshList, so positions in the click
				// handler refer to this subset.
				refreshList(filteredValues);

				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.

			// Use NavUtils in the Support Package to ensure proper handling of
			// Up.
			NavUtils.navigateUpFromSameTask(this);

			returnValue = true;

			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Passes layout resource 0 because getView inflates row_team itself.
	 */
	public class TeamListAdapter extends ArrayAdapter<TeamItem> {
		public TeamListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses the recycled row when one is given; both branches of the colour check below
			// set the background and text colour, so a reused row never keeps the previous row's
			// highlight.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row_team, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.nameView);

			title.setText(getItem(position).teamName);

			// check if the sharingId contains this team's id

			// colorate cell
			if (sharingId.contains(getItem(position).teamId)) {
				convertView.setBackgroundColor(Color.parseColor("#0c95c4"));
				title.setTextColor(Color.WHITE);
			} else {
				// Resource 0 removes the highlight background.
				convertView.setBackgroundResource(0);
				title.setTextColor(Color.BLACK);
			}

			return convertView;

		}

		@Override
		public Filter getFilter() {
			// Uses the same name match as the search listener; publishResults rebuilds the rows
			// from the matched array through refreshList, and an empty constraint yields the whole
			// teams array.
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Create a FilterResults object
					constraint = constraint.toString().toLowerCase(Locale.US);
					FilterResults result = new FilterResults();
					if (constraint != null && constraint.toString().length() > 0) {
						JSONArray found = new JSONArray();

						for (int i = 0; i < teams.length(); i++) {
							JSONObject c;
							try {
								c = teams.getJSONObject(i);
								if (c.getString("name")
										.toLowerCase(Locale.US)
										.contains(constraint)) {
									found.put(c);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						result.values = found;
						result.count = found.length();
					} else {
						result.values = teams;
						result.count = teams.length();
					}
					return result;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					clear();
					JSONArray newTeams = (JSONArray) results.values;
					refreshList(newTeams);
					notifyDataSetChanged();

				}
			};
		}
	}

	private class TeamItem {

		private String teamName;
		private Integer teamId;

		public TeamItem(String teamName, Integer teamId) {
			super();
			this.teamName = teamName;
			this.teamId = teamId;
		}
	}

	/**
	 * Clears the adapter and refills it from the given array, one TeamItem per entry with its name
	 * and id; entries whose id cannot be read are logged and skipped, and a null array leaves the
	 * list empty. The click listener is recreated on each call and closes over this array, so a
	 * row's position indexes the array that was displayed.
	 */
	public void refreshList(final JSONArray teams) {
		adapter.clear();
		setListAdapter(adapter);
		if (teams != null) {
			for (int i = 0; i < teams.length(); i++) {
				JSONObject c;
				try {
					c = teams.getJSONObject(i);
					adapter.add(new TeamItem(c.optString("name"), c
							.getInt("id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					if (teams != null) {
						JSONObject thisTeam = teams.getJSONObject(position);
						// Toggles the id: if it is already tagged, its last occurrence is removed;
						// otherwise it is added.
						if (sharingId.contains(thisTeam.getInt("id"))) {
							sharingId.remove(sharingId
									.lastIndexOf(thisTeam.getInt("id")));
						} else {
							sharingId.add(thisTeam.getInt("id"));
						}

						// Setting the adapter again makes getView recolour every row, and
						// restoring the first visible position keeps the list from jumping back to
						// the top.
						int p = getListView().getFirstVisiblePosition();

						setListAdapter(adapter);
						setSelection(p);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * These activity-level listener methods only return false; the search view uses the anonymous
	 * listener set in onCreate.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
}
