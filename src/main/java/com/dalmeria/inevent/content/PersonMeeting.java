package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database link between a person and a networking meeting they take part in. Only the ids
 * of both ends are stored, in the columns person_id and meeting_id. No screen writes it yet; the
 * table is created and cleared with the others.
 */
public class PersonMeeting extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "person_id")
    private Person person;
    @DatabaseField(foreign = true, columnName = "meeting_id")
    private Meeting meeting;

    public PersonMeeting() {

    }
}
