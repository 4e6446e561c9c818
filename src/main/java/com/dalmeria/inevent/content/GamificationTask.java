package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one gamification mission of an event. Identity is gamificationID.
 */
public class GamificationTask extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int gamificationID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private int points;

    public GamificationTask() {

    }

    /**
     * Builds a mission from a server JSON object. gamificationID must parse as an integer, or the
     * constructor throws; a missing eventID or points becomes 0.
     */
    public GamificationTask(JsonObject json) {
        gamificationID = Integer.parseInt(getWithEH(json, "gamificationID"));
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        name = getWithEH(json, "name");
        description = getWithEH(json, "description");
        points = parseInt(getWithEH(json, "points"), 0);
    }

    public int getGamificationID() {
        return gamificationID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPoints() {
        return points;
    }
}
