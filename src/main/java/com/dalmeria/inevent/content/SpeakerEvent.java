package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database link between a speaker and an event the speaker takes part in. Only the ids of
 * both ends are stored, in the columns speaker_id and event_id.
 */
public class SpeakerEvent extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "speaker_id")
    private Speaker speaker;
    @DatabaseField(foreign = true, columnName = "event_id")
    private Event event;

    public SpeakerEvent() {

    }

    public SpeakerEvent(Speaker speaker, Event event) {
        this.speaker = speaker;
        this.event = event;
    }
}
