package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one notification (a news message) that a person received in an
 * event. Identity is notificationID: it is the database id.
 */
public class Notification extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int notificationID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String message;
    /**
     * Epoch seconds.
     */
    @DatabaseField
    private long date;

    public Notification() {

    }

    /**
     * Builds a notification from a server JSON object. Numbers that can't be parsed become 0.
     */
    public Notification(JsonObject json) {
        notificationID = parseInt(getWithEH(json, "notificationID"), 0);
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        message = getWithEH(json, "message");
        date = parseLong(getWithEH(json, "date"), 0);
    }

    public String getMessage() {
        return message;
    }

    public long getDate() {
        return date;
    }
}
