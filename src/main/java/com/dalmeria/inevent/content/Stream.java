package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for the video stream of an activity. Identity is streamID: it is the
 * database id.
 */
public class Stream extends AbstractModel {

    @DatabaseField(id = true, generatedId = false)
    private int streamID;
    @DatabaseField
    private int activityID;
    @DatabaseField
    private String url;

    public Stream() {

    }
}
