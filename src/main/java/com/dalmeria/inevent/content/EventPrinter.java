/*
 * Stores one event's badge printer settings as an ORMLite row keyed by eventID. A row is built in
 * one of two ways: from a Gson JsonObject, where strings are copied as they are and flags are "1"
 * for true, or from the fixed defaults of placeholder. fromBD reads a row back and falls back to
 * those defaults when none exists. saveToBD inserts or replaces the row. getPrinterBackground
 * picks the portrait or landscape background for the current screen and falls back to the event
 * cover.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class EventPrinter extends AbstractModel {

    public static final String TAG = "EventPrinter";
    public static final String ID_FIELD_NAME = "eventID";

    /**
     * Primary key, so the table holds at most one printer row per event, and createOrUpdate in
     * saveToBD replaces the row by this value.
     */
    @DatabaseField(id = true) private int eventID;
    @DatabaseField private String type;
    @DatabaseField private String align;
    @DatabaseField private String background;
    @DatabaseField private String backgroundPortrait;
    @DatabaseField private String titleField;
    @DatabaseField private String subtitleField;
    @DatabaseField private String extraField;
    @DatabaseField private String searchField;
    @DatabaseField private boolean searchPartial;
    @DatabaseField private boolean nfcShouldPrint;
    @DatabaseField private boolean capslock;
    @DatabaseField private boolean form;
    @DatabaseField private boolean search;
    @DatabaseField private int modifyBadge;

    public EventPrinter () {

    }

    /**
     * Keys are read in order inside one try. Any exception, such as a non-numeric eventID or
     * modifyBadge, stops the remaining assignments, so later fields keep their Java defaults of
     * null, false and 0. The JSON keys title, subtitle and extra map to titleField, subtitleField
     * and extraField.
     */
    public EventPrinter (JsonObject data) {

        try {

            eventID = Integer.parseInt(getWithEH(data, "eventID"));
            type = getWithEH(data, "type");
            align = getWithEH(data, "align");
            background = getWithEH(data, "background");
            backgroundPortrait = getWithEH(data, "backgroundPortrait");
            titleField = getWithEH(data, "title");
            subtitleField = getWithEH(data, "subtitle");
            extraField = getWithEH(data, "extra");
            searchField = getWithEH(data, "searchField");
            // Only the exact string "1" gives true; "0", "true" or any other text gives false.
            searchPartial = getWithEH(data, "searchPartial").equals("1");
            nfcShouldPrint = getWithEH(data, "nfcShouldPrint").equals("1");
            capslock = getWithEH(data, "capslock").equals("1");
            form = getWithEH(data, "form").equals("1");
            search = getWithEH(data, "search").equals("1");
            modifyBadge = Integer.parseInt(getWithEH(data, "modifyBadge"));

        } catch (Exception e) {};

    }

    /**
     * Defaults used when no stored row exists. eventID and modifyBadge stay 0 and both background
     * fields stay null, so getPrinterBackground on a placeholder returns the event cover unless a
     * background is set later.
     */
    public static EventPrinter placeholder() {
        EventPrinter p = new EventPrinter();
        p.setType("1110");
        p.setAlign("center");
        p.setTitleField("name");
        p.setSubtitleField("role");
        p.setExtraField("company");
        p.setSearchField("email");
        p.setNfcShouldPrint(true);
        p.setSearchPartial(false);
        p.setCapslock(false);
        p.setForm(true);
        p.setSearch(true);
        return p;
    }

    /**
     * A null activity is treated as landscape. Null and empty strings both count as unset: in
     * portrait with backgroundPortrait "", the event cover is returned even if background is set.
     * The event is only dereferenced on that fallback path, where it must be non-null.
     */
    public String getPrinterBackground (Event event, Activity activity) {

        int orientation;
        if (activity != null) orientation = activity.getResources().getConfiguration().orientation;
        else orientation = Configuration.ORIENTATION_LANDSCAPE;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (background != null && !background.equals("")) return background;
        } else {
            if (backgroundPortrait != null && !backgroundPortrait.equals("")) return backgroundPortrait;
        }

        return event.getCover();

    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitleField() {
        return titleField;
    }

    public void setTitleField(String titleField) {
        this.titleField = titleField;
    }

    public String getSubtitleField() {
        return subtitleField;
    }

    public void setSubtitleField(String subtitleField) {
        this.subtitleField = subtitleField;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackgroundPortrait() {
        return backgroundPortrait;
    }

    public void setBackgroundPortrait(String backgroundPortrait) {
        this.backgroundPortrait = backgroundPortrait;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    public boolean isSearchPartial() {
        return searchPartial;
    }

    public void setSearchPartial(boolean searchPartial) {
        this.searchPartial = searchPartial;
    }

    public boolean isNfcShouldPrint() {
        return nfcShouldPrint;
    }

    public void setNfcShouldPrint(boolean nfcShouldPrint) {
        this.nfcShouldPrint = nfcShouldPrint;
    }

    public int getModifyBadge() {
        return modifyBadge;
    }

    public void setModifyBadge(int modifyBadge) {
        this.modifyBadge = modifyBadge;
    }

    public boolean isCapslock() {
        return capslock;
    }

    public void setCapslock(boolean capslock) {
        this.capslock = capslock;
    }

    public boolean isForm() {
        return form;
    }

    public void setForm(boolean form) {
        this.form = form;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    /**
     * Never returns null, since both a missing row and a SQLException yield a placeholder. That
     * placeholder's eventID is 0, not the requested one. The stack trace is printed and not
     * rethrown.
     */
    public static EventPrinter fromBD(Context context, int eventID) {

        DatabaseHelper dh = ContentHelper.getDbHelper(context);

        try {
            Dao<EventPrinter, Integer> eventPrinterDao = dh.getEventPrinterDao();
            EventPrinter printer = eventPrinterDao.queryForId(eventID);
            if (printer == null) return placeholder();
            return printer;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return placeholder();

    }

    /**
     * Inserts the row or updates the one with the same eventID. A SQLException is printed and
     * swallowed, so callers cannot tell whether the write happened.
     */
    public void saveToBD(Context context) {

        DatabaseHelper dh = ContentHelper.getDbHelper(context);

        try {
            Dao<EventPrinter, Integer> eventPrinterDao = dh.getEventPrinterDao();
            eventPrinterDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

}
