/*
 * Turns one feed post from the server's JSON object into a database row keyed by feedID, and gives
 * its columns back through getters. The JSON constructor is the only code that sets the columns
 * and nothing here changes a post afterwards, so a changed post means building a new Feed from
 * fresh JSON.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * One post of an event's feed: a text post, a material or a photo, or a post brought in from a
 * social network. type names which ("feed", "material", "photo", "tw", "fb", "is", "ch"). Texts are
 * never null: missing ones are "".
 */
public class Feed extends AbstractModel {

    /**
     * The server's feedID is the primary key (id = true, generatedId = false), so two posts with
     * the same feedID share one row.
     */
    @DatabaseField(id = true, generatedId = false)
    private int feedID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String type;
    /**
     * Epoch seconds, as text.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private String name;
    @DatabaseField
    private String image;
    @DatabaseField
    private String photo;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
    @DatabaseField
    private String picture;
    @DatabaseField
    private String video;
    @DatabaseField
    private String url;
    @DatabaseField
    private String extension;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String externalTitle;
    @DatabaseField
    private String externalPicture;
    @DatabaseField
    private String extraUsername;
    @DatabaseField
    private String extraName;
    @DatabaseField
    private String extraImage;
    @DatabaseField
    private boolean approved;
    @DatabaseField
    private boolean liked;
    @DatabaseField
    private int likes;
    @DatabaseField
    private int comments;
    @DatabaseField
    private int shares;

    /**
     * ORMLite needs this no-argument constructor to build the objects for rows it reads; it fills
     * the fields after building them.
     */
    public Feed() {

    }

    /**
     * Builds a post from a server JSON object. Numbers that can't be parsed become 0, and each
     * flag is true only when its value is exactly "1".
     */
    public Feed(JsonObject json) {
        // A missing or unreadable feedID falls back to 0, so every such post gets the same key 0.
        feedID = parseInt(getWithEH(json, "feedID"), 0);
        eventID = parseInt(getWithEH(json, "eventID"), 0);
        personID = parseInt(getWithEH(json, "personID"), 0);
        type = getWithEH(json, "type");
        // The date is kept as the text the server sent, with no parsing, unlike the counts below.
        date = getWithEH(json, "date");
        name = getWithEH(json, "name");
        image = getWithEH(json, "image");
        photo = getWithEH(json, "photo");
        headline = getWithEH(json, "headline");
        title = getWithEH(json, "title");
        text = getWithEH(json, "text");
        picture = getWithEH(json, "picture");
        video = getWithEH(json, "video");
        url = getWithEH(json, "url");
        extension = getWithEH(json, "extension");
        externalUrl = getWithEH(json, "externalUrl");
        externalTitle = getWithEH(json, "externalTitle");
        externalPicture = getWithEH(json, "externalPicture");
        extraUsername = getWithEH(json, "extraUsername");
        extraName = getWithEH(json, "extraName");
        extraImage = getWithEH(json, "extraImage");
        // Only the exact text "1" sets a flag: "1" gives true, while "0", "true" or a missing
        // value all give false. Calling equals here relies on getWithEH giving "" rather than null
        // for a missing key.
        approved = getWithEH(json, "approved").equals("1");
        liked = getWithEH(json, "liked").equals("1");
        // Each count comes from parseInt with a fallback of 0: "12" gives 12, while "" or "n/a"
        // give 0. A missing count therefore reads the same as a real zero.
        likes = parseInt(getWithEH(json, "likes"), 0);
        comments = parseInt(getWithEH(json, "comments"), 0);
        shares = parseInt(getWithEH(json, "shares"), 0);
    }

    public int getFeedID() { return feedID; }
    public int getEventID() { return eventID; }
    public int getPersonID() { return personID; }
    public String getType() { return type; }
    public String getDate() { return date; }
    public String getName() { return name; }
    public String getImage() { return image; }
    public String getPhoto() { return photo; }
    public String getHeadline() { return headline; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getPicture() { return picture; }
    public String getVideo() { return video; }
    public String getUrl() { return url; }
    public String getExtension() { return extension; }
    public String getExternalUrl() { return externalUrl; }
    public String getExternalTitle() { return externalTitle; }
    public String getExternalPicture() { return externalPicture; }
    public String getExtraUsername() { return extraUsername; }
    public String getExtraName() { return extraName; }
    public String getExtraImage() { return extraImage; }
    public boolean isApproved() { return approved; }
    public boolean isLiked() { return liked; }
    public int getLikes() { return likes; }
    public int getComments() { return comments; }
    public int getShares() { return shares; }
}
