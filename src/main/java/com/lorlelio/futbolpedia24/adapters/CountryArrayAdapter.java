/*
 * Renders Country items as single-line spinner rows, using the same view for the closed spinner
 * and its drop-down.
 */
package com.lorlelio.futbolpedia24.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.Country;

/**
 * Spinner rows showing the country name.
 */
public class CountryArrayAdapter extends ArrayAdapter<Country> {

	public CountryArrayAdapter(Context context) {
		// The resource 0 goes unused because getView inflates view_spinner_item itself.
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused. The layout's root must be a TextView, because it is cast
			// directly below.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_spinner_item, parent, false);
		}
		((TextView) convertView).setText(getItem(position).getName());
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
