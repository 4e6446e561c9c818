/*
 * Represents one question posted by a person on an activity, filled from either an org.json or a
 * Gson JSON object. It also sends create, approval and removal requests. Each request builds an
 * HttpClientHelper with an action and tokenID as GET parameters, adds its own parameters, and
 * hands it to the given DefAPI together with that api's delegate receiver.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Every field in both constructors is read through the inherited getWithEH.
 */
public class Question extends AbstractModel {

    private int questionID;

    private String personID;

    private String name;

    private String image;

    private String headline;

    private String text;

    /**
     * Votes, upvoted and approved are stored as the strings read from JSON and are not parsed to
     * numbers or booleans.
     */
    private String votes;

    private String upvoted;

    private String approved;

    private long date;

    public Question () {

    }

    /**
     * questionID and date go through Integer.parseInt and Long.parseLong, so a value that is not a
     * plain number makes this constructor throw NumberFormatException.
     */
    public Question(JSONObject object) {
        this.questionID = Integer.parseInt(getWithEH(object, "questionID"));
        this.personID = getWithEH(object, "personID");
        this.name = getWithEH(object, "name");
        this.image = getWithEH(object, "image");
        this.headline = getWithEH(object, "headline");
        this.text = getWithEH(object, "text");
        this.votes = getWithEH(object, "votes");
        this.upvoted = getWithEH(object, "upvoted");
        this.approved = getWithEH(object, "approved");
        this.date = Long.parseLong(getWithEH(object, "date"));
    }

    /**
     * Mirrors the org.json constructor field for field for a Gson JsonObject, with the same
     * parsing and the same failure on a non-numeric questionID or date.
     */
    public Question(JsonObject object) {
        this.questionID = Integer.parseInt(getWithEH(object, "questionID"));
        this.personID = getWithEH(object, "personID");
        this.name = getWithEH(object, "name");
        this.image = getWithEH(object, "image");
        this.headline = getWithEH(object, "headline");
        this.text = getWithEH(object, "text");
        this.votes = getWithEH(object, "votes");
        this.upvoted = getWithEH(object, "upvoted");
        this.approved = getWithEH(object, "approved");
        this.date = Long.parseLong(getWithEH(object, "date"));
    }

    /**
     * Needs no instance; lectureID is sent as the activityID GET parameter, and text is the only
     * POST parameter.
     */
    public static void create (String tokenID, String lectureID, String text, DefAPI api) {
        HttpClientHelper http = new HttpClientHelper("events-api.example");
        http.addParamForGet("action", "question.create");
        http.addParamForGet("tokenID", tokenID);
        http.addParamForGet("activityID", lectureID);
        http.addParamForPost("text", text);
        api.newRequest(http, 1, api.getDelegateReceiver());
    }

    /**
     * Sets the approved key to "1" on the server only; the local approved field keeps its old
     * value until setApproved is called.
     */
    public void approve (String tokenID, DefAPI api) {
        HttpClientHelper http = new HttpClientHelper("events-api.example");
        http.addParamForGet("action", "question.edit");
        http.addParamForGet("tokenID", tokenID);
        http.addParamForGet("questionID", String.valueOf(getQuestionID()));
        http.addParamForGet("key", "approved");
        http.addParamForPost("value", "1");
        api.newRequest(http, 1, api.getDelegateReceiver());
    }

    /**
     * Same request as approve but with the value "0", so the two differ only in that POST
     * parameter.
     */
    public void disapprove (String tokenID, DefAPI api) {
        HttpClientHelper http = new HttpClientHelper("events-api.example");
        http.addParamForGet("action", "question.edit");
        http.addParamForGet("tokenID", tokenID);
        http.addParamForGet("questionID", String.valueOf(getQuestionID()));
        http.addParamForGet("key", "approved");
        http.addParamForPost("value", "0");
        api.newRequest(http, 1, api.getDelegateReceiver());
    }

    /**
     * Sends no POST parameters and passes 0 to newRequest, where the other requests pass 1.
     */
    public void remove (String tokenID, DefAPI api) {
        HttpClientHelper http = new HttpClientHelper("events-api.example");
        http.addParamForGet("action", "question.remove");
        http.addParamForGet("tokenID", tokenID);
        http.addParamForGet("questionID", String.valueOf(getQuestionID()));
        api.newRequest(http, 0, api.getDelegateReceiver());
    }

    public int getQuestionID() {
        return questionID;
    }

    /**
     * Changing the ID redirects later approve, disapprove and remove calls to that question, since
     * they read it through getQuestionID.
     */
    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getUpvoted() {
        return upvoted;
    }

    public void setUpvoted(String upvoted) {
        this.upvoted = upvoted;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    /**
     * Holds the value parsed with Long.parseLong from the date field, or whatever setDate stored
     * last.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

}
