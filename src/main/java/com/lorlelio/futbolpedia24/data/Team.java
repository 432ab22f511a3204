/*
 * Wraps a team's JSON for its id and name, and can be parcelled through the Parcel constructor and
 * CREATOR.
 */
package com.lorlelio.futbolpedia24.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A team as the server sends it.
 */
public class Team extends RemoteObject {

	public Team(JSONObject data) {
		super(data);
	}

	public int getID() {
		return getInt("id");
	}

	public String getName() {
		return getString("name");
	}

	/*******************************
	 * Parcelable implementation
	 */

	public Team(Parcel in) {
		super(in);
	}

	/**
	 * Required by Parcelable: unparcelling looks up this field to rebuild a Team from the Parcel.
	 */
	public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
		@Override
		public Team createFromParcel(Parcel source) {
			return new Team(source);
		}

		@Override
		public Team[] newArray(int size) {
			return new Team[size];
		}
	};
}
