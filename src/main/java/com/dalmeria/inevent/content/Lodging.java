package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one lodging (a hotel) that an event offers its people. Identity is
 * lodgingID: it is the database id.
 */
public class Lodging extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int lodgingID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String address;

    public Lodging() {

    }

    /**
     * Builds a lodging from a server JSON object. Numbers that can't be parsed become 0.
     */
    public Lodging(JsonObject json) {
        lodgingID = parseInt(getWithEH(json, "lodgingID"), 0);
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        name = getWithEH(json, "name");
        address = getWithEH(json, "address");
    }
}
