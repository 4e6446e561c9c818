package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Local database entity for one photo of an event's gallery. Identity is photoID: it is the
 * database id. The gallery reads the rows of an event by eventID, newest date first.
 */
public class Photo extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int photoID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String url;
    /**
     * Epoch seconds.
     */
    @DatabaseField
    private long date;

    public Photo() {

    }

    /**
     * Builds a photo from a server JSON object. Numbers that can't be parsed become 0.
     */
    public Photo(JsonObject json) {
        photoID = parseInt(getWithEH(json, "photoID"), 0);
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        url = getWithEH(json, "url");
        date = parseLong(getWithEH(json, "date"), 0);
    }

    /**
     * Adds a photo, already uploaded to url, to the event's gallery. The url goes in the POST body.
     */
    public static void create(String tokenID, int eventID, String url, DefAPI<String> defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "photo.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(eventID));
        helper.addParamForPost("url", url);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * createOrUpdate keys on photoID, so saving again replaces the row of this photo.
     */
    public void saveToBD(Context context) {
        try {
            Dao<Photo, Integer> dao = ContentHelper.getDbHelper(context).getPhotoDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getDate() { return date; }
}
