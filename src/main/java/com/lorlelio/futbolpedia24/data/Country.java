package com.lorlelio.futbolpedia24.data;

import org.json.JSONObject;

/**
 * A country as the server sends it.
 */
public class Country extends RemoteObject {

	public Country(JSONObject data) {
		super(data);
	}

	public int getId() {
		return getInt("id");
	}

	public String getName() {
		return getString("name");
	}
}
