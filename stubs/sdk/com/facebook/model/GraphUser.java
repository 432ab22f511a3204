/*
 * Stand-in for the Facebook SDK 3 GraphUser. A read-only set of profile properties ("id",
 * "first_name", "last_name", "birthday", "email") filled by the stand-in Request; a property
 * that is missing reads as null.
 */
package com.facebook.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphUser {

	private final Map<String, Object> properties;

	public GraphUser(Map<String, Object> properties) {
		this.properties = new LinkedHashMap<String, Object>(properties);
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getFirstName() {
		return (String) properties.get("first_name");
	}

	public String getLastName() {
		return (String) properties.get("last_name");
	}

	public String getBirthday() {
		return (String) properties.get("birthday");
	}

	/** The named property, or null when the account does not have it. */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public String toString() {
		return "GraphUser" + properties;
	}
}
