/*
 * Tests DatabaseHelper's schema creation and its upgrade from version 157 on a Robolectric SQLite
 * database. Each upgrade test first builds a current database, then drops the columns added after
 * 157 and sets the version back to 157. It then closes the database and reopens it with a new
 * helper, so that opening it runs the upgrade. One test checks that a data row survives a
 * step-by-step upgrade. The other forces a step to fail and checks that the helper still ends at
 * the current version with every added column present.
 */
package com.dalmeria.inevent.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.inevent.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * The tables a fresh install must have; the test only checks that each one exists, so extra
     * tables do not fail it.
     */
    private static final String[] TABLES = {"person", "event", "personevent", "lecture", "speaker", "speakerevent",
            "speakerlecture", "tag", "persontag", "lecturetag", "chat", "personchat", "tool", "badge", "material",
            "meeting", "personmeeting", "photo", "updatemanager", "stream", "feed", "eventtool", "notification",
            "linkitem", "category", "sponsor", "sponsorlecture", "pendingrequest", "lodging", "eventprinter",
            "gamificationtask", "enrollment"};

    /** The columns that the steps after version 157 add. */
    private static final String[][] ADDED_AFTER_157 = {{"event", "companyLevel"}, {"event", "systemLevel"},
            {"person", "asciiName"}, {"person", "asciiUsername"}, {"person", "asciiEmail"},
            {"person", "asciiFeedbackAnswer"}, {"lecture", "lockOperations"}, {"person", "facebook"},
            {"person", "twitter"}, {"person", "linkedIn"}, {"person", "instagram"}, {"person", "website"},
            {"sponsor", "position"}, {"person", "companyUser"}, {"person", "companyAdmin"}, {"person", "guestsJson"}};

    @After
    public void reset() throws Exception {
        TestServer.reset();
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();

        Set<String> tables = new HashSet<>();
        // sqlite_master lists every schema object; filtering on type 'table' leaves out indexes,
        // views and triggers.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        while (cursor.moveToNext())
            tables.add(cursor.getString(0));
        cursor.close();

        for (String table : TABLES)
            assertTrue(table, tables.contains(table));
        // A fresh install already reports the current version, so SQLiteOpenHelper runs no upgrade
        // the next time it is opened.
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        helper.close();
    }

    @Test
    public void upgradeFrom157KeepsTheDataAndAddsTheColumns() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Dropping each added column rolls the schema back to its version-157 shape, so every
        // upgrade step has a column to add.
        for (String[] column : ADDED_AFTER_157)
            db.execSQL("ALTER TABLE `" + column[0] + "` DROP COLUMN " + column[1]);
        // A marker row: if the upgrade fell back to rebuilding the database, this row would be
        // gone and the assertion below would fail.
        db.execSQL("INSERT INTO lecture (activityID, name) VALUES (?, ?)", new Object[]{7, "Opening"});
        // With version 157 stored and the helper closed, the next getWritableDatabase call makes
        // SQLiteOpenHelper upgrade from 157 to DATABASE_VERSION.
        db.setVersion(157);
        helper.close();

        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT name FROM lecture WHERE activityID = ?", new String[]{"7"});
        assertTrue("the upgrade rebuilt the database", cursor.moveToFirst());
        assertEquals("Opening", cursor.getString(0));
        cursor.close();
        // Each SELECT throws if its column is missing, so opening and closing the cursor is the
        // whole check.
        for (String[] column : ADDED_AFTER_157) {
            cursor = db.rawQuery("SELECT " + column[1] + " FROM `" + column[0] + "`", null);
            cursor.close();
        }
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        helper.close();
    }

    @Test
    public void aFailingUpgradeStepRebuildsTheDatabase() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Step 158 adds event.companyLevel, which this database has already, so it fails.
        for (String[] column : ADDED_AFTER_157)
            if (!column[0].equals("event"))
                db.execSQL("ALTER TABLE `" + column[0] + "` DROP COLUMN " + column[1]);
        db.setVersion(157);
        helper.close();

        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db = helper.getWritableDatabase();

        // Reaching the current version with every column present, even though one step failed,
        // shows that the helper recovered by rebuilding and did not stop at a half-upgraded
        // schema. No data row is checked here because a rebuild drops it.
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        for (String[] column : ADDED_AFTER_157) {
            Cursor cursor = db.rawQuery("SELECT " + column[1] + " FROM `" + column[0] + "`", null);
            cursor.close();
        }
        helper.close();
    }
}
