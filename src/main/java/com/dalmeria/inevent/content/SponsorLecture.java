package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database link between a sponsor and a lecture it supports. Only the ids of both ends are
 * stored, in the columns lecture_id and sponsor_id.
 */
public class SponsorLecture extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "lecture_id")
    private Lecture lecture;
    @DatabaseField(foreign = true, columnName = "sponsor_id")
    private Sponsor sponsor;

    public SponsorLecture() {

    }

    public SponsorLecture(Lecture lecture, Sponsor sponsor) {
        this.lecture = lecture;
        this.sponsor = sponsor;
    }
}
