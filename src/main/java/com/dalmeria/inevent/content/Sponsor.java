package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

/**
 * Local database entity for one sponsor of an event. Identity is sponsorID alone: it is the
 * database id and the only field used by equals and hashCode. The category is a foreign row
 * (column category_id); a sponsor read from the database holds a Category with only its id
 * filled, so readers load the full row themselves. The tags are kept as the JSON array text the
 * server sent.
 */
public class Sponsor extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int sponsorID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String website;
    @DatabaseField
    private String logo;
    @DatabaseField
    private int position;
    @DatabaseField
    private String tags;
    @DatabaseField(foreign = true, columnName = "category_id")
    private Category category;

    public Sponsor() {

    }

    /**
     * Builds a sponsor from a server JSON object, with no category: callers set it from the list
     * the sponsor came in. sponsorID must parse as an integer, or the constructor throws. A missing
     * eventID or position becomes 0, missing texts become "", and a missing "tags" array becomes
     * "[]".
     */
    public Sponsor(JsonObject json) {
        sponsorID = Integer.parseInt(getWithEH(json, "sponsorID"));
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        companyName = getWithEH(json, "companyName");
        website = getWithEH(json, "website");
        logo = getWithEH(json, "logo");
        position = parseInt(getWithEH(json, "position"), 0);
        JsonElement tagArray = json.get("tags");
        tags = (tagArray != null && tagArray.isJsonArray()) ? tagArray.toString() : "[]";
    }

    public void saveToBD(Context context) {
        try {
            Dao<Sponsor, Integer> dao = ContentHelper.getDbHelper(context).getSponsorDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tags the server sent with this sponsor, in its order. Unreadable tag text gives an empty
     * list, and an entry without a numeric tagID is skipped.
     */
    public List<Tag> getTagList() {
        return Tag.fromJsonArray(tags);
    }

    public int getSponsorID() { return sponsorID; }
    public String getCompanyName() { return companyName; }
    public String getWebsite() { return website; }
    public String getLogo() { return logo; }
    public int getPosition() { return position; }
    public Category getCategory() { return category; }
    public void setCategory(Category category) { this.category = category; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sponsor)) return false;

        Sponsor sponsor = (Sponsor) o;

        return sponsorID == sponsor.sponsorID;
    }

    @Override
    public int hashCode() {
        return sponsorID;
    }
}
