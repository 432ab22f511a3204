/*
 * Lets the user pick which players to tag in a status. The ids already tagged arrive in the
 * launching intent, and the full player list comes from the "players" request. Tapping a row adds
 * or removes that player's id in tagged_items, and tagged rows are drawn highlighted. Text typed
 * in the SearchView runs the adapter's filter, which searches the full player copy by first or
 * last name and replaces what the list shows. The complete button returns the id list with
 * RESULT_OK under StatusEditorActivity's tagged-users key and closes the screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTagUsersSelectorActivity extends ListActivity {

	private UsersListAdapter user_adapter = null;
	private ListView listView;
	private ArrayList<User> players = new ArrayList<User>();
	/**
	 * Ids of tagged players in the order they were added, with ids from the intent first. Row
	 * highlighting is decided by membership here, and the list is returned unchanged on
	 * completion.
	 */
	private ArrayList<Integer> tagged_items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_tag_users_selector);
	    
		// Must exist before loadFromBundle, which appends to it.
		tagged_items = new ArrayList<Integer>();
		
		loadFromBundle();
		
		Button completeTag = (Button)findViewById(R.id.completeTag);
        completeTag.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleComplete();
            }
        });
		
		user_adapter = new UsersListAdapter(this);
		
		listView =  getListView();
		listView.setAdapter(user_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				User profile = (User) a.getItemAtPosition(position);
				
				if (tagged_items.contains(profile.getId())) {
					// remove tag
					int pos = tagged_items.indexOf(profile.getId());
					// remove(int) deletes by position, so indexOf turns the id into its index
					// first. Passing the id itself would be read as an index. The range check
					// keeps a miss (-1) from reaching remove.
					if (pos >= 0 && pos < tagged_items.size()) {
						tagged_items.remove(pos);
					}
				} else {
					// add tag
					tagged_items.add(profile.getId());
				}
				
				// Redraws the visible rows so getView recolours the row whose tag just changed.
				user_adapter.notifyDataSetChanged();
			}
		});
		
		SearchView searchView = (SearchView)findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(queryTextListener);
		
		loadUsers();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            handled = true;
	            break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
	
	private void handleComplete() {
		
		Intent data = new Intent();
		data.putExtra(StatusEditorActivity.TAGGED_USERS_BUNDLE_KEY, tagged_items);
        setResult(RESULT_OK, data);
        
        finish();
	}
	
	private void loadUsers() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.progress_loading_title);
		dialog.setMessage(getString(R.string.progress_users_message));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		HashMap<String, String> arguments = new HashMap<String, String>();
		arguments.put("search_type", "-1");
		
		Caller call = new Caller(this, Caller.HTTP_GET, "players", arguments, new Caller.onResultListener() {

			@Override
			public void onSuccess(Object result) {
				dialog.dismiss();
				
				// Full unfiltered copy kept for the search filter; until this callback runs it is
				// empty.
				players = new ArrayList<User>();
				
				JSONArray items = (JSONArray)result;
				JSONObject item;
				User user;
				for (int i = 0; i < items.length(); i++) {
					item = items.optJSONObject(i);
					user = new User(item);
					
					// save local list so we don't have to reload from remote for a filter search
					players.add(user);
					
					// save to current searched list
					user_adapter.add(user);
				}
				
				user_adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(CallResult error) {
				// On failure the dialog is dismissed, the list stays empty and an alert says so.
				dialog.dismiss();
				new AlertDialog.Builder(StatusTagUsersSelectorActivity.this).setTitle(R.string.alert_title)
						.setMessage(R.string.alert_message_load).show();
			}
		});
		call.execute();
	}

	private void loadFromBundle() {
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// With no key or no extras the list stays empty, so no row starts highlighted.
			ArrayList<Integer> tagged_users = bundle.getIntegerArrayList(StatusEditorActivity.TAGGED_USERS_BUNDLE_KEY);
			if (tagged_users != null) {
				tagged_items.addAll(tagged_users);
			}
		}
	}
	
	private class UsersListAdapter extends ArrayAdapter<User> {

		/** One filter for every keystroke, so its queries run in order and the last one is shown. */
		private Filter filter;

		public UsersListAdapter(Context context) {
			// Layout id 0 is passed because getView always inflates its own row layout, so
			// ArrayAdapter never builds a view from it.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			User user = getItem(position);
			
			// Rows are recycled. A row is inflated and its child views are cached in a ViewHolder
			// tag only when there is nothing to reuse; otherwise the cached holder is read back.
			if (convertView == null) {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_addetto, parent, false);
				
				viewholder = new ViewHolder();
				viewholder.pictureView = (ImageView) convertView.findViewById(R.id.row_icon);
	            viewholder.titleView = (TextView) convertView.findViewById(R.id.row_title);
	            viewholder.teamView = (TextView) convertView.findViewById(R.id.row_squadra);
				
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			viewholder.titleView.setText(user.getFirstName() + " " + user.getLastName());
			viewholder.teamView.setText(user.getTeamName());
			
			// Both branches set the background and the title colour, because a recycled row may
			// still carry the colours of a previously tagged user.
			if (tagged_items.contains(user.getId())) {
				convertView.setBackgroundColor(Color.parseColor("#0c95c4"));
				viewholder.titleView.setTextColor(Color.WHITE);
			} else {
				convertView.setBackgroundResource(0);
				viewholder.titleView.setTextColor(Color.BLACK);
			}
			
			// load thumb when showing the view IMPORTANT!
			viewholder.pictureView.setImageDrawable(null);
			
			// Clearing the drawable first keeps a recycled row from showing the previous user's
			// picture while this thumbnail loads. profile_pic serves as the placeholder in the
			// circle options.
			ImageLoader.getInstance().displayImage(user.getThumbnail(), viewholder.pictureView, ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());

			return convertView;
		}
		
		private class ViewHolder {

	        public ImageView pictureView;
	        public TextView titleView;
	        public TextView teamView;
	    }
		
		@Override
		public Filter getFilter() {
			if (filter == null) filter = new Filter() {
				
				private ArrayList<User> found;
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Lowercasing with Locale.US makes matching independent of the device locale.
					// For example, "MAR" becomes "mar" and matches the first name "Marco" or the
					// last name "Di Maria".
					CharSequence lower_constraint = constraint.toString().toLowerCase(Locale.US);
					FilterResults result = new FilterResults();

					// A new list is built for each query, so a list already published to the
					// adapter is never changed by a later query.
					found = new ArrayList<User>();
					
					// An empty query restores every loaded player.
					if (lower_constraint == null || lower_constraint.toString().length() <= 0) {
						found.addAll(players);
					} else {
						// auto-complete emulation
						for (User user : players) {
							// Because of the else-if, a user whose first and last names both match
							// is added once. For example, "an" adds "Andrea Antonelli" a single
							// time.
							if (user.getFirstName().toLowerCase(Locale.US).contains(lower_constraint)) {
								found.add(user);
							} else if (user.getLastName().toLowerCase(Locale.US).contains(lower_constraint)) {
								found.add(user);
							}
						}
					}
					
					result.values = found;
					return result;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The adapter contents are replaced with the list this query found.
					clear();
					// Runs on the UI thread; the clear and addAll replace the rows shown, while
					// players stays untouched.
					addAll((ArrayList<User>) results.values);
					notifyDataSetChanged();
				}
			};
			return filter;
		}
	}
	
	private SearchView.OnQueryTextListener queryTextListener =
			new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A non-empty submit returns true, which marks it as handled so SearchView
                    // takes no default action. The actual filtering happens on each text change.
                    if (query.length() == 0) {
                    	return false;
                    } else {
                    	return true;
                    }
                }
     
                @Override
                public boolean onQueryTextChange(String text) {
                	// Every keystroke refilters the local copy and makes no network request.
                	user_adapter.getFilter().filter(text);
                    return false;
                }
            };
}
