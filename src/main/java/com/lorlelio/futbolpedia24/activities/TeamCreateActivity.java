/*
 * Lets the user create a team. Countries are loaded from the "countries" request into a spinner.
 * Name, city, district and country are validated, then posted to "team" together with the stored
 * user's id. The created Team is returned with RESULT_OK under RESULT_INTENT_KEY, and the screen
 * closes. A single lazily created ProgressDialog covers the save and is dismissed in onDestroy.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.adapters.CountryArrayAdapter;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Country;
import com.lorlelio.futbolpedia24.data.Team;
import com.lorlelio.futbolpedia24.data.User;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamCreateActivity extends Activity {
    
	/**
	 * Key under which callers read the created Team from the result intent.
	 */
	public static final String RESULT_INTENT_KEY = "team";
	
	private EditText cityField, nameField, districtField;
	private Spinner countrySpinner;
	private CountryArrayAdapter adapter;
	private Button saveButton;
	
	/**
	 * Created by the first showProgress call and reused for every save attempt.
	 */
	private ProgressDialog dialog;
	
	/*
	 * Initialization callbacks
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_create);
		
		// Initialize form fields
		nameField = (EditText) findViewById(R.id.nameField);
		cityField = (EditText) findViewById(R.id.cityField);
		districtField = (EditText) findViewById(R.id.districtField);
		
		// Initialize country spinner from adapter
		adapter = new CountryArrayAdapter(this);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		countrySpinner.setAdapter(adapter);
		
		// Initialize save button action
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				performSave();
			}
		});
		
		// Load country spinner data from remote
		loadCountries();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.team_create, menu);
		return true;
	}

	/*
	 * Handling team data save
	 */

	private void performSave() {

        // Loading data from storage
        final User user = User.getUser(this);
        
		// Store values at the time of the data save attempt.
		final String name = nameField.getText().toString().trim();
		final String city = cityField.getText().toString().trim();
		final String district = districtField.getText().toString().trim();
		final Country country = (Country) countrySpinner.getSelectedItem();
		
		// Errors are cleared before validating, and the checks stop at the first gap, so only one
		// field is flagged per attempt. With an empty name and city, only the name is flagged;
		// once the name is filled in, the next tap flags the city.
		nameField.setError(null);
		cityField.setError(null);
		districtField.setError(null);
		
		// Without a stored user the tap does nothing, and no error is shown.
		if (user == null) {
			return;
		}
		
		if (TextUtils.isEmpty(name)) {
			nameField.setError(getString(R.string.error_name_required));
		}
		else if (TextUtils.isEmpty(city)) {
			cityField.setError(getString(R.string.error_city_required));
		}
		else if (TextUtils.isEmpty(district)) {
			districtField.setError(getString(R.string.error_district_required));
		}
		else if (country == null) {
			Toast.makeText(this, R.string.error_country_required, Toast.LENGTH_SHORT).show();
		}
		else {
			showProgress(true);
			
			// Prepare argument values
	    	final HashMap<String, String> params = new HashMap<String, String>();
	    	params.put("name", name);
	    	params.put("city", city);
	    	params.put("district", district);
	    	// The country and the author are sent as decimal id strings.
	    	params.put("country_id", String.valueOf(country.getId()));
	    	params.put("author_id", String.valueOf(user.getId()));
	    	
	    	// Send team create call to remote
			Caller call = new Caller(this, Caller.HTTP_POST, "team", params, new Caller.onResultListener() {
                
				@Override
                public void onSuccess(Object object) {
					showProgress(false);
					
					JSONObject object_data = (JSONObject) object;
                    
                    // Read output data
					Team team = new Team(object_data);
					
					handleComplete(team);
                }
     
                @Override
                public void onFailure(CallResult result) {
                	showProgress(false);
                	
                	// Error codes above ERROR_GENERIC carry a message that is shown as given;
                	// other codes show the generic save-failed text.
                	if (result.errorcode > CallResult.ERROR_GENERIC) {
                		Toast.makeText(TeamCreateActivity.this, result.message, Toast.LENGTH_SHORT).show();
                	} else {
                		Toast.makeText(TeamCreateActivity.this, R.string.error_save_failed, Toast.LENGTH_SHORT).show();
                	}
                }
            });
            call.execute();
		}
	}

	/*
	 * Visualizing progress of connection and other operations
	 */

	private void showProgress(Boolean show) {
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}
		
		if (show) {
			dialog.show();
		}
		else {
			// hide keeps the dialog for the next save instead of releasing it.
			dialog.hide();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The hidden dialog is released with the screen.
		if (dialog != null) dialog.dismiss();
	}

	/*
	 * Handling user completion
	 */
	
	private void handleComplete(Team team) {
		
		Intent intent_data = new Intent();
		intent_data.putExtra(RESULT_INTENT_KEY, team);
        setResult(RESULT_OK, intent_data);
        
        finish();
	}
	
	private void loadCountries() {
		// Sends no arguments. On failure the spinner stays empty, so every save attempt stops at
		// the country check.
		Caller call = new Caller(this, Caller.HTTP_GET, "countries", null, new Caller.onResultListener() {
            
			@Override
            public void onSuccess(Object object) {
				
                JSONArray object_data = (JSONArray) object;
                JSONObject object_item;
                Country country;
                
                // Countries are appended in server order.
                for (int i=0; i<object_data.length(); i++) {
                	object_item = object_data.optJSONObject(i);
                	country = new Country(object_item);
                	adapter.add(country);
                }
                
                adapter.notifyDataSetChanged();
            }
 
            @Override
            public void onFailure(CallResult result) {
                new AlertDialog.Builder(TeamCreateActivity.this).setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_message_load).show();
            }
        });
        call.execute();
	}
}
