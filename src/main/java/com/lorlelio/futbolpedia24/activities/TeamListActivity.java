/*
 * Shows the teams fetched from the "teams" endpoint in a searchable list, opens TeamActivity with
 * the tapped Team, and starts TeamCreateActivity from the create button. loadTeams fills the teams
 * field and pushes it through refreshList into the adapter. Search text narrows that list by
 * case-insensitive substring and hands the result to refreshList, leaving teams untouched. A
 * RESULT_OK from the create screen reloads everything.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamListActivity extends ListActivity implements SearchView.OnQueryTextListener {

	/**
	 * Full list from the last successful load; null until then. Filtering only reads it, so
	 * clearing the query shows every team again.
	 */
	private ArrayList<Team> teams;
	private ListView listView;
	private TeamListAdapter adapter;

	/**
	 * Lets onActivityResult tell the create-team result apart from other results.
	 */
	public static final int NEW_TEAM_REQUEST_CODE = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_list);

		// The adapter must exist before loadTeams, because the success callback fills it through
		// refreshList.
		adapter = new TeamListAdapter(this);
		setListAdapter(adapter);
		loadTeams();
		initSearchView();
		
		listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long rowID) {
				// The item comes from the adapter, so after filtering it is the team in the
				// visible row, not the one at that index in teams.
				Team team = (Team) adapter.getItemAtPosition(position);
				Intent intent = new Intent(TeamListActivity.this, TeamActivity.class);
				// Passing a Team as an extra only compiles if Team is Serializable or Parcelable.
				intent.putExtra("team", team);
				startActivity(intent);
			}
		});

		findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TeamListActivity.this, TeamCreateActivity.class);
				startActivityForResult(intent, NEW_TEAM_REQUEST_CODE);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code go to the superclass.
		if (requestCode == NEW_TEAM_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// refresh list
				loadTeams();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initSearchView() {
		SearchView searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// An empty submit returns false so the SearchView handles it; otherwise true,
				// since filtering already happened as the text changed.
				if (query.length() == 0)
					return false;
				
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing before the first load finishes does nothing.
				if(teams != null){
					ArrayList<Team> newTeams = null;
					// Locale.US keeps lowercasing independent of the device locale; "BAR" becomes
					// "bar" and matches a team named "FC Barcelona".
					String constraint = newText.toLowerCase(Locale.US);
					if (constraint != null && constraint.length() > 0) {
						newTeams = new ArrayList<Team>();
						for (Team team : teams) {
							if (team.getName().toLowerCase(Locale.US).contains(constraint)) {
								newTeams.add(team);
							}
						}
					} else {
						// An empty query shows the full list again.
						newTeams = teams;
					}
					refreshList(newTeams);
				}
				
				return false;
			}
		});

	}

	private void loadTeams() {
		// Show progress dialog
		final ProgressDialog dialog = new ProgressDialog(TeamListActivity.this);
		dialog.setTitle(R.string.progress_loading_title);
		dialog.setMessage(getResources().getString(R.string.progress_teams_message));
		// The user cannot close the dialog; both callbacks dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		HashMap<String, String> arguments = new HashMap<String, String>();

		Caller call = new Caller(this, Caller.HTTP_GET, "teams", arguments, new Caller.onResultListener() {
			@Override
			public void onSuccess(Object result) {
				dialog.dismiss();

				// A fresh list replaces the old one, so reloading after a team is created does not
				// duplicate rows.
				teams = new ArrayList<Team>();
				JSONArray data = (JSONArray) result;
				for (int i = 0; i < data.length(); i++) {
					JSONObject jTeam = data.optJSONObject(i);
					Team team = new Team(jTeam);
					teams.add(team);
				}
				refreshList(teams);
			}

			@Override
			public void onFailure(CallResult error) {
				// On failure the previous list and teams stay as they were.
				dialog.dismiss();
			}
		});
		call.execute();
	}

	/**
	 * Replaces the adapter contents with newList; a null list leaves the list empty.
	 */
	private void refreshList(ArrayList<Team> newList) {
		adapter.clear();

		if (newList != null) {
			Iterator<Team> it = newList.iterator();
			while (it.hasNext()) {
				Team team = it.next();
				adapter.add(team);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Built with resource id 0 because getView inflates row_team itself.
	 */
	public class TeamListAdapter extends ArrayAdapter<Team> {

		public TeamListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public Filter getFilter() {
			// Uses the same substring match as the search listener; Android runs performFiltering
			// off the UI thread and publishResults on it.
			return new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String lower = constraint.toString().toLowerCase(Locale.US);
					FilterResults filterResults = new FilterResults();
					if (lower != null && lower.length() > 0) {
						ArrayList<Team> tempList = new ArrayList<Team>();
						Iterator<Team> it = teams.iterator();
						while (it.hasNext()) {
							Team curr = it.next();
							if (curr.getName().toLowerCase(Locale.US).contains(lower)) {
								tempList.add(curr);
							}
						}
						filterResults.values = tempList;
						filterResults.count = tempList.size();
					} else {
						filterResults.values = teams;
						filterResults.count = teams.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					ArrayList<Team> newTeams = (ArrayList<Team>) results.values;
					refreshList(newTeams);
				}
			};
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_team, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.nameView);
			Team team = getItem(position);
			title.setText(team.getName());
			return convertView;
		}
	}

	/**
	 * These interface methods only return false; the SearchView uses the listener set in
	 * initSearchView.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
