package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one of the company's links shown in the menu. Identity is the id
 * alone: it is the database id and the only field used by equals and hashCode, so a stored link
 * matches the same link read again from the server.
 */
public class LinkItem extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String link;

    public LinkItem() {

    }

    /**
     * Builds a link from a server JSON object. A missing or non-numeric linkID becomes 0.
     */
    public LinkItem(JsonObject json) {
        id = parseInt(getWithEH(json, "linkID"), 0);
        name = getWithEH(json, "name");
        link = getWithEH(json, "link");
    }

    public int getId() { return id; }
    public String getLink() { return link; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LinkItem)) return false;

        LinkItem linkItem = (LinkItem) o;

        return id == linkItem.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
