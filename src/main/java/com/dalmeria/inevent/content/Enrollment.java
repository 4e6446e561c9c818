package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.PresenceFor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Local database row saying that a person is enrolled in a lecture or an event (presenceFor tells
 * which, targetId is the activityID or the eventID), kept for the presence lists when the server
 * cannot be reached. The person is stored in the column person_id.
 */
public class Enrollment extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private PresenceFor presenceFor;
    @DatabaseField
    private int targetId;
    @DatabaseField(foreign = true, columnName = "person_id")
    private Person person;

    public Enrollment() {

    }

    /**
     * Records that person is enrolled in the lecture (activityID) or event (eventID) targetId.
     */
    public Enrollment(PresenceFor presenceFor, int targetId, Person person) {
        this.presenceFor = presenceFor;
        this.targetId = targetId;
        this.person = person;
    }

    /**
     * The stored people enrolled in the target, by name. A null target gives an empty list.
     */
    public static List<Person> loadEnrolledPersonFromBD(Context context, Integer targetId, PresenceFor presenceFor) throws SQLException {
        return loadEnrolledPersonFromBD(context, targetId, presenceFor, null);
    }

    /**
     * The same, narrowed to one person: the list then holds that person when they are enrolled,
     * and is empty otherwise.
     */
    public static List<Person> loadEnrolledPersonFromBD(Context context, Integer targetId, PresenceFor presenceFor, Person person) throws SQLException {
        if (targetId == null || presenceFor == null) {
            return new ArrayList<Person>();
        }
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

        QueryBuilder<Enrollment, Integer> enrollmentQb = dbHelper.getEnrollmentDao().queryBuilder();
        enrollmentQb.selectColumns("person_id");
        Where<Enrollment, Integer> whereEnrollment = enrollmentQb.where();
        whereEnrollment.eq("presenceFor", presenceFor).and().eq("targetId", targetId);
        if (person != null) {
            whereEnrollment.and().eq("person_id", person.getPersonID());
        }

        Dao<Person, Integer> personDao = dbHelper.getPersonDao();
        QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
        personQb.where().in("personID", enrollmentQb);
        personQb.orderBy("name", true);
        return personQb.query();
    }
}
