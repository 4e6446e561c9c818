package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Local database link between a lecture and one of its tags. Only the ids of both ends are
 * stored, in the columns lecture_id and tag_id.
 */
public class LectureTag extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = "lecture_id")
    private Lecture lecture;
    @DatabaseField(foreign = true, columnName = "tag_id")
    private Tag tag;

    public LectureTag() {

    }

    public LectureTag(Lecture lecture, Tag tag) {
        this.lecture = lecture;
        this.tag = tag;
    }

    /**
     * Creates the link, or updates it when it was read from the database.
     */
    public void saveToBD(Context context) {
        try {
            Dao<LectureTag, Integer> dao = ContentHelper.getDbHelper(context).getLectureTagDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
