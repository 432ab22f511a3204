/*
 * Wraps one notification as JSON and turns its nested "from", "object" and "target" members into
 * typed objects. The numeric "type_id" chooses which RemoteObject subclass wraps each member. The
 * read flag is stored in the JSON as 1 or 0, so a change made through setUnread stays part of the
 * text that is parcelled.
 */
package com.lorlelio.futbolpedia24.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Notification extends RemoteObject {

    public static final int TYPE_USER_TAGGED = 1;
    public static final int TYPE_TEAM_TAGGED = 2;
    public static final int TYPE_FOLLOW = 3;

    public static final String INTENT_NOTIFICATION_READ = "intent-notification-read";
    public static final String INTENT_NOTIFICATION_RECEIVED = "intent-notification-received";

    public Notification() {
    }

    public Notification(JSONObject data) {
        super(data);
    }

    /**
     * optInt backs this, so a missing id gives 0, never null.
     */
    public Integer getId() {
        return getInteger("id");
    }

    public int getType() {
        return getInt("type_id");
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and returns null when the field is missing or does not parse.
     */
    public Date getCreatedOn() {
        return getDateTime("created_on");
    }

    public User getFrom() {
        JSONObject from = data.optJSONObject("from");
        return new User(from);
    }

    /**
     * Type 1 or 2 gives a Status, type 3 gives a User, and any other type gives a plain
     * RemoteObject. Because getType reads a missing "type_id" as 0, such a notification falls to
     * the plain case.
     */
    public RemoteObject getObject() {
        JSONObject object = data.optJSONObject("object");
        if (object != null) {
            switch (getType()) {
                case Notification.TYPE_USER_TAGGED:
                    return new Status(object);
                case Notification.TYPE_TEAM_TAGGED:
                    return new Status(object);
                case Notification.TYPE_FOLLOW:
                    return new User(object);
                default:
                    return new RemoteObject(object);
            }
        } else {
            return null;
        }
    }

    /**
     * Only type 2 gives a Team. Every other type, including 1, wraps the target as a plain
     * RemoteObject.
     */
    public RemoteObject getTarget() {
        JSONObject target = data.optJSONObject("target");
        if (target != null) {
            switch (getType()) {
                case Notification.TYPE_TEAM_TAGGED:
                    return new Team(target);
                default:
                    return new RemoteObject(target);
            }
        } else {
            return null;
        }
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * Only the exact value 1 counts as unread, so a missing field or any other number reads as
     * read.
     */
    public Boolean isUnread() {
        return getInt("unread") == 1;
    }

    public void setUnread(Boolean unread) {
        putInt("unread", unread ? 1 : 0);
    }

    public Notification(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
