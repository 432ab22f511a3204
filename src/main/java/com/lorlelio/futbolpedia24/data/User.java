/*
 * Wraps a user's JSON and also stores the signed-in user in private SharedPreferences under one
 * key. setUser and clearUser write that key, and getUser reads it back; Caller uses it to attach
 * auth_id and auth_token to every request. Profile getters read fields with the RemoteObject
 * defaults, and a few of them build derived strings or fallbacks.
 */
package com.lorlelio.futbolpedia24.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class User extends RemoteObject {

    private static final String PREFS_USER_STORAGE = "UserPreferences";
    public static String SharedPreferencesUserKey = "USER_DATA";

    public static int USER_TYPE_PLAYER = 0;

    public static int USER_TYPE_AGENT = 1;

    public User() {
    }

    public User(JSONObject data) {
        super(data);
    }

    // Returns null when no user is stored or when the stored text is not valid JSON, and Caller
    // then sends requests without credentials.
    public static User getUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER_STORAGE, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(SharedPreferencesUserKey, null);
        if (jsonString != null) {
            try {
                JSONObject data = new JSONObject(jsonString);
                return new User(data);
            } catch (Exception ignored) { }
        }

        return null;
    }

    public static void setUser(User user, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPreferencesUserKey, user.toJSONString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getUser right after this call already sees the new user.
        editor.apply();
    }

    public static void setUser(JSONObject userData, Context context) {
        User user = new User(userData);
        User.setUser(user, context);
    }

    public static void clearUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SharedPreferencesUserKey);
        editor.apply();
    }

    public int getId() {
        return getInt("id");
    }

    public String getUid() {
        return getString("uid");
    }

    // Built from the numeric id, so id 42 gives "user-42", and a missing id gives "user-0".
    public String getAlias() {
        return String.format("user-%d", getInt("id"));
    }

    public int getType() {
        return getInt("type");
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public String getLastName() {
        return getString("last_name");
    }

    // Missing names read as "", so first name "Ana" with no last name gives "Ana " with a trailing
    // space.
    public String getFullName() {
        return String.format("%s %s", getFirstName(), getLastName());
    }

    public String getEmail() {
        return getString("email");
    }

    // null, not "", when absent, so Caller can send a null token for a stored user that has none.
    public String getAccessToken() {
        return getString("access_token", null);
    }

    public String getHeight() {
        return getString("height");
    }

    public String getWeight() {
        return getString("weight");
    }

    public String getSerie() {
        return getString("serie");
    }

    public String getRole() {
        return getString("role");
    }

    // Parsed as "yyyy-MM-dd" through getDate, so a malformed value gives null, while
    // getBirthdayString returns the raw text.
    public Date getBirthday() {
        return getDate("birthday");
    }

    public String getBirthdayString() {
        return getString("birthday");
    }

    public String getPicture() {
        return getString("picture", null);
    }

    // Falls back to a default avatar address when "thumbnail" is missing or JSON null, so this
    // never returns null.
    public String getThumbnail() {
        String thumbnail = getString("thumbnail", null);
        if (thumbnail == null) {
            return "https://app.api-host.example/avatar/default.jpg";
        } else {
            return thumbnail;
        }
    }

    public int getTeamID() {
        return getInt("team_id");
    }

    public String getTeamName() {
        return getString("team_name");
    }

    public int getCountryID() {
        return getInt("country_id");
    }

    public String getCountryName() {
        return getString("country_name");
    }

    public String getURL() {
        return getString("url");
    }

    /*******************************
     * Parcelable implementation
     */

    protected User(Parcel in) {
        // Restores through RemoteObject's string-based parcel reading, so a user passed between
        // components keeps all its JSON fields.
        super(in);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
