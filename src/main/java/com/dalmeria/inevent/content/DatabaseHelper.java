/*
 * Manages the app's SQLite database through ORMLite: it builds 32 entity tables when the database
 * is first created, migrates them version by version when the schema version rises, and hands out
 * one cached DAO per entity. If the stored version is below MIN_VERSION, or any migration step
 * throws, onUpgrade falls back to forceUpgrade, which drops every table and rebuilds it through
 * onCreate, so stored rows are lost. Migration steps come from the static MigrationHelper:
 * onUpgrade queues each version between the old and new one, then applies each ready step as a
 * table recreate, create, drop or raw SQL. The same table list appears in clearDatabase, onCreate
 * and forceUpgrade and must stay in step with the DAO fields. The static cs field is filled only
 * when onCreate finishes without an SQLException.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Extends ORMLite's OrmLiteSqliteOpenHelper, so Android's open-helper flow calls onCreate when the
 * database is first created and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = "Database";
    /**
     * Lowest stored schema version that onUpgrade migrates step by step; for example, an install
     * at 150 is rebuilt from scratch, while one at 157 has versions 158 through 176 queued.
     */
    public static final int MIN_VERSION = 157;
    /**
     * Schema version passed to the open helper; raising it makes onUpgrade run on the next open
     * for installs with a lower stored version, with oldVersion set to the stored value and
     * newVersion to this one.
     */
    public static final int DATABASE_VERSION = 176;

    /**
     * Static, so every helper instance shares it. It stays null until onCreate creates all 32
     * tables without an SQLException. clearDatabase never assigns it, and onUpgrade assigns it
     * only when forceUpgrade calls onCreate.
     */
    public static ConnectionSource cs = null;

    /**
     * Opens the file harbor.assembly.db with the default cursor factory (null) at
     * DATABASE_VERSION. R.raw.orm_config is the raw resource id that ORMLite reads its table
     * configuration from.
     */
    public DatabaseHelper(Context context) {
        super(context, "harbor.assembly.db", null, DATABASE_VERSION, R.raw.orm_config);
    }

    /**
     * Empties the database by dropping all 32 tables and creating them again, without touching the
     * stored version or calling onCreate. Drops pass ignoreErrors true, so a missing table does
     * not stop the sequence, while createTable throws if a table still exists. An SQLException is
     * only printed, so a failure partway leaves the later tables missing and the caller gets no
     * error.
     */
    public void clearDatabase() {
        // Sets ORMLite's logger level system property to FATAL before the table calls to quiet its
        // logging; the property is process-wide and stays set after this method returns.
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");
        try {
            ConnectionSource connectionSource = this.getConnectionSource();
            TableUtils.dropTable(connectionSource, Person.class, true);
            TableUtils.dropTable(connectionSource, Event.class, true);
            TableUtils.dropTable(connectionSource, PersonEvent.class, true);
            TableUtils.dropTable(connectionSource, Lecture.class, true);
            TableUtils.dropTable(connectionSource, Speaker.class, true);
            TableUtils.dropTable(connectionSource, SpeakerEvent.class, true);
            TableUtils.dropTable(connectionSource, SpeakerLecture.class, true);
            TableUtils.dropTable(connectionSource, Tag.class, true);
            TableUtils.dropTable(connectionSource, PersonTag.class, true);
            TableUtils.dropTable(connectionSource, LectureTag.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, PersonChat.class, true);
            TableUtils.dropTable(connectionSource, Tool.class, true);
            TableUtils.dropTable(connectionSource, Badge.class, true);
            TableUtils.dropTable(connectionSource, Material.class, true);
            TableUtils.dropTable(connectionSource, Meeting.class, true);
            TableUtils.dropTable(connectionSource, PersonMeeting.class, true);
            TableUtils.dropTable(connectionSource, Photo.class, true);
            TableUtils.dropTable(connectionSource, UpdateManager.class, true);
            TableUtils.dropTable(connectionSource, Stream.class, true);
            TableUtils.dropTable(connectionSource, Feed.class, true);
            TableUtils.dropTable(connectionSource, EventTool.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, LinkItem.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Sponsor.class, true);
            TableUtils.dropTable(connectionSource, SponsorLecture.class, true);
            TableUtils.dropTable(connectionSource, PendingRequest.class, true);
            TableUtils.dropTable(connectionSource, Lodging.class, true);
            TableUtils.dropTable(connectionSource, EventPrinter.class, true);
            TableUtils.dropTable(connectionSource, GamificationTask.class, true);
            TableUtils.dropTable(connectionSource, Enrollment.class, true);
            // Creation follows the drop list in the same order; every class dropped above is
            // created again here, so the two lists must change together.
            TableUtils.createTable(connectionSource, Person.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, PersonEvent.class);
            TableUtils.createTable(connectionSource, Lecture.class);
            TableUtils.createTable(connectionSource, Speaker.class);
            TableUtils.createTable(connectionSource, SpeakerEvent.class);
            TableUtils.createTable(connectionSource, SpeakerLecture.class);
            TableUtils.createTable(connectionSource, Tag.class);
            TableUtils.createTable(connectionSource, PersonTag.class);
            TableUtils.createTable(connectionSource, LectureTag.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, PersonChat.class);
            TableUtils.createTable(connectionSource, Tool.class);
            TableUtils.createTable(connectionSource, Badge.class);
            TableUtils.createTable(connectionSource, Material.class);
            TableUtils.createTable(connectionSource, Meeting.class);
            TableUtils.createTable(connectionSource, PersonMeeting.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, UpdateManager.class);
            TableUtils.createTable(connectionSource, Stream.class);
            TableUtils.createTable(connectionSource, Feed.class);
            TableUtils.createTable(connectionSource, EventTool.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, LinkItem.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Sponsor.class);
            TableUtils.createTable(connectionSource, SponsorLecture.class);
            TableUtils.createTable(connectionSource, PendingRequest.class);
            TableUtils.createTable(connectionSource, Lodging.class);
            TableUtils.createTable(connectionSource, EventPrinter.class);
            TableUtils.createTable(connectionSource, GamificationTask.class);
            TableUtils.createTable(connectionSource, Enrollment.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by the open helper when the database is first created, and by forceUpgrade after it
     * drops everything. Tables are created one at a time; the first SQLException stops the rest,
     * is printed and not rethrown, and skips the cs assignment.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Same logger setting as clearDatabase, repeated here because onCreate can run on its own
        // when the database is first created.
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");

        try {
            TableUtils.createTable(connectionSource, Person.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, PersonEvent.class);
            TableUtils.createTable(connectionSource, Lecture.class);
            TableUtils.createTable(connectionSource, Speaker.class);
            TableUtils.createTable(connectionSource, SpeakerEvent.class);
            TableUtils.createTable(connectionSource, SpeakerLecture.class);
            TableUtils.createTable(connectionSource, Tag.class);
            TableUtils.createTable(connectionSource, PersonTag.class);
            TableUtils.createTable(connectionSource, LectureTag.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, PersonChat.class);
            TableUtils.createTable(connectionSource, Tool.class);
            TableUtils.createTable(connectionSource, Badge.class);
            TableUtils.createTable(connectionSource, Material.class);
            TableUtils.createTable(connectionSource, Meeting.class);
            TableUtils.createTable(connectionSource, PersonMeeting.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, UpdateManager.class);
            TableUtils.createTable(connectionSource, Stream.class);
            TableUtils.createTable(connectionSource, Feed.class);
            TableUtils.createTable(connectionSource, EventTool.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, LinkItem.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Sponsor.class);
            TableUtils.createTable(connectionSource, SponsorLecture.class);
            TableUtils.createTable(connectionSource, PendingRequest.class);
            TableUtils.createTable(connectionSource, Lodging.class);
            TableUtils.createTable(connectionSource, EventPrinter.class);
            TableUtils.createTable(connectionSource, GamificationTask.class);
            TableUtils.createTable(connectionSource, Enrollment.class);

            // Assigned last, so a non-null cs means every createTable above returned without
            // throwing.
            DatabaseHelper.cs = connectionSource;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the stored version is lower than DATABASE_VERSION. It either migrates in place
     * through MigrationHelper or rebuilds every table. Any exception in the migration path is
     * caught here and ends in forceUpgrade rather than being rethrown.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, String.format("onUpgrade, oldVersion=[%s], newVersion=[%s]", oldVersion, newVersion));

        // Treat database deletion on versions below 157
        if (oldVersion < MIN_VERSION) {
            // Example: oldVersion 150 with newVersion 176 lands here; forceUpgrade drops and
            // recreates all tables, and the return below skips MigrationHelper entirely.
            Log.d(TAG, "Database too old, rebuilding it...");
            forceUpgrade(db, connectionSource);
            return;
        }

        // Watch for data migration on latest versions
        // Clear migration data
        MigrationHelper.clear();

        // Populate it again
        MigrationHelper.populate();

        // The loop queues every version after the stored one up to the target. With oldVersion 170
        // and newVersion 176, add receives 171 through 176, six versions in all; if oldVersion is
        // not below newVersion, nothing is queued. The increment sits inside the add call in the
        // loop header, so the loop body is empty. Steps are applied in the order the list from
        // getReady holds them.
        try {
            // Add needed updates
            for (int i = oldVersion+1; i <= newVersion; MigrationHelper.add(i++));

            // Get updates ready
            List<Integer> updates = MigrationHelper.getReady();
            // The count is of versions returned by getReady; each one is then looked up with
            // MigrationHelper.get.
            Log.d(TAG, String.format("Found a total of %s update statements", updates.size()));

            // Apply updates
            for (Integer version : updates) {

                // A null result here would throw on the field read below, and the outer catch
                // would turn that into a full rebuild.
                MigrationHelper.Migration DataMigration = MigrationHelper.get(version);

                // The flags are checked in a fixed order, so only one action runs per step:
                // recreate wins over create, create over drop, and drop over statement. A step
                // with no flag set and a null statement does nothing. recreate drops with
                // ignoreErrors true first, so it works when the table is absent, and it discards
                // that table's rows.
                if (DataMigration.recreate) {
                    TableUtils.dropTable(connectionSource, DataMigration.table, true);
                    TableUtils.createTable(connectionSource, DataMigration.table);
                } else if (DataMigration.create) {
                    // Plain createTable throws if the table already exists, which sends control to
                    // the outer catch and a full rebuild.
                    TableUtils.createTable(connectionSource, DataMigration.table);
                } else if (DataMigration.drop) {
                    // With ignoreErrors true, dropping a table that is already gone raises no
                    // error.
                    TableUtils.dropTable(connectionSource, DataMigration.table, true);
                } else if (DataMigration.statement != null) {
                    // Each statement runs under a savepoint inside the upgrade transaction. A
                    // failing statement sends control to the catch block, which rebuilds the
                    // whole database.
                    db.execSQL("SAVEPOINT migration_step");

                    try {
                        // Example: the text "ALTER TABLE a ADD x; ALTER TABLE a ADD y;" splits
                        // into two commands plus a blank trailing piece, which the isEmpty check
                        // skips.
                        Log.d(TAG, String.format("Executing statement: \"%s\"", DataMigration.statement));
                        // execSQL runs one statement, so a step of several runs them one by one.
                        for (String statement : DataMigration.statement.split(";"))
                            if (!statement.trim().isEmpty())
                                db.execSQL(statement);
                    } finally {
                        // Always releases the savepoint, so an exception from execSQL still
                        // propagates to the outer catch, which rebuilds the database.
                        db.execSQL("RELEASE SAVEPOINT migration_step");
                    }
                }

            }
        } catch (Exception e) {
            // Catches Exception, not only SQLException, so a runtime failure such as a null result
            // from MigrationHelper.get also leads to the rebuild.
            e.printStackTrace();
            Log.d(TAG, "Can't migrate databases, bootstrap database, data will be lost.");
            // The rebuild drops every table, including those that steps already run have created
            // or changed, so after a successful onCreate the database has the current schema but
            // no rows.
            forceUpgrade(db, connectionSource);
        }
    }

    /**
     * Drops all 32 tables and then hands off to onCreate, so the rebuilt schema follows onCreate's
     * list. It serves both too-old versions and failed migrations. An SQLException from the drops
     * is printed and returns before onCreate runs, which can leave tables missing.
     */
    private void forceUpgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");

        try {
            // Same table order as the drop list in clearDatabase; a new entity needs an entry here
            // too, or its old table survives the rebuild and onCreate's createTable for it throws.
            TableUtils.dropTable(connectionSource, Person.class, true);
            TableUtils.dropTable(connectionSource, Event.class, true);
            TableUtils.dropTable(connectionSource, PersonEvent.class, true);
            TableUtils.dropTable(connectionSource, Lecture.class, true);
            TableUtils.dropTable(connectionSource, Speaker.class, true);
            TableUtils.dropTable(connectionSource, SpeakerEvent.class, true);
            TableUtils.dropTable(connectionSource, SpeakerLecture.class, true);
            TableUtils.dropTable(connectionSource, Tag.class, true);
            TableUtils.dropTable(connectionSource, PersonTag.class, true);
            TableUtils.dropTable(connectionSource, LectureTag.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, PersonChat.class, true);
            TableUtils.dropTable(connectionSource, Tool.class, true);
            TableUtils.dropTable(connectionSource, Badge.class, true);
            TableUtils.dropTable(connectionSource, Material.class, true);
            TableUtils.dropTable(connectionSource, Meeting.class, true);
            TableUtils.dropTable(connectionSource, PersonMeeting.class, true);
            TableUtils.dropTable(connectionSource, Photo.class, true);
            TableUtils.dropTable(connectionSource, UpdateManager.class, true);
            TableUtils.dropTable(connectionSource, Stream.class, true);
            TableUtils.dropTable(connectionSource, Feed.class, true);
            TableUtils.dropTable(connectionSource, EventTool.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, LinkItem.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Sponsor.class, true);
            TableUtils.dropTable(connectionSource, SponsorLecture.class, true);
            TableUtils.dropTable(connectionSource, PendingRequest.class, true);
            TableUtils.dropTable(connectionSource, Lodging.class, true);
            TableUtils.dropTable(connectionSource, EventPrinter.class, true);
            TableUtils.dropTable(connectionSource, GamificationTask.class, true);
            TableUtils.dropTable(connectionSource, Enrollment.class, true);

            // onCreate also assigns cs on success, so a rebuilt database sets it the same way a
            // new one does.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * One lazily filled DAO per entity, null until its getter first runs. They are instance
     * fields, so each DatabaseHelper keeps its own cache, and clearing or rebuilding tables does
     * not reset them.
     */
    private Dao<Person, Integer> personDao = null;
    private Dao<Event, Integer> eventDao = null;
    private Dao<PersonEvent, Integer> personEventDao = null;
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Speaker, Integer> speakerDao = null;
    private Dao<SpeakerEvent, Integer> speakerEventDao = null;
    private Dao<SpeakerLecture, Integer> speakerLectureDao = null;
    private Dao<Tag, Integer> tagDao = null;
    private Dao<PersonTag, Integer> personTagDao = null;
    private Dao<LectureTag, Integer> lectureTagDao = null;
    private Dao<Chat, Integer> chatDao = null;
    private Dao<PersonChat, Integer> personChatDao = null;
    private Dao<Tool, Integer> toolDao = null;
    private Dao<Badge, Integer> badgeDao = null;
    private Dao<Material, Integer> materialDao = null;
    private Dao<Meeting, Integer> meetingDao = null;
    private Dao<PersonMeeting, Integer> personMeetingDao  = null;
    private Dao<Photo, Integer> photoDao = null;
    private Dao<UpdateManager, Integer> updateManagerDao = null;
    private Dao<Sponsor, Integer> sponsorDao = null;
    private Dao<Stream, Integer> streamDao = null;
    private Dao<Feed, Integer> feedDao = null;
    private Dao<EventTool, Integer> eventToolDao = null;
    private Dao<Notification, Integer> notificationDao = null;
    private Dao<LinkItem, Integer> linkDao = null;
    private Dao<SponsorLecture, Integer> sponsorLectureDao = null;
    private Dao<Category, Integer> categoryDao = null;
    private Dao<PendingRequest, Integer> pendingRequestDao = null;
    private Dao<Lodging, Integer> lodgingDao = null;
    private Dao<EventPrinter, Integer> eventPrinterDao = null;
    private Dao<GamificationTask, Integer> gamificationDao = null;
    private Dao<Enrollment, Integer> enrollmentDao = null;

    // Create the getDao methods of all database object and access the first one to cache locally

    /**
     * Returns the Database Access Object (DAO) for our Person class.
     * It will create it or just give the cached value.
     */
    public Dao<Person, Integer> getPersonDao() throws SQLException {
        // If getDao throws, the field stays null and the next call tries again; after one success,
        // every later call returns the same object.
        if (personDao == null) {
            personDao = getDao(Person.class);
        }
        return personDao;
    }

    /**
     * Same cache-on-first-call pattern as getPersonDao, as are all the getters below.
     */
    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = getDao(Event.class);
        }
        return eventDao;
    }

    public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException {
        if (personEventDao == null) {
            personEventDao = getDao(PersonEvent.class);
        }
        return personEventDao;
    }

    public Dao<Lecture, Integer> getLectureDao() throws SQLException {
        if (lectureDao == null) {
            lectureDao = getDao(Lecture.class);
        }
        return lectureDao;
    }

    public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
        if (speakerDao == null) {
            speakerDao = getDao(Speaker.class);
        }
        return speakerDao;
    }

    /**
     * Sits between the Speaker getters, out of field order; the position of a getter has no effect
     * on behavior.
     */
    public Dao<SponsorLecture, Integer> getSponsorLectureDao() throws SQLException {
        if (sponsorLectureDao == null) {
            sponsorLectureDao = getDao(SponsorLecture.class);
        }
        return sponsorLectureDao;
    }

    public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException {
        if (speakerEventDao == null) {
            speakerEventDao = getDao(SpeakerEvent.class);
        }
        return speakerEventDao;
    }

    public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException {
        if (speakerLectureDao == null) {
            speakerLectureDao = getDao(SpeakerLecture.class);
        }
        return speakerLectureDao;
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        if (tagDao == null) {
            tagDao = getDao(Tag.class);
        }
        return tagDao;
    }

    public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException {
        if (personTagDao == null) {
            personTagDao = getDao(PersonTag.class);
        }
        return personTagDao;
    }

    public Dao<LectureTag, Integer> getLectureTagDao() throws SQLException {
        if (lectureTagDao == null) {
            lectureTagDao = getDao(LectureTag.class);
        }
        return lectureTagDao;
    }

    public Dao<Chat, Integer> getChatDao() throws SQLException {
        if (chatDao == null) {
            chatDao = getDao(Chat.class);
        }
        return chatDao;
    }

    public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException {
        if (personChatDao == null) {
            personChatDao = getDao(PersonChat.class);
        }
        return personChatDao;
    }

    public Dao<Tool, Integer> getToolDao() throws SQLException {
        if (toolDao == null) {
            toolDao = getDao(Tool.class);
        }
        return toolDao;
    }

    public Dao<Badge, Integer> getBadgeDao() throws SQLException {
        if (badgeDao == null) {
            badgeDao = getDao(Badge.class);
        }
        return badgeDao;
    }

    public Dao<Material, Integer> getMaterialDao() throws SQLException {
        if (materialDao == null) {
            materialDao = getDao(Material.class);
        }
        return materialDao;
    }

    public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
        if (meetingDao == null) {
            meetingDao = getDao(Meeting.class);
        }
        return meetingDao;
    }

    public Dao<PersonMeeting, Integer> getPersonMeetingDao() throws SQLException {
        if (personMeetingDao == null) {
            personMeetingDao = getDao(PersonMeeting.class);
        }
        return personMeetingDao;
    }

    public Dao<Photo, Integer> getPhotoDao() throws SQLException {
        if (photoDao == null) {
            photoDao = getDao(Photo.class);
        }
        return photoDao;
    }

    public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException {
        if (updateManagerDao == null) {
            updateManagerDao = getDao(UpdateManager.class);
        }
        return updateManagerDao;
    }

    public Dao<Sponsor, Integer> getSponsorDao() throws SQLException {
        if (sponsorDao == null) {
            sponsorDao = getDao(Sponsor.class);
        }
        return sponsorDao;
    }

    public Dao<Stream, Integer> getStreamDao() throws SQLException {
        if (streamDao == null) {
            streamDao = getDao(Stream.class);
        }
        return streamDao;
    }

    public Dao<Feed, Integer> getFeedDao() throws SQLException {
        if (feedDao == null) {
            feedDao = getDao(Feed.class);
        }
        return feedDao;
    }

    public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
        if (eventToolDao == null) {
            eventToolDao = getDao(EventTool.class);
        }
        return eventToolDao;
    }

    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(Notification.class);
        }
        return notificationDao;
    }

    /**
     * Named getLinkDao but returns the DAO for LinkItem, the class used in the create and drop
     * lists.
     */
    public Dao<LinkItem, Integer> getLinkDao() throws SQLException {
        if (linkDao == null) {
            linkDao = getDao(LinkItem.class);
        }
        return linkDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

    public Dao<PendingRequest, Integer> getPendingRequestDao() throws SQLException {
        if (pendingRequestDao == null) {
            pendingRequestDao = getDao(PendingRequest.class);
        }
        return pendingRequestDao;
    }

    public Dao<Lodging, Integer> getLodgingDao() throws SQLException {
        if (lodgingDao == null) {
            lodgingDao = getDao(Lodging.class);
        }
        return lodgingDao;
    }

    public Dao<EventPrinter, Integer> getEventPrinterDao() throws SQLException {
        if (eventPrinterDao == null) {
            eventPrinterDao = getDao(EventPrinter.class);
        }
        return eventPrinterDao;
    }

    /**
     * Returns the DAO for GamificationTask, although the getter and field names leave out Task.
     */
    public Dao<GamificationTask, Integer> getGamificationDao() throws SQLException {
        if (gamificationDao == null) {
            gamificationDao = getDao(GamificationTask.class);
        }
        return gamificationDao;
    }

    /**
     * Last of 32 getters, one per table in the create lists. A new entity needs a field and getter
     * here as well as entries in clearDatabase, onCreate and forceUpgrade.
     */
    public Dao<Enrollment, Integer> getEnrollmentDao() throws SQLException {
        if (enrollmentDao == null) {
            enrollmentDao = getDao(Enrollment.class);
        }
        return enrollmentDao;
    }
}
