/*
 * Holds an event's feature configuration, built from a JSON object in which the value "1" turns a
 * feature on. The constructors that take JSON first apply a set of defaults through full(true),
 * then init() copies the JSON into the boolean fields, the presenters and agreement strings and
 * the tabs array text. Only the id and the raw JSON text are stored in the database, and saveToBD
 * replaces whatever row is already there. Over EventBus, refreshTool posts a load request, and
 * onToolSave turns the saved response into a new Tool, stores it, publishes it through
 * GlobalContents and then announces it. The tab helpers parse the tabs JSON again on every call,
 * to pick bottom-bar and menu entries, find a tab by reference and choose localized labels.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class Tool extends AbstractModel {

    public final static String TAG = "tool";
    public final static String ID_FIELD_NAME = "eventID";

    /**
     * Primary key of the stored row. Both init() and full(true) set it to 1, and saveToBD deletes
     * every row before writing, so the table holds at most this one configuration.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Not a database column. It is read from the "eventID" key, and it is -1 from the defaults or
     * whenever that value does not parse as an int.
     */
    private int eventID;

    /**
     * Raw JSON text of the whole configuration and the only stored column besides id. A Tool
     * loaded from the database therefore gets its flags, tabs and strings only once init() is run
     * on this text.
     */
    @DatabaseField
    private String tools;

    /**
     * init() assigns each flag from its JSON key and full(true) from fixed defaults.
     * hideFullRooms, registrationOpen, registrationRSVP, gamification, registrationEdits,
     * favorite, chat and voucher are assigned by neither, so they change only through their
     * setters. nfc is set by init() but not by full(true).
     */
    private boolean feedback, presence, material, question, schedule, comment, quiz, speaker, sponsor, networking, multipleEvents, blockSharing, searchBar, aboutUs, facebookLogin, linkedInLogin, twitterLogin, qrCodeLogin, confirmationEmail, offlinePush, meeting, stream, photo, feed, blockChats, whatsApp, blockFavorites, ad, quickMenu, nfc, flight, shuttle, hideFullRooms, registrationOpen, registrationRSVP, meetingAdminDismiss, ranking, gamification, checkIn, registrationEdits, blockSchedule, quickPreview, scanner, blockEmails, blockProfile, oneTimeLogin, blockLogout, blockTelephones, blockFacebook, blockLinkedIn, blockPassword, favorite, chat, registration, customTabs, qrCode, proximity, dataCollector, lodging, itinerary, accessLog, beacon, username, preQualify, form, accessControl, splitSchedule, voucher, ticket;
    /**
     * tabs holds the text of a JSON array of tab objects and is parsed again on each tab lookup.
     * agreement starts empty, which lets getAgreement(Context) fall back to a string resource.
     */
    private String tabs, agreement = "";
    private String presenters;

    /**
     * ORMLite needs a no-argument constructor to build rows. An instance made this way keeps Java
     * defaults, with tabs null and agreement empty, until init() or the setters fill it.
     */
    public Tool() {
    }

    /**
     * With true the defaults from full() are loaded. With false every field keeps its Java
     * default, so tabs stays null.
     */
    public Tool(boolean full) {
        full(full);
    }

    public Tool(JsonObject object) {
        // The defaults go in before init(), so tabs keeps "[]" when the object has no "tabs" key.
        this(true);
        // The object is stored as its JSON text so that init() and later database loads can parse
        // it back.
        tools = object.toString();
        init();
    }

    public Tool(String object) {
        // The defaults go in first, so an unparsable string still leaves a usable configuration.
        this(true);
        try {
            JsonParser parser = new JsonParser();
            // validates that the string is a JSON object before keeping it
            parser.parse(object).getAsJsonObject();
            tools = object;
            init();
        }catch(Exception e){
            e.printStackTrace();
            full(false);
        }
    }

    /**
     * Needs tools to hold JSON object text. The parse has no catch around it, so null or
     * non-object text throws to the caller. It always resets id to 1.
     */
    public void init(){
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(tools).getAsJsonObject();
        id = 1;
        try {
            // A missing or non-numeric value such as "abc" makes parseInt throw, and eventID
            // becomes -1.
            eventID = Integer.parseInt(getWithEH(json, "eventID"));
        }catch(Exception e){
            eventID = -1;
        }
        // A flag is true only when getWithEH returns exactly "1". For example "true" or "0" both
        // give false.
        feedback = getWithEH(json, "feedback").equals("1");
        presence = getWithEH(json, "presence").equals("1");
        material = getWithEH(json, "material").equals("1");
        question = getWithEH(json, "question").equals("1");
        comment = getWithEH(json, "comment").equals("1");
        schedule = getWithEH(json, "schedule").equals("1");
        quiz = getWithEH(json, "quiz").equals("1");
        speaker = getWithEH(json, "speaker").equals("1");
        sponsor = getWithEH(json, "sponsor").equals("1");
        nfc = getWithEH(json, "nfc").equals("1");
        networking = getWithEH(json, "networking").equals("1");
        multipleEvents = getWithEH(json, "multipleEvents").equals("1");
        blockSharing = getWithEH(json, "blockSharing").equals("1");
        // Kept as the raw string from the JSON, not converted to a flag. The defaults use
        // "SPEAKER".
        presenters = getWithEH(json, "presenters");
        searchBar = getWithEH(json, "searchBar").equals("1");
        facebookLogin = getWithEH(json, "facebookLogin").equals("1");
        linkedInLogin = getWithEH(json, "linkedInLogin").equals("1");
        twitterLogin = getWithEH(json, "twitterLogin").equals("1");
        qrCodeLogin = getWithEH(json, "qrCodeLogin").equals("1");
        confirmationEmail = getWithEH(json, "confirmationEmail").equals("1");
        offlinePush = getWithEH(json, "offlinePush").equals("1");
        meeting = getWithEH(json, "meeting").equals("1");
        aboutUs = getWithEH(json, "aboutUs").equals("1");
        stream = getWithEH(json, "stream").equals("1");
        photo = getWithEH(json, "photo").equals("1");
        feed = getWithEH(json, "feed").equals("1");
        blockChats = getWithEH(json, "blockChats").equals("1");
        whatsApp = getWithEH(json, "whatsApp").equals("1");
        blockFavorites = getWithEH(json, "blockFavorites").equals("1");
        ad = getWithEH(json, "ad").equals("1");
        meetingAdminDismiss = getWithEH(json, "meetingAdminDismiss").equals("1");
        quickMenu = getWithEH(json, "quickMenu").equals("1");
        quickPreview = getWithEH(json, "quickPreview").equals("1");
        ranking = getWithEH(json, "ranking").equals("1");
        blockSchedule = getWithEH(json, "blockSchedule").equals("1");
        scanner = getWithEH(json, "scanner").equals("1");
        checkIn = getWithEH(json, "checkIn").equals("1");
        blockEmails = getWithEH(json, "blockEmails").equals("1");
        blockProfile = getWithEH(json, "blockProfile").equals("1");
        // Overwrites the default. If the value is empty, getAgreement(Context) later swaps in the
        // resource text.
        agreement = getWithEH(json, "agreement");
        oneTimeLogin = getWithEH(json, "oneTimeLogin").equals("1");
        blockLogout = getWithEH(json, "blockLogout").equals("1");
        blockTelephones = getWithEH(json, "blockTelephones").equals("1");
        registration = getWithEH(json, "registration").equals("1");
        qrCode = getWithEH(json, "qrCode").equals("1");
        dataCollector = getWithEH(json, "dataCollector").equals("1");
        proximity = getWithEH(json, "proximity").equals("1");
        customTabs = getWithEH(json, "customTabs").equals("1");
        flight = getWithEH(json, "flight").equals("1");
        shuttle = getWithEH(json, "shuttle").equals("1");
        lodging = getWithEH(json, "lodging").equals("1");
        itinerary = getWithEH(json, "itinerary").equals("1");
        username = getWithEH(json, "username").equals("1");
        beacon = getWithEH(json, "beacon").equals("1");
        preQualify = getWithEH(json, "preQualify").equals("1");
        form = getWithEH(json, "form").equals("1");
        accessControl = getWithEH(json, "accessControl").equals("1");
        splitSchedule = getWithEH(json, "splitSchedule").equals("1");
        blockFacebook = getWithEH(json, "blockFacebook").equals("1");
        blockLinkedIn = getWithEH(json, "blockLinkedIn").equals("1");
        blockPassword = getWithEH(json, "blockPassword").equals("1");
        accessLog = getWithEH(json, "accessLog").equals("1");
        ticket = getWithEH(json, "ticket").equals("1");

        // Only a present "tabs" key replaces the tabs text; otherwise the earlier value, usually
        // "[]" from the defaults, is kept.
        if(json.has("tabs")){
            tabs = json.getAsJsonArray("tabs").toString();
        }
    }

    /**
     * Only true does anything. full(false) leaves every field as it is, and the String constructor
     * relies on that in its catch block.
     */
    private void full(boolean full){
        if(full) {
            id = 1;
            eventID = -1;
            feedback = true;
            presence = false;
            material = false;
            question = false;
            comment = false;
            schedule = true;
            quiz = false;
            speaker = true;
            sponsor = false;
            networking = true;
            multipleEvents = true;
            blockSharing = false;
            presenters = "SPEAKER";
            searchBar = true;
            facebookLogin = false;
            linkedInLogin = false;
            twitterLogin = false;
            qrCodeLogin = false;
            confirmationEmail = true;
            offlinePush = true;
            meeting = false;
            aboutUs = true;
            stream = false;
            photo = false;
            feed = false;
            blockChats = true;
            whatsApp = true;
            blockFavorites = true;
            ad = true;
            quickMenu = false;
            quickPreview = false;
            meetingAdminDismiss = false;
            ranking = false;
            blockSchedule = false;
            scanner = false;
            checkIn = false;
            blockEmails = false;
            blockProfile = false;
            agreement = "";
            oneTimeLogin = false;
            blockLogout = false;
            blockTelephones = false;
            registration = false;
            // An empty array makes the tab helpers return empty results instead of parsing null.
            tabs = "[]";
            qrCode = false;
            dataCollector = false;
            proximity = false;
            customTabs = false;
            flight = false;
            shuttle = false;
            lodging = false;
            itinerary = false;
            beacon = false;
            username = false;
            preQualify = false;
            form = false;
            accessControl = false;
            splitSchedule = false;
            blockFacebook = false;
            blockLinkedIn = false;
            blockPassword = false;
            accessLog = false;
            ticket = false;
        }
    }

    /**
     * Does not load anything itself. It only posts a LoadToolEvent carrying the context and
     * position and returns at once.
     */
    public static void refreshTool(Integer position, Context context){
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(context, position));
    }

    /**
     * EventBus delivers this only while this instance is registered. Because it runs on the main
     * thread, the database write in saveToBD also runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolSave(CompanyService.ToolSaveEvent event){
        Log.d(TAG, "onToolSave triggered");
        // With a null context or an empty response body the event is ignored, and no
        // ToolLoadedEvent is posted.
        if (event.context != null && event.response.body() != null) {
            // A new Tool is built from the response rather than updating this instance, so this
            // instance keeps its old values.
            Tool tool = new Tool(event.response.body().self);
            // The row is stored and the global instance is set before ToolLoadedEvent is posted,
            // so listeners of that event already see the new configuration.
            saveToBD(tool, event.context);
            GlobalContents.setTool(tool, event.context);
            EventBus.getDefault().post(new CompanyService.ToolLoadedEvent());
        }
    }

    /**
     * synchronized locks the instance it is called on, not the tool argument, so calls made
     * through two different Tool instances can overlap.
     */
    public synchronized void saveToBD(Tool tool, Context context){
        DatabaseHelper dh = ContentHelper.getDbHelper(context);
        try {
            Dao<Tool, Integer> dao = dh.getToolDao();
            // Every existing row is removed before the write, which keeps the table down to this
            // single configuration.
            dao.deleteBuilder().delete();
            dao.createOrUpdate(tool);
        } catch (SQLException e) {
            // SQL errors are only printed, so callers get no sign that the save failed.
            e.printStackTrace();
        }
    }

    /**
     * Stores this instance through the two-argument method, under the same lock and with the same
     * replace-all behaviour.
     */
    public void saveToBD(Context context){
        saveToBD(this, context);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getTools() {
        return tools;
    }

    public void setTools(String tools) {
        this.tools = tools;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public boolean isPresence() {
        return presence;
    }

    public void setPresence(boolean presence) {
        this.presence = presence;
    }

    public boolean isMaterial() {
        return material;
    }

    public void setMaterial(boolean material) {
        this.material = material;
    }

    public boolean isQuestion() {
        return question;
    }

    public void setQuestion(boolean question) {
        this.question = question;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isQuiz() {
        return quiz;
    }

    public void setQuiz(boolean quiz) {
        this.quiz = quiz;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public boolean isSponsor() {
        return sponsor;
    }

    public void setSponsor(boolean sponsor) {
        this.sponsor = sponsor;
    }

    public boolean isNetworking() {
        return networking;
    }

    public void setNetworking(boolean networking) {
        this.networking = networking;
    }

    public boolean isMultipleEvents() {
        return multipleEvents;
    }

    public void setMultipleEvents(boolean multipleEvents) {
        this.multipleEvents = multipleEvents;
    }

    public boolean isBlockSharing() {
        return blockSharing;
    }

    public void setBlockSharing(boolean blockSharing) {
        this.blockSharing = blockSharing;
    }

    public boolean isSearchBar() {
        return searchBar;
    }

    public void setSearchBar(boolean searchBar) {
        this.searchBar = searchBar;
    }

    public boolean isFacebookLogin() {
        return facebookLogin;
    }

    public void setFacebookLogin(boolean facebookLogin) {
        this.facebookLogin = facebookLogin;
    }

    public boolean isLinkedInLogin() {
        return linkedInLogin;
    }

    public void setLinkedInLogin(boolean linkedInLogin) {
        this.linkedInLogin = linkedInLogin;
    }

    public boolean isTwitterLogin() {
        return twitterLogin;
    }

    public void setTwitterLogin(boolean twitterLogin) {
        this.twitterLogin = twitterLogin;
    }

    public boolean isQrCodeLogin() {
        return qrCodeLogin;
    }

    public void setQrCodeLogin(boolean qrCodeLogin) {
        this.qrCodeLogin = qrCodeLogin;
    }

    public boolean isConfirmationEmail() {
        return confirmationEmail;
    }

    public void setConfirmationEmail(boolean confirmationEmail) {
        this.confirmationEmail = confirmationEmail;
    }

    public boolean isOfflinePush() {
        return offlinePush;
    }

    public void setOfflinePush(boolean offlinePush) {
        this.offlinePush = offlinePush;
    }

    public boolean isMeeting() {
        return meeting;
    }

    public void setMeeting(boolean meeting) {
        this.meeting = meeting;
    }

    public boolean isAboutUs() {
        return aboutUs;
    }

    public void setAboutUs(boolean aboutUs) {
        this.aboutUs = aboutUs;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isFeed() {
        return feed;
    }

    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    public boolean isBlockChats() {
        return blockChats;
    }

    public void setBlockChats(boolean blockChats) {
        this.blockChats = blockChats;
    }

    public boolean isWhatsApp() {
        return whatsApp;
    }

    public void setWhatsApp(boolean whatsApp) {
        this.whatsApp = whatsApp;
    }

    public boolean isBlockFavorites() {
        return blockFavorites;
    }

    public void setBlockFavorites(boolean blockFavorites) {
        this.blockFavorites = blockFavorites;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public boolean isMeetingAdminDismiss() {
        return meetingAdminDismiss;
    }

    public void setMeetingAdminDismiss(boolean meetingAdminDismiss) {
        this.meetingAdminDismiss = meetingAdminDismiss;
    }

    public boolean isQuickPreview() {
        return quickPreview;
    }

    public void setQuickPreview(boolean quickPreview) {
        this.quickPreview = quickPreview;
    }

    public boolean isRanking() {
        return ranking;
    }

    public void setRanking(boolean ranking) {
        this.ranking = ranking;
    }

    public boolean isBlockSchedule() {
        return blockSchedule;
    }

    public void setBlockSchedule(boolean blockSchedule) {
        this.blockSchedule = blockSchedule;
    }

    public boolean isScanner() {
        return scanner;
    }

    public void setScanner(boolean scanner) {
        this.scanner = scanner;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public void setCheckIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    public boolean isBlockEmails() {
        return blockEmails;
    }

    public void setBlockEmails(boolean blockEmails) {
        this.blockEmails = blockEmails;
    }

    public boolean isBlockProfile() {
        return blockProfile;
    }

    public void setBlockProfile(boolean blockProfile) {
        this.blockProfile = blockProfile;
    }

    public boolean isOneTimeLogin() {
        return oneTimeLogin;
    }

    public void setOneTimeLogin(boolean oneTimeLogin) {
        this.oneTimeLogin = oneTimeLogin;
    }

    public boolean isBlockLogout() {
        return blockLogout;
    }

    public void setBlockLogout(boolean blockLogout) {
        this.blockLogout = blockLogout;
    }

    public boolean isBlockTelephones() {
        return blockTelephones;
    }

    public void setBlockTelephones(boolean blockTelephones) {
        this.blockTelephones = blockTelephones;
    }

    public boolean isBlockFacebook() {
        return blockFacebook;
    }

    public void setBlockFacebook(boolean blockFacebook) {
        this.blockFacebook = blockFacebook;
    }

    public boolean isBlockLinkedIn() {
        return blockLinkedIn;
    }

    public void setBlockLinkedIn(boolean blockLinkedIn) {
        this.blockLinkedIn = blockLinkedIn;
    }

    public boolean isBlockPassword() {
        return blockPassword;
    }

    public void setBlockPassword(boolean blockPassword) {
        this.blockPassword = blockPassword;
    }

    public boolean isRegistration() {
        return registration;
    }

    public void setRegistration(boolean registration) {
        this.registration = registration;
    }

    public boolean isCustomTabs() {
        return customTabs;
    }

    public void setCustomTabs(boolean customTabs) {
        this.customTabs = customTabs;
    }

    public boolean isFlight() {
        return flight;
    }

    public void setFlight(boolean flight) {
        this.flight = flight;
    }

    public boolean isShuttle() {
        return shuttle;
    }

    public void setShuttle(boolean shuttle) {
        this.shuttle = shuttle;
    }

    public boolean isLodging() {
        return lodging;
    }

    public void setLodging(boolean lodging) {
        this.lodging = lodging;
    }

    public boolean isItinerary() {
        return itinerary;
    }

    public void setItinerary(boolean itinerary) {
        this.itinerary = itinerary;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public void setBeacon(boolean beacon) {
        this.beacon = beacon;
    }

    public void setUsername(boolean username) {
        this.username = username;
    }

    public boolean isForm() {
        return form;
    }

    public void setForm(boolean form) {
        this.form = form;
    }

    public boolean isAccessControl() {
        return accessControl;
    }

    public void setAccessControl(boolean accessControl) {
        this.accessControl = accessControl;
    }

    public boolean isSplitSchedule() {
        return splitSchedule;
    }

    public void setSplitSchedule(boolean splitSchedule) {
        this.splitSchedule = splitSchedule;
    }

    public boolean isNfc() {
        return nfc;
    }

    public void setNfc(boolean nfc) {
        this.nfc = nfc;
    }

    public boolean isRegistrationOpen() {
        return registrationOpen;
    }

    public void setRegistrationOpen(boolean registrationOpen) {
        this.registrationOpen = registrationOpen;
    }

    public boolean isRegistrationRSVP() {
        return registrationRSVP;
    }

    public void setRegistrationRSVP(boolean registrationRSVP) {
        this.registrationRSVP = registrationRSVP;
    }

    public boolean isRegistrationEdits() {
        return registrationEdits;
    }

    public void setRegistrationEdits(boolean registrationEdits) {
        this.registrationEdits = registrationEdits;
    }

    public boolean isGamification() {
        return gamification;
    }

    public void setGamification(boolean gamification) {
        this.gamification = gamification;
    }

    public boolean isQuickMenu() {
        return quickMenu;
    }

    public void setQuickMenu(boolean quickMenu) {
        this.quickMenu = quickMenu;
    }

    public boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(boolean voucher) {
        this.voucher = voucher;
    }

    public boolean isHideFullRooms() {
        return hideFullRooms;
    }

    public void setHideFullRooms(boolean hideFullRooms) {
        this.hideFullRooms = hideFullRooms;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isChat() {
        return chat;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public String getPresenters() {
        return presenters;
    }

    public void setPresenters(String presenters) {
        this.presenters = presenters;
    }

    public String getTabs() {
        return tabs;
    }

    public void setTabs(String tabs) {
        this.tabs = tabs;
    }

    public String getAgreement() {
        return agreement;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    /**
     * An empty agreement is replaced by the string resource and cached in the field, so a later
     * getAgreement() returns the resource text too. A null agreement would throw here.
     */
    public String getAgreement(Context context) {
        if (agreement.equals("")) {
            agreement = context.getString(R.string.agreement);
        }
        return agreement;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isDataCollector() {
        return dataCollector;
    }

    public void setDataCollector(boolean dataCollector) {
        this.dataCollector = dataCollector;
    }

    public boolean isProximity() {
        return proximity;
    }

    public void setProximity(boolean proximity) {
        this.proximity = proximity;
    }

    public boolean isUsername() {
        return username;
    }

    public boolean isPreQualify() {
        return preQualify;
    }

    public void setPreQualify(boolean preQualify) {
        this.preQualify = preQualify;
    }

    public boolean isAccessLog() {
        return accessLog;
    }

    public void setAccessLog(boolean accessLog) {
        this.accessLog = accessLog;
    }

    public boolean isTicket() {
        return ticket;
    }

    public void setTicket(boolean ticket) {
        this.ticket = ticket;
    }

    /**
     * Takes index 0 with no user filtering. If the tabs array is empty, get(0) throws, and so does
     * a failed parse; both give the fallback Tab with id 0 and "feed" as its reference.
     */
    public Tab getFirstTab(){
        Tab tab;
        try {
            tab = getTabRange(0, 1, null, null).get(0);
        }catch (Exception e){
            tab = new Tab(0L, "feed", "Feed", "Feed", "Feed", "", "");
        }
        return tab;
    }

    /**
     * The reference must be non-null, because it is lowercased before the try block. A "tab" value
     * is compared without regard to case. Every match path returns on the first hit.
     */
    public Tab getTabForRef(String reference) {
        reference = reference.toLowerCase();
        // Counts the "link" tabs seen while resolving a "link_N" reference.
        int link_pos = 1;
        try {
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(tabs).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject json = array.get(i).getAsJsonObject();
                // An exact name match comes first. So "link" with no suffix resolves to the first
                // link tab, and any other reference matches its tab directly.
                if (json.get("tab").getAsString().toLowerCase().equals(reference)) {
                    return new Tab(json.get("eventTabID").getAsLong(), json.get("tab").getAsString(), json.get("textPT").getAsString(), json.get("textEN").getAsString(), json.get("textES").getAsString(), json.get("link").getAsString(), json.get("icon").getAsString());
                }else if(json.get("tab").getAsString().toLowerCase().equals("link") && reference.contains("link_")) {
                    // the first "link" tab has no numeric suffix, so numbering starts at link_2
                    if (link_pos == 1) {
                        link_pos++;
                        continue;
                    }else if ((json.get("tab").getAsString().toLowerCase() + "_" + link_pos).equals(reference)) {
                        return new Tab(json.get("eventTabID").getAsLong(), json.get("tab").getAsString(), json.get("textPT").getAsString(), json.get("textEN").getAsString(), json.get("textES").getAsString(), json.get("link").getAsString(), json.get("icon").getAsString());
                    }
                    // Example with tabs [feed, link, link, link] and reference "link_3": the first
                    // link tab moves link_pos to 2; the second compares "link_2", fails and moves
                    // it to 3; the third matches "link_3" and is returned.
                    link_pos++;
                }
            }
        }catch(Exception e){
            // A parse error or a missing key in a visited entry ends the search. In that case, as
            // when nothing matches, the result is null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Covers array indexes 0 to 3. Tabs hidden for this user are dropped, not replaced, so if
     * index 2 is a hidden "dataCollector" tab the bar shows three tabs.
     */
    public List<Tab> getBottomBarTabs(Person user, Context context) {
        return getTabRange(0, 4, user, context);
    }

    /**
     * Starts at index 4 whatever the bottom bar showed, so tabs hidden from the bar are never
     * moved into the menu.
     */
    public List<Tab> getMenuTabs(Person user, Context context) {
        return getTabRange(4, -1, user, context);
    }

    /**
     * max is an exclusive index bound, not a count. For example getTabRange(4, 6, ...) reads
     * indexes 4 and 5 at most. Tabs are returned in array order.
     */
    public List<Tab> getTabRange(int start, int max, Person user, Context context){
        List<Tab> array = new ArrayList<>();
        // -1 means no limit, capped at index 1000.
        if(max == -1){
            max = 1000;
        }
        JsonParser parser = new JsonParser();
        // This parse sits outside the try block, so invalid or null tabs text throws to the caller
        // instead of giving an empty list.
        JsonArray array1 = parser.parse(tabs).getAsJsonArray();
        int lengt = array1.size();
        for (int i = start; i < lengt && i < max; i++) {
            try {
                JsonObject json = array1.get(i).getAsJsonObject();
                // The role filter applies only when both user and context are given. Otherwise
                // every tab in range is returned, and context is not used.
                if((user != null) && (context != null)) {
                    // "dataCollector" is kept for sponsors, collectors and admins. The "checkIn"
                    // and "accessControl" checks below are narrower and keep those tabs only for
                    // collectors and admins.
                    if (json.get("tab").getAsString().equals("dataCollector") && !(user.isSponsor() || user.isCollector() || user.isAdmin())) {
                        continue;
                    }else if (json.get("tab").getAsString().equals("checkIn") && !(user.isCollector() || user.isAdmin())) {
                        continue;
                    }else if (json.get("tab").getAsString().equals("accessControl") && !(user.isCollector() || user.isAdmin())) {
                        continue;
                    }
                }
                // An entry that lacks any of the seven keys throws here, and only that entry is
                // skipped.
                Tab tab = new Tab(json.get("eventTabID").getAsLong(), json.get("tab").getAsString(), json.get("textPT").getAsString(), json.get("textEN").getAsString(), json.get("textES").getAsString(), json.get("link").getAsString(), json.get("icon").getAsString());
                array.add(tab);

            }catch (Exception ignore){
                ignore.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Only the first tab whose name matches tabRef, ignoring case, is used. A null tabRef, bad
     * tabs text or no match all give def.
     */
    public String getTabText(String tabRef, String def){
        String result = def;
        // The label is picked from the device's default language: "en" uses textEN, "es" uses
        // textES, and every other language uses textPT.
        String lang = Locale.getDefault().getLanguage();
        try {
            JSONArray jsonTabs = new JSONArray(tabs);
            for(int i = 0; i < jsonTabs.length(); i++){
                if(jsonTabs.getJSONObject(i).getString("tab").toLowerCase().equals(tabRef.toLowerCase())){
                    String tL;
                    if(lang.equals("en")){
                        tL = jsonTabs.getJSONObject(i).getString("textEN");
                    }else if(lang.equals("es")){
                        tL = jsonTabs.getJSONObject(i).getString("textES");
                    }else{
                        tL = jsonTabs.getJSONObject(i).getString("textPT");
                    }
                    // An empty localized label counts as missing, so def is returned; a configured
                    // tab cannot blank out the caller's text.
                    if(tL.equals("")){
                        return result;
                    }
                    result = tL;
                    break;
                }
            }
        }catch (Exception ignore){

        }
        return result;
    }
}
