package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

/**
 * A news item (a message from the event to its people): sent from the app to the whole event, to the
 * people of one activity or to one person; not stored in the database.
 */
public class News extends AbstractModel {

    /**
     * Sends message to everyone in the event. The message goes in the POST body.
     */
    public static void createForEvent(String tokenID, String eventID, String message, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "news.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        helper.addParamForPost("message", message);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Sends message to the people of one activity of the event. The message goes in the POST body.
     */
    public static void createForActivity(String tokenID, String eventID, String activityID, String message, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "news.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        helper.addParamForGet("activityID", activityID);
        helper.addParamForPost("message", message);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Sends message to one person of the event. The message goes in the POST body.
     */
    public static void createForPerson(String tokenID, String eventID, String personID, String message, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "news.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        helper.addParamForGet("personID", personID);
        helper.addParamForPost("message", message);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }
}
