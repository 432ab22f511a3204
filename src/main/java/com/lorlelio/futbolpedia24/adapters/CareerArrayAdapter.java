/*
 * Wraps Career items in an ArrayAdapter built with a row layout id of 0 and adds no behaviour of
 * its own.
 */
package com.lorlelio.futbolpedia24.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorlelio.futbolpedia24.data.Career;

public class CareerArrayAdapter extends ArrayAdapter<Career> {
    public CareerArrayAdapter(Context context) {
        super (context, 0);
    }
}
