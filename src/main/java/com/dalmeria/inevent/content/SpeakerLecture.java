package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database link between a speaker and a lecture the speaker presents. Only the ids of both
 * ends are stored, in the columns speaker_id and lecture_id.
 */
public class SpeakerLecture extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "speaker_id")
    private Speaker speaker;
    @DatabaseField(foreign = true, columnName = "lecture_id")
    private Lecture lecture;

    public SpeakerLecture() {

    }

    public SpeakerLecture(Speaker speaker, Lecture lecture) {
        this.speaker = speaker;
        this.lecture = lecture;
    }

    /**
     * The linked lecture, with only its id filled.
     */
    public Lecture getLecture() {
        return lecture;
    }
}
