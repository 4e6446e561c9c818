package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

/**
 * One comment on a lecture, as the server lists it (not stored locally). date is in epoch seconds
 * and approved is "1" once a moderator approved the comment, "0" while it waits.
 */
public class Comment extends AbstractModel {

    private int commentID;
    private int personID;
    private String name = "";
    private String image = "";
    private String text = "";
    private long date;
    private String approved = "0";

    public Comment() {

    }

    /**
     * Builds a comment from a server JSON object. Missing numbers become 0 and a missing approved
     * becomes "0".
     */
    public Comment(JsonObject json) {
        commentID = parseInt(getWithEH(json, "commentID"), 0);
        personID = parseInt(getWithEH(json, "personID"), 0);
        name = getWithEH(json, "name");
        image = getWithEH(json, "image");
        text = getWithEH(json, "text");
        date = parseLong(getWithEH(json, "date"), 0);
        approved = getWithEH(json, "approved");
        if (approved.equals("")) {
            approved = "0";
        }
    }

    /**
     * Posts a comment on the lecture as the token's person.
     */
    public static void create(String tokenID, String activityID, String text, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "comment.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", activityID);
        helper.addParamForPost("text", text);
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    public void remove(String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "comment.remove");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("commentID", String.valueOf(getCommentID()));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    public int getCommentID() { return commentID; }
    public int getPersonID() { return personID; }
    public String getName() { return name; }
    public String getImage() { return image; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public long getDate() { return date; }
    public String getApproved() { return approved; }
    public void setApproved(String approved) { this.approved = approved; }
}
