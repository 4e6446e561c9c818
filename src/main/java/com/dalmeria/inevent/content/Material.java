package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one material (a downloadable file) of an event or of one of its
 * activities. Identity is materialID: it is the database id.
 */
public class Material extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int materialID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int activityID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;

    public Material() {

    }

    /**
     * Builds a material from a server JSON object. Numbers that can't be parsed become 0.
     */
    public Material(JsonObject json) {
        materialID = parseInt(getWithEH(json, "materialID"), 0);
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        activityID = parseInt(getWithEH(json, "activityID"), 0);
        name = getWithEH(json, "name");
        url = getWithEH(json, "url");
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
}
