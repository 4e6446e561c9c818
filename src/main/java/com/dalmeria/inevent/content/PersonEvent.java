package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database link between a person and an event whose people list named them. Only the ids of
 * both ends are stored, in the columns person_id and event_id.
 */
public class PersonEvent extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "person_id")
    private Person person;
    @DatabaseField(foreign = true, columnName = "event_id")
    private Event event;

    public PersonEvent() {

    }

    public PersonEvent(Person person, Event event) {
        this.person = person;
        this.event = event;
    }
}
