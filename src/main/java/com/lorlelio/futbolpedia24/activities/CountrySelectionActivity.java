/*
 * Loads the country list from the "countries" endpoint and lets the user pick one, returning its
 * id and name to the calling screen as the activity result. A Caller request runs behind a
 * progress dialog that the user cannot close. On success the JSONArray is kept in countries, the
 * adapter and list view are set up, and refreshList builds the rows. The search view keeps only
 * the entries whose name contains the typed text, ignoring case, and rebuilds the rows from that
 * array through refreshList. refreshList also binds the click handler to the same array, so a row
 * position always indexes the array it was built from; it needs adapter and lv, which are set only
 * after a successful load.
 */
package com.lorlelio.futbolpedia24.activities;

import android.app.AlertDialog;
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

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity che permette di selezionare la propria nazione
 */
public class CountrySelectionActivity extends ListActivity implements SearchView.OnQueryTextListener {

    /**
     * Full array as returned by the server; it stays null until the request succeeds, which is why
     * the search listener checks it before filtering.
     */
    JSONArray countries =null;
    /**
     * Both adapter and lv are assigned only in onSuccess, and refreshList dereferences both, so
     * refreshList must not run before a successful load.
     */
    CountryListAdapter adapter;
    ListView lv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        // The dialog cannot be cancelled by the user, so only the success or failure callback
        // closes it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.progress_loading_title);
        dialog.setMessage("Sto caricando la lista delle nazioni...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // No query parameters are sent. onSuccess casts the result to JSONArray, so the endpoint
        // must return an array.
        Caller call = new Caller(this, Caller.HTTP_GET, "countries", new HashMap<String, String>(), new Caller.onResultListener(){
            
            public void onSuccess(Object data) {
                dialog.dismiss();
                countries = (JSONArray)data;

                // One adapter is created per successful load and reused by every later refreshList
                // call.
                adapter=new CountryListAdapter(getBaseContext());
                lv=getListView();
             // inizializza la lista
             refreshList(countries);
            }

            // On failure the list stays empty and countries stays null, so the search box does
            // nothing.
            public void onFailure(CallResult error) {
                dialog.dismiss();
                new AlertDialog.Builder(CountrySelectionActivity.this).setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_message_load).show();
            } 
        });
        
        // The request starts before the search listener is registered, so text typed before the
        // response arrives reaches the countries == null check.
        call.execute();
        
        SearchView sv = (SearchView)findViewById(R.id.searchView);
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query returns true to mark the submit as handled, and an empty one
                // returns false. Filtering already happens on each text change, so submit adds
                // nothing.
                if(query.length()!=0){
                    return true;
                }
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // Until the data arrives, typing changes nothing and the default handling
                // continues.
                if (countries == null) return false;
                JSONArray filteredCountry;
                if (newText != null && newText.length() >0)
                {

                    //CONTROLLO STRINGA 
                    String constraint = newText.toLowerCase(Locale.US);
                    // Matches go into a new array instead of being removed from countries, so the
                    // full list stays intact for the next query. For example, "ITA" becomes "ita"
                    // and matches "Italia", whose lowercase form contains it.
                    JSONArray found=new JSONArray();
                    for(int i=0;i<countries.length();i++)
                    {
                        
                        try {
                            JSONObject c = countries.getJSONObject(i);

                            //PRELEVO NOME DAL JSON
                            String name = c.getString("name");

                            //LO CONVERTO IN MINUSCOLO
                            name=name.toLowerCase(Locale.US);
                            
                            //SE IL NOME CONTIENE LA STRINGA DI RICERCA AGGIUNGE L'ELEMENTO NELLA LISTA DI OUTPUT
                            if(name.contains(constraint)){
                                found.put(c);
                            }
                        } catch (JSONException e) {
                            // An entry with no string "name" is logged and left out of the
                            // results, and the loop continues with the next entry.
                            e.printStackTrace();
                        };
                    }
                        
                        filteredCountry = found;
                }
                else
                {
                    //ALTRIMENTI VISUALIZZA LA LISTA COMPLETA
                    filteredCountry = countries;
                }
                // aggiorna la lista
                refreshList(filteredCountry);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }
    
    /**
     * Rebuilds the rows from list and re-registers the click listener on that same list, so a
     * clicked position maps to the matching JSON entry even when the list is filtered. A null list
     * leaves the adapter empty.
     */
    public void refreshList(JSONArray list){
        
        // Clearing first removes the rows of the previous query before the new ones are added.
        adapter.clear();

        //AGGIORNO LA LISTA COI NUOVI VALORI
        setListAdapter(adapter);
        if (list != null)
        for(int i=0;i<list.length();i++)
        {
            try {
                JSONObject c = list.getJSONObject(i);
                // An entry without a name keeps its row, so rows stay at the indexes clicks read.
                adapter.add(new CountryItem(c.optString("name")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //AGGIORNO LA LISTA COI NUOVI VALORI
        setListAdapter(adapter);

        //COSA ACCADE QUANDO PREMO SU UN ITEM DELLA LISTA
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
    
                try {
                    Intent in = new Intent(getBaseContext(), TeamActivity.class);
                    // position indexes the list captured by this refreshList call, so a click in a
                    // filtered view returns the filtered country. If "id" or "name" is missing,
                    // the exception is logged and the activity stays open.
                    JSONObject country = list.getJSONObject(position);
                    in.putExtra("id", country.getInt("id"));
                    in.putExtra("name", country.getString("name"));
                    // The intent names TeamActivity but is never started. It only carries "id" and
                    // "name" back to the caller through setResult before finish closes this
                    // screen.
                    setResult(RESULT_OK, in);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both methods return false and do nothing. The search view uses the anonymous listener set in
     * onCreate.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }
  
    /**
     * Shows CountryItem rows using the row_team layout, writing each item's countryName into its
     * nameView.
     */
    public class CountryListAdapter extends ArrayAdapter<CountryItem>
    {

        public CountryListAdapter(Context ctx) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(ctx, 0);
        }

        public Filter getFilter() {
            // Applies the same lowercase substring rule as onQueryTextChange over countries.
            // publishResults then rebuilds the rows from the chosen array through refreshList.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    constraint = constraint.toString().toLowerCase(Locale.US);
                    FilterResults result = new FilterResults();
                    if(constraint != null && constraint.toString().length() > 0){
                        JSONArray found=new JSONArray();
                        for(int i=0;i<countries.length();i++)
                        {

                            try {
                                JSONObject c = countries.getJSONObject(i);

                                //PRELEVO NOME DAL JSON
                                String name = c.getString("name");

                                //LO CONVERTO IN MINUSCOLO
                                name=name.toLowerCase(Locale.US);

                                //SE IL NOME CONTIENE LA STRINGA DI RICERCA AGGIUNGE L'ELEMENTO NELLA LISTA DI OUTPUT
                                if(name.contains(constraint)){
                                    found.put(c);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            };
                        }

                        result.values = found;
                        // count holds the number of matches; for example, 2 names containing "ita"
                        // give count 2.
                        result.count = found.length();
                    }
                    else
                    {
                        //ALTRIMENTI VISUALIZZA LA LISTA COMPLETA
                        result.values = countries;
                        // An empty constraint returns the unfiltered countries array and its full
                        // length.
                        result.count = countries.length();
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Empties the current rows; refreshList clears the adapter again and refills
                    // it from the result array.
                    clear();
                    // Results are JSONArrays, either a filtered copy or countries itself, and are
                    // turned back into rows through refreshList.
                    JSONArray newCountries = (JSONArray) results.values;
                    refreshList(newCountries);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and the layout is inflated only when none is passed
            // in.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.row_team, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.nameView);
            title.setText(getItem(position).countryName);
            return convertView;
        }
    }
    
    /**
     * Holds only the display name. The country id is read from the JSON array by row position when
     * a row is clicked.
     */
    private class CountryItem {
        private String countryName;
        public CountryItem(String countryName){
            this.countryName = countryName;
        }
    }
}
