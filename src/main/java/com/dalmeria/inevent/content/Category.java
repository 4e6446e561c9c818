package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database entity for one sponsor category. The id is the category's "index" in the
 * server's sponsor list, so the ids also give the order of the categories.
 */
public class Category extends AbstractModel {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;

    public Category() {

    }

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
