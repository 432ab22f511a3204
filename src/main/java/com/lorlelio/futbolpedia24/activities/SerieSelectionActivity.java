/*
 * Shows a searchable, possibly nested list of Serie items and returns the name of the leaf the
 * user picks. Items come either from a parcelable list in the launching intent or, when that is
 * absent, from a "series" request. Picking an item with children opens another instance of this
 * screen listing those children. A leaf sets RESULT_OK with its name and finishes, and
 * onActivityResult passes such a result back up each level, so the original caller receives a
 * single result.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.adapters.SerieArrayAdapter;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Serie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SerieSelectionActivity extends ListActivity implements SearchView.OnQueryTextListener {
	/**
	 * Extra key for the list of child series passed to a nested instance.
	 */
	public static final String BUNDLE_SERIESELECTOR_SERIES_KEY = "series";
	/**
	 * Result extra key holding the chosen leaf's name.
	 */
	public static final String BUNDLE_SERIESELECTOR_RESULT_KEY = "name";
	/**
	 * Request code each level uses when it starts a nested level.
	 */
	public static final int INTENT_SERIESELECTION = 101;

	private ListView listView; 
	private SerieArrayAdapter adapter;
	/**
	 * The full list given to the adapter, whether received as an extra or built from the request.
	 */
	private ArrayList<Serie> series;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_serie_selection);
		
		adapter = new SerieArrayAdapter(this); 

		listView = getListView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long rowid) {
				// Here adapter is the AdapterView parameter, which shadows the field of the same
				// name.
				Serie serie = (Serie)adapter.getItemAtPosition(position);
				ArrayList<Serie> series = serie.getSeries();
				
				// A non-empty child list means a deeper level: a serie with 3 children opens a new
				// screen listing those 3.
				if (series.size() > 0) {
					Intent intent = new Intent(SerieSelectionActivity.this, SerieSelectionActivity.class);
					intent.putExtra(BUNDLE_SERIESELECTOR_SERIES_KEY, series);
					startActivityForResult(intent, INTENT_SERIESELECTION);
				} else {
					Intent result = new Intent();
					result.putExtra(BUNDLE_SERIESELECTOR_RESULT_KEY, serie.getName());	        			
					setResult(RESULT_OK, result);
					finish();
				}
				
			}

		});

		Bundle bundle = getIntent().getExtras();

		// Falls back to the request both when there are no extras and when the extras lack the
		// series list.
		if (bundle != null)  {
			this.series = bundle.getParcelableArrayList(BUNDLE_SERIESELECTOR_SERIES_KEY);
			if (this.series != null)
				adapter.setUnfilteredItems(this.series);
			else
				loadSeries();
		} else
			loadSeries();

		SearchView searchView = (SearchView)findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return (query.length() != 0);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Lower-cased with a fixed US locale before filtering; returning false leaves the
				// default handling in place.
				String text = newText.toLowerCase(Locale.US);
				
				adapter.getFilter().filter(text);
				return false;
			}
		});
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Only a successful nested pick is forwarded; on cancel this level stays open so the user
		// can choose again.
		case INTENT_SERIESELECTION:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}			
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Sends a "series" request with no arguments behind a non-cancellable progress dialog. On
	 * success each array element becomes a Serie, and the new list replaces the adapter's
	 * unfiltered items. On failure the dialog closes and the list is left unchanged.
	 */
	private void loadSeries() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.progress_loading_title);
		dialog.setMessage(getString(R.string.progress_serie_message));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		HashMap<String, String> arguments = new HashMap<String, String>();
		Caller call = new Caller(this, Caller.HTTP_GET, "series", arguments, new Caller.onResultListener() {

			@Override
			public void onSuccess(Object result) {

				dialog.dismiss();

				// The result is cast to JSONArray; optJSONObject yields null for a non-object
				// element, and that null is still passed to Serie.
				JSONArray data = (JSONArray)result;

				series = new ArrayList<Serie>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.optJSONObject(i);
					series.add(new Serie(object));       						
				}

				adapter.setUnfilteredItems(series);

			}

			@Override
			public void onFailure(CallResult result) {
				dialog.dismiss();
			}
		});

		call.execute();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}



	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}



	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

}
