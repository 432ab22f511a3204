/*
 * Lets the user pick a team and hands its id and name back to the calling activity through
 * setResult, then finishes. The raw JSON array is fetched once in onCreate and kept in teams. The
 * search listener builds a filtered JSONArray of the same objects. refreshList rebuilds the
 * adapter from whichever array it receives and re-creates the click listener, so row positions map
 * to indexes in the array being shown. A failed load shows an alert instead.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamSelectionActivity extends ListActivity implements SearchView.OnQueryTextListener {

	/**
	 * Raw array from the load; null until it succeeds, which the search listener checks.
	 */
	JSONArray teams = null;
	ListView lv;
	/**
	 * Created only in onSuccess, together with lv.
	 */
	TeamListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_selection);
		// The user cannot dismiss this dialog; only the load callbacks close it.
		final ProgressDialog dialog = new ProgressDialog(TeamSelectionActivity.this);
        dialog.setTitle(R.string.progress_loading_title);
        dialog.setMessage(getString(R.string.progress_teams_message));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
		HashMap<String, String> arguments = new HashMap<String, String>();
		
		Caller call = new Caller(this, Caller.HTTP_GET, "teams", arguments, new Caller.onResultListener() {
			@Override
			public void onSuccess(Object result) {
				dialog.dismiss();
				// Stored before refreshList so later searches can filter from it.
				TeamSelectionActivity.this.teams = (JSONArray) result;
				adapter = new TeamListAdapter(getBaseContext());
				
				lv = TeamSelectionActivity.this.getListView();	
				// Until this runs, adapter and lv are null; a failed load leaves the list empty.
				refreshList(teams);
			}

			@Override
			public void onFailure(CallResult error) {
				dialog.dismiss();
				// Shows an error alert; no adapter is created, so the list stays empty.
				new AlertDialog.Builder(TeamSelectionActivity.this).setTitle(R.string.alert_title)
						.setMessage(R.string.alert_message_load).show();
			}
		});
		call.execute();
		
		// The listener is registered while the load is still running, so it must cope with teams
		// being null.
		SearchView searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String query) {
				// An empty submit returns false so the SearchView handles it; otherwise true,
				// because filtering is done on each text change.
				if (query.length() == 0)
					return false;

				return true;
			}


			@Override
			public boolean onQueryTextChange(String newText) {
				// nothing to filter until the teams have been loaded
				if (teams == null)
					return false;
				JSONArray newTeams = null;
				String constraint = newText.toLowerCase(Locale.US);
				if (constraint != null && constraint.length() > 0) {
					newTeams = new JSONArray();
					JSONObject c;
					// An entry that is not an object or has no "name" throws JSONException and is
					// left out of the results. For example, [{"name":"Real
					// Madrid"},{"name":"Betis"}] filtered by "mad" keeps one object, which becomes
					// row 0.
					for (int i = 0; i < teams.length(); i++) {
						try {
							c = teams.getJSONObject(i);
							if(c.getString("name").toLowerCase(Locale.US).contains(constraint)){
								newTeams.put(c);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// The same array instance, not a copy.
					newTeams = teams;
				}
				refreshList(newTeams);
				return false;
			}});
		
	}
	
	/**
	 * Row positions line up with indexes in the given array: an entry without a name keeps its row.
	 */
	public void refreshList(final JSONArray teams){
		// Adapter contents are rebuilt from scratch on each refresh.
		adapter.clear();
		setListAdapter(adapter);
		JSONObject c;
		if(teams != null)
		for (int i = 0; i < teams.length(); i++) {
			try {
				c = teams.getJSONObject(i);
				// optString gives "" for a missing name, so the row is still added.
				adapter.add(new TeamItem(c.optString("name")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setListAdapter(adapter);
		// The listener captures this call's teams parameter, so a click resolves against the array
		// on screen. After filtering by "mad", row 0 gives Real Madrid, not the first entry of the
		// full list.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				try {
					// The intent only carries the result to setResult; it is never started here.
					Intent in = new Intent(getBaseContext(), TeamActivity.class);
					if(teams != null){
						JSONObject team = teams.getJSONObject(position);
						// return the selected team's id and name to the caller
						in.putExtra("id", team.getInt("id"));
						in.putExtra("name", team.getString("name"));
						TeamSelectionActivity.this.setResult(RESULT_OK, in);
						TeamSelectionActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
	/**
	 * Holds only the display name that getView shows.
	 */
	private class TeamItem {
		public TeamItem(String teamName){
			this.teamName = teamName;
		}
		private String teamName;
		
	}
	
	public class TeamListAdapter extends ArrayAdapter<TeamItem> {

		public TeamListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public Filter getFilter() {
			// Same substring match as the search listener; publishResults runs the outcome through
			// refreshList so the click listener follows the new positions.
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String lower = constraint.toString().toLowerCase(Locale.US);
					FilterResults filterResults = new FilterResults();
					if (lower != null && lower.length() > 0) {
						JSONArray filtered = new JSONArray();
						JSONObject c;
						for (int i = 0; i < teams.length(); i++) {
							try {
								c = teams.getJSONObject(i);
								if(c.getString("name").toLowerCase(Locale.US).contains(lower)){
									filtered.put(c);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						filterResults.values = filtered;
						filterResults.count = filtered.length();
					} else {
						filterResults.values = teams;
						filterResults.count = teams.length();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					clear();
					JSONArray newTeams = (JSONArray) results.values;
					refreshList(newTeams);
					notifyDataSetChanged();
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
			TeamItem item = getItem(position);
			// The private field is readable here because both classes are nested in the same outer
			// class.
			title.setText(item.teamName);
			return convertView;
		}
	}

	/**
	 * These interface methods only return false; the SearchView uses the listener registered in
	 * onCreate.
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
