package com.dalmeria.inevent.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one lodging (a hotel) that an event offers its people. Identity is
 * lodgingID: it is the database id. As the server lists the user's lodgings, each also carries the
 * user's room, the user's status in it (added, invited, confirmed or rejected) and the roommates.
 */
public class Lodging extends AbstractModel {

    public static final String INVITED = "invited";

    @DatabaseField(id = true, generatedId = false)
    private int lodgingID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String address;
    @DatabaseField
    private String room;
    @DatabaseField
    private String status;
    /**
     * The roommates' names, joined by commas.
     */
    @DatabaseField
    private String roommates;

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
        room = getWithEH(json, "room");
        status = getWithEH(json, "status");
        StringBuilder names = new StringBuilder();
        if (json.has("roommates") && json.get("roommates").isJsonArray()) {
            for (JsonElement roommate : json.getAsJsonArray("roommates")) {
                names.append(names.length() == 0 ? "" : ", ").append(roommate.getAsString());
            }
        }
        roommates = names.toString();
    }

    public int getLodgingID() { return lodgingID; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getRoom() { return room; }
    public String getStatus() { return status; }
    public String getRoommates() { return roommates; }
}
