/*
 * Wraps one league level's JSON and exposes its nested levels as new Serie objects. It can travel
 * in a Parcel through the Parcel constructor and CREATOR.
 */
package com.lorlelio.futbolpedia24.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A league level; its "series" array holds the levels below it.
 */
public class Serie extends RemoteObject {

	public Serie(JSONObject data) {
		super(data);
	}

	public String getName() {
		return getString("name");
	}

	/**
	 * Empty when the serie has no children.
	 */
	public ArrayList<Serie> getSeries() {
		// A fresh list is built on each call, so a caller may change it without affecting this
		// object.
		ArrayList<Serie> result = new ArrayList<Serie>();
		JSONArray series = getArray("series");
		if (series != null) {
			for (int i = 0; i < series.length(); i++) {
				result.add(new Serie(series.optJSONObject(i)));
			}
		}
		return result;
	}

	/*******************************
	 * Parcelable implementation
	 */

	public Serie(Parcel in) {
		super(in);
	}

	/**
	 * Android finds this static field by name when unparcelling, so it has to build a Serie rather
	 * than a plain RemoteObject.
	 */
	public static final Parcelable.Creator<Serie> CREATOR = new Parcelable.Creator<Serie>() {
		@Override
		public Serie createFromParcel(Parcel source) {
			return new Serie(source);
		}

		@Override
		public Serie[] newArray(int size) {
			return new Serie[size];
		}
	};
}
