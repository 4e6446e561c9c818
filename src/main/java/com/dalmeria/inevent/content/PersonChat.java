package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Local database summary of one conversation: the other person, the event it belongs to and the
 * last message exchanged, in the columns person_id, event_id and lastChat_id.
 */
public class PersonChat extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "person_id")
    private Person person;
    @DatabaseField(foreign = true, columnName = "event_id")
    private Event event;
    @DatabaseField(foreign = true, columnName = "lastChat_id")
    private Chat lastChat;

    public PersonChat() {

    }

    /**
     * lastChat may be null for a conversation with no message yet.
     */
    public PersonChat(Person person, Chat lastChat, Event event) {
        this.person = person;
        this.lastChat = lastChat;
        this.event = event;
    }

    public void setLastChat(Chat lastChat) {
        this.lastChat = lastChat;
    }

    /**
     * Creates the summary, or updates it when it was read from the database.
     */
    public void saveToBD(Context context) {
        try {
            Dao<PersonChat, Integer> dao = ContentHelper.getDbHelper(context).getPersonChatDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
