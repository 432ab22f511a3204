/*
 * Base class for the app's server-backed models. It keeps the server's JSON object and reads and
 * writes single fields in it with fallbacks instead of exceptions. Subclasses add named getters on
 * top of these helpers and reuse the Parcelable code, which sends the whole object as one JSON
 * string. Mutations change data in place, so a change survives parcelling and toJSONString.
 */
package com.lorlelio.futbolpedia24.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteObject implements Parcelable {

    /**
     * Subclasses read nested members from this directly. The JSON(JSONObject) constructor stores
     * the given object without copying it, so later writes also show up in the caller's object.
     */
    protected JSONObject data;

    public RemoteObject() {
        data = new JSONObject();
    }

    public RemoteObject(JSONObject data) {
        this.data = data;
    }

    public String toJSONString() {
        return data.toString();
    }

    public int getInt(String field) {
        return data.optInt(field);
    }

    public int getInt(String field, int defaultValue) {
        return data.optInt(field, defaultValue);
    }

    /**
     * put returns the same object. A value that the JSON library rejects, such as NaN given to
     * putDouble, is ignored and leaves the field unchanged.
     */
    public void putInt(String field, int value) {
        try {
            data = data.put(field, value);
        } catch (Exception ignored) { }
    }

    /**
     * This does not return null: a missing or non-numeric field gives 0.
     */
    public Integer getInteger(String field) {
        return data.optInt(field);
    }

    public Integer getInteger(String field, Integer defaultValue) {
        return data.optInt(field, defaultValue);
    }

    public void putInteger(String field, Integer value) {
        try {
            data = data.put(field, value);
        } catch (JSONException ignored) { }
    }

    /**
     * A missing or non-numeric field gives NaN, not null.
     */
    public Double getDouble(String field) {
        return data.optDouble(field);
    }
    public Double getDouble(String field, Double defaultValue) {
        return data.optDouble(field, defaultValue);
    }

    public void putDouble(String field, Double value) {
        try {
            data = data.put(field, value);
        } catch (Exception ignored) { }
    }

    /**
     * isNull is true for both a missing key and JSON null, so each case returns "" rather than the
     * text "null".
     */
    public String getString(String field) {
        return (data.isNull(field)) ? "" : data.optString(field);
    }

    /**
     * A missing or JSON-null field returns defaultValue, even when defaultValue is null, as
     * User.getAccessToken relies on.
     */
    public String getString(String field, String defaultValue) {
        return (!data.isNull(field)) ? data.optString(field, defaultValue) : defaultValue;
    }

    /**
     * On Android's JSONObject, putting a null value removes the key instead of storing JSON null.
     */
    public void putString(String field, String value) {
        try {
            data = data.put(field, value);
        } catch (Exception ignored) { }
    }

    public Boolean getBoolean(String field) {
        return data.optBoolean(field);
    }

    public Boolean getBoolean(String field, Boolean defaultValue) {
        return data.optBoolean(field, defaultValue);
    }

    public void putBoolean(String field, Boolean value) {
        try {
            data = data.put(field, value);
        } catch (Exception ignored) { }
    }

    /**
     * Parses "yyyy-MM-dd", so "2001-03-15" gives midnight of that day. Trailing text is ignored,
     * so "2001-03-15 10:20:00" also gives midnight. A missing, null or malformed value returns
     * null. A new formatter is made on each call, so no SimpleDateFormat instance is shared
     * between threads.
     */
    public Date getDate(String field) {
        String dateString = data.optString(field, null);
        Date result = null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (dateString != null) {
            try {
                result = formatter.parse(dateString);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Uses the same rules as getDate with a time part: "2001-03-15 10:20:00" parses to that minute
     * and second, and anything unparseable gives null.
     */
    public Date getDateTime(String field) {
        String dateString = data.optString(field, null);
        Date result = null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (dateString != null) {
            try {
                result = formatter.parse(dateString);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public JSONArray getArray(String field) {
        return data.optJSONArray(field);
    }

    /*******************************
     * Parcelable implementation
     */

    public RemoteObject(Parcel in) {
        // Subclasses pass their Parcel here, so each of them restores itself the same way.
        readFromParcel(in);
    }

    /**
     * Any failure, including a null string, falls back to an empty object, so getters keep working
     * and return their defaults.
     */
    public void readFromParcel(Parcel in) {
        String jsonString = in.readString();
        try {
            data = new JSONObject(jsonString);
        } catch (Exception e) {
            data = new JSONObject();
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object is sent as one string, so its size grows with the JSON.
        dest.writeString(data.toString());
    }

    public static final Creator<RemoteObject> CREATOR = new Creator<RemoteObject>() {
        @Override
        public RemoteObject createFromParcel(Parcel source) {
            return new RemoteObject(source);
        }

        @Override
        public RemoteObject[] newArray(int size) {
            return new RemoteObject[size];
        }
    };
}
