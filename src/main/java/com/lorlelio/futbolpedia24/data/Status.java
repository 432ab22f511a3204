/*
 * Wraps one status post as JSON and builds its author and tagged users and teams from nested
 * members. Missing members give null or empty lists rather than exceptions. Parcelling goes
 * through RemoteObject, so nested data travels inside the same JSON string.
 */
package com.lorlelio.futbolpedia24.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Status extends RemoteObject {

    public static final String INTENT_STATUS_DELETED = "IntentStatusDeleted";

    public Status() {
    }

    public Status(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("id");
    }

    public String getText() {
        return getString("text");
    }

    public User getAuthor() {
        // Returns null when "author" is missing or is not an object, so callers must check it.
        JSONObject author_data = data.optJSONObject("author");
        return (author_data != null) ? new User(author_data) : null;
    }

    public Date getCreatedOn() {
        try {
            // Checking isNull first keeps getString's "" from being parsed. Unlike
            // RemoteObject.getDateTime, this parses with the device locale.
            if (!data.isNull("created_on")) {
                String date_string = getString("created_on");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return df.parse(date_string);
            }
        } catch (ParseException ignored) { }

        return null;
    }

    /**
     * Keeps the array order and returns an empty list, never null, when "tagged_users" is missing
     * or not an array.
     */
    public ArrayList<User> getTaggedUsers() {
        JSONArray tagged_users = data.optJSONArray("tagged_users");
        ArrayList<User> result = new ArrayList<>();

        if (tagged_users != null) {
            for (int i = 0; i < tagged_users.length(); i++) {
                JSONObject item = tagged_users.optJSONObject(i);
                result.add(new User(item));
            }
        }

        return result;
    }

    /**
     * Follows the same rules as getTaggedUsers for "tagged_teams".
     */
    public ArrayList<Team> getTaggedTeams() {
        JSONArray tagged_teams = data.optJSONArray("tagged_teams");
        ArrayList<Team> result = new ArrayList<>();

        if (tagged_teams != null) {
            for (int i = 0; i < tagged_teams.length(); i++) {
                JSONObject item = tagged_teams.optJSONObject(i);
                result.add(new Team(item));
            }
        }

        return result;
    }

    /*******************************
     * Parcelable implementation
     */

    public Status(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            return new Status(source);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
