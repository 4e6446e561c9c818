package com.dalmeria.inevent.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Local database entity for one chat message between two people of an event. Identity is chatID.
 * The date is kept as the server sends it, in epoch seconds.
 */
public class Chat extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int chatID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int senderID;
    @DatabaseField
    private int receiverID;
    @DatabaseField
    private String message;
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean viewed;

    // Not stored: set on a message shown while it is still on its way to the server.
    private boolean sending = false;

    public Chat() {

    }

    /**
     * A message between the two people; the event is not known here, so eventID stays 0.
     */
    public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed) {
        this.chatID = chatID;
        this.senderID = sender != null ? sender.getPersonID() : 0;
        this.receiverID = receiver != null ? receiver.getPersonID() : 0;
        this.message = message;
        this.date = date;
        this.viewed = viewed;
    }

    /**
     * Builds a message from a server JSON object. chatID must parse as an integer, or the
     * constructor throws. Missing numbers become 0 and viewed is true only for "1".
     */
    public Chat(JsonObject json) {
        chatID = Integer.parseInt(getWithEH(json, "chatID"));
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        senderID = parseInt(getWithEH(json, "senderID"), 0);
        receiverID = parseInt(getWithEH(json, "receiverID"), 0);
        message = getWithEH(json, "message");
        date = parseLong(getWithEH(json, "date"), 0);
        viewed = getWithEH(json, "viewed").equals("1");
    }

    /**
     * Sends a message from the user to the receiver; the reply's data[0] is the stored message
     * (chatID, senderID, message, date, viewed).
     */
    public static void create(Person user, Event event, Person receiver, String message, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "chat.create");
        helper.addParamForGet("tokenID", user.getTokenID());
        helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        helper.addParamForGet("personID", String.valueOf(receiver.getPersonID()));
        helper.addParamForPost("message", message);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Marks the message as read (or unread) and tells the server in the background; its answer
     * is not awaited.
     */
    public void setViewed(boolean viewed, String tokenID, Event event, final Context context) {
        this.viewed = viewed;
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "chat.edit");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", event != null ? String.valueOf(event.getEventID()) : null);
        helper.addParamForGet("chatID", String.valueOf(chatID));
        helper.addParamForGet("key", "viewed");
        helper.addParamForPost("value", viewed ? "1" : "0");
        DefAPI defAPI = new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String raw) {
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void bitmapDelegate(Bitmap bitmap, int width, int height) {
            }
        });
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public int getChatID() { return chatID; }
    public int getSenderID() { return senderID; }
    public String getMessage() { return message; }
    public long getDate() { return date; }
    public boolean isViewed() { return viewed; }
}
