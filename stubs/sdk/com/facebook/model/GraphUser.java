/*
 * Stand-in for the Facebook SDK 3 GraphUser: the profile properties ("id", "first_name",
 * "last_name", "birthday", "email") read by the stand-in Request; a missing one reads as null.
 */
package com.facebook.model;

import java.util.Map;

public class GraphUser {

	private final Map<String, Object> properties;

	public GraphUser(Map<String, Object> properties) {
		this.properties = properties;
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

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
