/*
 * Shows Serie items as rows of names and supports case-insensitive substring search over a
 * separate master list. setUnfilteredItems stores that master list and adds it to the list the
 * adapter displays. The Filter matches against the master list and replaces the displayed contents
 * in publishResults. The master list has to be set before any filtering runs, because
 * performFiltering iterates it directly.
 */
package com.lorlelio.futbolpedia24.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.Serie;

import java.util.ArrayList;
import java.util.Locale;

public class SerieArrayAdapter extends ArrayAdapter<Serie> {
    /**
     * Master list that every filter pass reads from; the displayed list inside ArrayAdapter is
     * rebuilt from it each time.
     */
    private ArrayList<Serie> unfiltered_items;

    public SerieArrayAdapter(Context context) {
        super (context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // row_team is inflated only when nothing is recycled; nameView is looked up on every call,
        // since no holder is cached.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_team, parent, false);
        }
        TextView title = (TextView)convertView.findViewById(R.id.nameView);
        title.setText(getItem(position).getName());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filter) {
                FilterResults filter_results = new FilterResults();

                if (filter != null && filter.length() > 0) {
                    // Both sides are lowercased with Locale.US, so matching ignores case whatever
                    // the device locale is; "ser" matches "Serie A".
                    String search_string = filter.toString().toLowerCase(Locale.US);

                    ArrayList<Serie> matching_values = new ArrayList<Serie>();
                    for (Serie serie : unfiltered_items) {
                        if (serie.getName().toLowerCase(Locale.US).contains(search_string)) {
                            matching_values.add(serie);
                        }
                    }
                    filter_results.values = matching_values;
                    filter_results.count = matching_values.size();
                } else {
                    // A null or empty query returns the whole master list rather than nothing.
                    filter_results.values = unfiltered_items;
                    filter_results.count = unfiltered_items.size();
                }

                return filter_results;

            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                clear();
                addAll((ArrayList<Serie>)filterResults.values);
                // A count of zero invalidates the data set instead of reporting a change.
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        };
    }

    public ArrayList<Serie> getUnfilteredItems() {
        return unfiltered_items;
    }

    /**
     * Keeps the caller's list object itself and appends it to whatever is already displayed,
     * without clearing it first.
     */
    public void setUnfilteredItems(ArrayList<Serie> unfiltered_items) {
        this.unfiltered_items = unfiltered_items;
        addAll(this.unfiltered_items);
        notifyDataSetChanged();
    }
}
