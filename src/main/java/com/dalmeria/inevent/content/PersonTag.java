package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database link between a person and one of their tags (interests). Only the ids of both
 * ends are stored, in the columns person_id and tag_id.
 */
public class PersonTag extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "person_id")
    private Person person;
    @DatabaseField(foreign = true, columnName = "tag_id")
    private Tag tag;

    public PersonTag() {

    }

    public PersonTag(Person person, Tag tag) {
        this.person = person;
        this.tag = tag;
    }
}
