/*
 * Holds a table of schema upgrade steps, one for each database version from 157 to 176, and a
 * separate list of version numbers that callers collect. populate builds the table once, and it
 * must run before get, because get otherwise dereferences a null map. Each step is a Migration
 * whose factory sets exactly one action: a raw SQL statement, or a create, drop or recreate of a
 * model class. The plain constructor gives a step with no action. The ready list is independent
 * state: add grows it, clear replaces it with an empty list, and getReady returns the list object
 * itself.
 */
package com.dalmeria.inevent.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrationHelper {

    // Keyed by database version
    public static HashMap<Integer, Migration> migrations = null;
    /**
     * Null until clear or add runs, so getReady returns null if neither has been called.
     */
    public static List<Integer> ready = null;

    public static void clear () {
        ready = new ArrayList<>();
    }

    public static void populate () {
        // The null check makes repeat calls keep the existing map instead of rebuilding it.
        if (migrations == null) {
            migrations = new HashMap<>();
            migrations.put(157, Migration.recreate(Speaker.class));
            // SQLite adds one column per ALTER TABLE, so this step holds two statements.
            migrations.put(158, Migration.statement("ALTER TABLE `event` ADD COLUMN companyLevel INTEGER; ALTER TABLE `event` ADD COLUMN systemLevel INTEGER;"));
            // Speaker is recreated a second time here, two versions after 157; versions 164 and
            // 176 do the same for EventPrinter.
            migrations.put(159, Migration.recreate(Speaker.class));
            migrations.put(160, Migration.statement("ALTER TABLE `person` ADD COLUMN asciiName TEXT;"));
            migrations.put(161, Migration.statement("ALTER TABLE `person` ADD COLUMN asciiUsername TEXT;"));
            migrations.put(162, Migration.statement("ALTER TABLE `person` ADD COLUMN asciiEmail TEXT;"));
            migrations.put(163, Migration.statement("ALTER TABLE `person` ADD COLUMN asciiFeedbackAnswer TEXT;"));
            migrations.put(164, Migration.recreate(EventPrinter.class));
            migrations.put(165, Migration.statement("ALTER TABLE `lecture` ADD COLUMN lockOperations INTEGER;"));
            migrations.put(166, Migration.statement("ALTER TABLE `person` ADD COLUMN facebook TEXT;"));
            migrations.put(167, Migration.statement("ALTER TABLE `person` ADD COLUMN twitter TEXT;"));
            migrations.put(168, Migration.statement("ALTER TABLE `person` ADD COLUMN linkedIn TEXT;"));
            migrations.put(169, Migration.statement("ALTER TABLE `person` ADD COLUMN instagram TEXT;"));
            migrations.put(170, Migration.statement("ALTER TABLE `person` ADD COLUMN website TEXT;"));
            // Version 169 already adds instagram to person, so this step changes nothing.
            migrations.put(171, new Migration());
            migrations.put(172, Migration.statement("ALTER TABLE `sponsor` ADD COLUMN position INTEGER;"));
            migrations.put(173, Migration.statement("ALTER TABLE `person` ADD COLUMN companyUser INTEGER;"));
            migrations.put(174, Migration.statement("ALTER TABLE `person` ADD COLUMN companyAdmin INTEGER;"));
            migrations.put(175, Migration.statement("ALTER TABLE `person` ADD COLUMN guestsJson TEXT;"));
            migrations.put(176, Migration.recreate(EventPrinter.class));
        }
    }

    public static List<Integer> getReady () {
        return ready;
    }

    /**
     * Returns null for a version with no entry, such as 156 or 177, because HashMap.get does so.
     */
    public static Migration get (int ver) {
        return migrations.get(ver);
    }

    /**
     * Duplicates are kept: adding 160 twice leaves two 160 entries in the list.
     */
    public static void add (int ver) {
        if (ready == null) {
            ready = new ArrayList<>();
        }
        ready.add(ver);
    }

    /**
     * All fields start empty, so an instance from new Migration() carries no statement and no
     * table, and every flag is false; each factory below fills in one action.
     */
    public static class Migration {
        public String statement = null;
        public boolean create = false;
        public boolean drop = false;
        public boolean recreate = false;
        public Class table = null;

        public static Migration statement(String s) {
            Migration m = new Migration();
            m.statement = s;
            return  m;
        }

        public static Migration recreate(Class t) {
            Migration m = new Migration();
            m.recreate = true;
            m.table = t;
            return  m;
        }

        public static Migration create(Class t) {
            Migration m = new Migration();
            m.create = true;
            m.table = t;
            return  m;
        }

        public static Migration drop(Class t) {
            Migration m = new Migration();
            m.drop = true;
            m.table = t;
            return  m;
        }
    }
}
