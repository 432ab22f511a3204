/*
 * Wraps one career entry as JSON and reads its fields through the RemoteObject getters. A missing
 * number field reads as 0, and a missing or JSON-null text field reads as "". Instances are
 * parcelled as their JSON text, so every field present in the source JSON survives being passed
 * between components.
 */
package com.lorlelio.futbolpedia24.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Career extends RemoteObject {

    public Career() {
    }

    public Career(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("id");
    }

    public int getUserId() {
        return getInt("user_id");
    }

    public int getTeamId() {
        return getInt("team_id");
    }

    public String getYear() {
        return getString("year");
    }

    public String getTeamName() {
        return getString("team_name");
    }

    public String getAttendance() {
        return getString("attendance");
    }

    public String getRole() {
        return getString("role");
    }

    public String getSerie() {
        return getString("serie");
    }

    public String getGoals() {
        return getString("goals");
    }


    /**
     * Restores the JSON from the single string that RemoteObject.writeToParcel wrote. Text that
     * does not parse leaves an empty object, so every getter then returns its default.
     */
    public Career(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Career> CREATOR = new Parcelable.Creator<Career>() {
        @Override
        public Career createFromParcel(Parcel source) {
            return new Career(source);
        }

        @Override
        public Career[] newArray(int size) {
            return new Career[size];
        }
    };
}
