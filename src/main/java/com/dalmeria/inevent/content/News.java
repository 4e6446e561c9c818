package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

/**
 * A news item (a message from the event to its people). Only sending one to a single person is
 * done from the app; not stored in the database.
 */
public class News extends AbstractModel {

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
