package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Local database entity for one person: the signed-in user (who also carries the session token)
 * or an attendee of the current event. Identity is personID, the database id.
 * <p>
 * The person's roles at the current event come in "level", a sum of flags: 1 sponsor, 2 collector
 * (staff who scan attendees), 4 admin (organiser), 8 check-in controller (a device kept in access
 * control), 16 sponsor controller (a device kept in the lead scanner). companyAdmin and
 * companyUser are roles at the company, apart from any event.
 * <p>
 * The JSON read by the constructors and written by {@link #getJson()} uses the server's keys,
 * so {@code new Person(new JSONObject(person.toString()))} gives the same person back.
 */
public class Person extends AbstractModel {

    public static final String TAG = "Person";

    /**
     * Where a favorite (a lead) was taken; sent by name as the "source" of the request.
     */
    public enum FAVORITE_SOURCE { profile, scanner }

    private static final int LEVEL_SPONSOR = 1;
    private static final int LEVEL_COLLECTOR = 2;
    private static final int LEVEL_ADMIN = 4;
    private static final int LEVEL_CHECK_IN_CONTROLLER = 8;
    private static final int LEVEL_SPONSOR_CONTROLLER = 16;

    @DatabaseField(id = true, generatedId = false)
    private int personID;
    @DatabaseField
    private String tokenID = "";
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String username = "";
    @DatabaseField
    private String email = "";
    @DatabaseField
    private String telephone = "";
    @DatabaseField
    private String headline = "";
    @DatabaseField
    private String role = "";
    @DatabaseField
    private String company = "";
    @DatabaseField
    private String city = "";
    @DatabaseField
    private String summary = "";
    @DatabaseField
    private String image = "";
    @DatabaseField
    private String facebook = "";
    @DatabaseField
    private String twitter = "";
    @DatabaseField
    private String linkedIn = "";
    @DatabaseField
    private String linkedInID = "";
    @DatabaseField
    private String instagram = "";
    @DatabaseField
    private String website = "";
    @DatabaseField
    private String qrCode = "";
    @DatabaseField
    private String ebQrCode = "";
    @DatabaseField
    private String nfc = "";
    @DatabaseField
    private String feedbackAnswer = "";
    @DatabaseField
    private String feedbackTitle = "";
    @DatabaseField
    private String feedbackSubtitle = "";
    @DatabaseField
    private String feedbackExtra = "";
    @DatabaseField
    private String ticketName = "";
    @DatabaseField
    private String ticketEntrance = "";
    @DatabaseField
    private String asciiName = "";
    @DatabaseField
    private String asciiUsername = "";
    @DatabaseField
    private String asciiEmail = "";
    @DatabaseField
    private String asciiFeedbackAnswer = "";
    @DatabaseField
    private String guestsJson = "[]";
    @DatabaseField
    private String voucherJson = "";
    @DatabaseField
    private int level;
    @DatabaseField
    private boolean companyUser;
    @DatabaseField
    private boolean companyAdmin;
    @DatabaseField
    private boolean privateProfile;
    @DatabaseField
    private boolean favorite;
    @DatabaseField
    private boolean twoFactor;

    // Not stored: presence belongs to one lecture or event list, tags to the person-tag table.
    private boolean present;
    private List<Tag> tags = null;
    private List<Person> guests = null;

    public Person() {

    }

    /**
     * Builds a person from a server JSON object. A missing or non-numeric personID becomes 0, as
     * the guests of a ticket and the people named by a meeting may carry none. Each flag is true
     * only when its value is exactly "1". "guests" and "tags" are arrays of objects.
     */
    public Person(JsonObject json) {
        personID = parseInt(getWithEH(json, "personID"), 0);
        tokenID = getWithEH(json, "tokenID");
        name = getWithEH(json, "name");
        username = getWithEH(json, "username");
        email = getWithEH(json, "email");
        telephone = getWithEH(json, "telephone");
        headline = getWithEH(json, "headline");
        role = getWithEH(json, "role");
        company = getWithEH(json, "company");
        city = getWithEH(json, "city");
        summary = getWithEH(json, "summary");
        image = getWithEH(json, "image");
        facebook = getWithEH(json, "facebook");
        twitter = getWithEH(json, "twitter");
        linkedIn = getWithEH(json, "linkedIn");
        linkedInID = getWithEH(json, "linkedInID");
        instagram = getWithEH(json, "instagram");
        website = getWithEH(json, "website");
        qrCode = getWithEH(json, "qrCode");
        ebQrCode = getWithEH(json, "ebQrCode");
        nfc = getWithEH(json, "nfc");
        feedbackAnswer = getWithEH(json, "feedbackAnswer");
        feedbackTitle = getWithEH(json, "feedbackTitle");
        feedbackSubtitle = getWithEH(json, "feedbackSubtitle");
        feedbackExtra = getWithEH(json, "feedbackExtra");
        ticketName = getWithEH(json, "ticketName");
        ticketEntrance = getWithEH(json, "ticketEntrance");
        voucherJson = getWithEH(json, "voucherJson");
        level = parseInt(getWithEH(json, "level"), 0);
        companyUser = getWithEH(json, "companyUser").equals("1");
        companyAdmin = getWithEH(json, "companyAdmin").equals("1");
        privateProfile = getWithEH(json, "private").equals("1");
        favorite = getWithEH(json, "favorite").equals("1");
        twoFactor = getWithEH(json, "twoFactor").equals("1");
        present = getWithEH(json, "present").equals("1");

        JsonElement guestArray = json.get("guests");
        guestsJson = (guestArray != null && guestArray.isJsonArray()) ? guestArray.toString() : "[]";

        JsonElement tagArray = json.get("tags");
        if (tagArray != null && tagArray.isJsonArray()) {
            tags = new ArrayList<Tag>();
            for (JsonElement element : tagArray.getAsJsonArray()) {
                try {
                    tags.add(new Tag(element.getAsJsonObject()));
                } catch (Exception e) {
                    // a tag without a readable tagID is left out
                }
            }
        }

        updateAscii();
    }

    /**
     * Same mapping as the JsonObject constructor; a JSON null reads as "".
     */
    public Person(JSONObject json) {
        this(new JsonParser().parse(json.toString()).getAsJsonObject());
    }

    /**
     * Stores the people of an event list, off the main thread: each person is written (keeping
     * the token and voucher already stored for them when the list carries none), linked to the
     * event and to the tags the list gives them.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPeopleListSave(final PersonService.PeopleListSaveEvent ev) {
        Log.d(TAG, "onPeopleListSave triggered");
        if (ev.context == null || ev.peopleList == null) {
            return;
        }
        try {
            final Dao<Person, Integer> personDao = ContentHelper.getDbHelper(ev.context).getPersonDao();
            personDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Person person : ev.peopleList) {
                        person.saveToBD(ev.context);
                        if (ev.event != null) {
                            person.bindEvent(ev.event, ev.context);
                        }
                        if (person.tags != null) {
                            for (Tag tag : person.tags) {
                                person.bindTag(tag, ev.context);
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes this person, keeping the token and the voucher of the stored row when this copy has
     * none (a person read from a list carries neither).
     */
    public void saveToBD(Context context) {
        try {
            Dao<Person, Integer> dao = ContentHelper.getDbHelper(context).getPersonDao();
            Person stored = dao.queryForId(personID);
            if (stored != null) {
                if (isEmpty(tokenID)) {
                    tokenID = stored.tokenID;
                }
                if (isEmpty(voucherJson)) {
                    voucherJson = stored.voucherJson;
                }
            }
            updateAscii();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a guest named by a meeting, who carries only a personID and a name. A person already
     * stored keeps their data; only a missing name is filled in.
     */
    public static void saveFromMeeting(JsonObject guest, Context context) {
        int guestID = parseInt(getWithEH(guest, "personID"), 0);
        if (guestID == 0) {
            return;
        }
        String guestName = getWithEH(guest, "name");
        if (guestName.equals("")) {
            guestName = getWithEH(guest, "personName");
        }
        try {
            Dao<Person, Integer> dao = ContentHelper.getDbHelper(context).getPersonDao();
            Person stored = dao.queryForId(guestID);
            if (stored == null) {
                Person person = new Person(guest);
                person.name = guestName;
                person.updateAscii();
                dao.create(person);
            } else if (isEmpty(stored.name) && !guestName.equals("")) {
                stored.name = guestName;
                stored.updateAscii();
                dao.update(stored);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored person, or null when there is none or the database fails.
     */
    public static Person getPersonById(Integer personID, Context context) {
        if (personID == null) {
            return null;
        }
        try {
            return ContentHelper.getDbHelper(context).getPersonDao().queryForId(personID);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forgets the people of the event being left: every stored person but the signed-in user,
     * their tag links and the person-event links.
     */
    public static void cleanPeople(Context context) {
        Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        int userID = user != null ? user.getPersonID() : 0;
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);

            DeleteBuilder<Person, Integer> people = dh.getPersonDao().deleteBuilder();
            people.where().ne("personID", userID);
            people.delete();

            DeleteBuilder<PersonTag, Integer> personTags = dh.getPersonTagDao().deleteBuilder();
            personTags.where().ne("person_id", userID);
            personTags.delete();

            DeleteBuilder<PersonEvent, Integer> personEvents = dh.getPersonEventDao().deleteBuilder();
            personEvents.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when every bit of flag is set in level; e.g. (12, 8) and (12, 4) are true, (3, 4) is
     * false.
     */
    public static boolean checkLevel(int level, int flag) {
        return (level & flag) == flag;
    }

    // SERVER ======================================================================================

    /**
     * The calls that return a person through Retrofit.
     */
    public interface Calls {
        /**
         * The signed-in person (known by the token) as enrolled at the event.
         */
        @GET("?action=event.person.get")
        Call<Person> me(@Query("tokenID") String tokenID, @Query("eventID") String eventID);
    }

    public static Calls getService(Context context) {
        return NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * One person of an event; the reply's data[0] is the person.
     */
    public static void find(String eventID, String personID, String tokenID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.person.get");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        helper.addParamForGet("personID", personID);
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * This person (known by the token) as enrolled at the event; the reply's data[0] is the
     * person with its "tags", and an empty data means not enrolled.
     */
    public void refresh(String eventID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.person.get");
        helper.addParamForGet("tokenID", getTokenID());
        helper.addParamForGet("eventID", eventID);
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Asks PersonService for this person as enrolled at the event; the reply is stored as the
     * signed-in user and posted as a PersonService.PersonEvent.
     */
    public void refresh(Event event, Context context) {
        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(this, event, context.getApplicationContext()));
    }

    /**
     * Stops push messages to this device for this person.
     */
    public void dismissThisDevice(Context context, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "person.device.dismiss");
        helper.addParamForGet("companyID", String.valueOf(Constants.COMPANY_ID));
        helper.addParamForGet("tokenID", getTokenID());
        helper.addParamForPost("model", FcmInstanceIDListenerService.MODEL_ANDROID);
        helper.addParamForPost("deviceKey", FcmInstanceIDListenerService.getRegistrationId(context));
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * The reply's data[0].private is 1 when the person is hidden from the event's people.
     */
    public void loadPrivacy(int eventID, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.person.get");
        helper.addParamForGet("tokenID", getTokenID());
        helper.addParamForGet("eventID", String.valueOf(eventID));
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * isPrivate is sent as "value", 1 for true and 0 for false.
     */
    public void updatePrivacy(int eventID, boolean isPrivate, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "event.person.operate");
        helper.addParamForGet("tokenID", getTokenID());
        helper.addParamForGet("eventID", String.valueOf(eventID));
        helper.addParamForGet("key", "private");
        helper.addParamForPost("value", isPrivate ? "1" : "0");
        defAPI.newRequest(helper, 1, defAPI.getDelegateReceiver());
    }

    /**
     * Links the Facebook account of the access token to this person.
     */
    public void updateFacebook(String accessToken, DefAPI defAPI) {
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", "facebook.update");
        helper.addParamForGet("tokenID", getTokenID());
        helper.addParamForGet("facebookToken", accessToken);
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Marks this person as a favorite of the user at the event, or clears the mark. The server is
     * told in the background (its answer is not awaited); the caller stores the flag.
     */
    public void setFavorite(boolean favorite, Person user, Event event) {
        this.favorite = favorite;
        if (user == null || event == null) {
            return;
        }
        HttpClientHelper helper = new HttpClientHelper("api.service.example");
        helper.addParamForGet("action", favorite ? "person.favorite.bind" : "person.favorite.dismiss");
        helper.addParamForGet("tokenID", user.getTokenID());
        helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        helper.addParamForGet("personID", String.valueOf(getPersonID()));
        helper.addParamForGet("source", String.valueOf(FAVORITE_SOURCE.profile));
        DefAPI defAPI = new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject results, String raw) {
            }

            @Override
            public Context getContext() {
                return null;
            }

            @Override
            public void bitmapDelegate(Bitmap bitmap, int width, int height) {
            }
        });
        defAPI.newRequest(helper, 0, defAPI.getDelegateReceiver());
    }

    // TAGS AND LINKS ==============================================================================

    /**
     * The tags this person was read with, or else the stored ones (cached once found). Never
     * null.
     */
    public List<Tag> getTags() {
        if (tags == null || tags.size() == 0) {
            try {
                List<Tag> stored = queryTags(ContentHelper.getDbHelper(activity), null);
                if (stored.size() > 0) {
                    tags = stored;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tags != null ? tags : new ArrayList<Tag>();
    }

    /**
     * The stored tags of this person that belong to the event, by name. Never null.
     */
    public List<Tag> getTags(Event event) {
        try {
            return queryTags(ContentHelper.getDbHelper(activity), event);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Tag>();
        }
    }

    /**
     * Every stored tag of this person, by name. Never null.
     */
    public List<Tag> getTags(Context context) {
        try {
            return queryTags(ContentHelper.getDbHelper(context), null);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Tag>();
        }
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    private List<Tag> queryTags(DatabaseHelper dbHelper, Event event) throws SQLException {
        QueryBuilder<PersonTag, Integer> personTagQb = dbHelper.getPersonTagDao().queryBuilder();
        personTagQb.selectColumns("tag_id");
        personTagQb.where().eq("person_id", getPersonID());

        QueryBuilder<Tag, Integer> queryBuilder = dbHelper.getTagDao().queryBuilder();
        Where<Tag, Integer> where = queryBuilder.where();
        where.in("id", personTagQb);
        if (event != null) {
            where.and().eq("eventID", event.getEventID());
        }
        queryBuilder.orderBy("name", true);
        return queryBuilder.query();
    }

    /**
     * Links the tag to this person; a link that already exists is kept, so each pair is stored
     * once.
     */
    public void bindTag(Tag tag, Context context) {
        try {
            Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(context).getPersonTagDao();
            List<PersonTag> result = dao.queryBuilder().where()
                    .eq("tag_id", tag.getId()).and().eq("person_id", getPersonID()).query();
            if (result == null || result.size() == 0) {
                dao.create(new PersonTag(this, tag));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the link between this person and the tag. The tag row stays.
     */
    public void dismissTag(Tag tag, Context context) {
        try {
            Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(context).getPersonTagDao();
            DeleteBuilder<PersonTag, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("tag_id", tag.getId()).and().eq("person_id", getPersonID());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void bindEvent(Event event, Context context) {
        try {
            Dao<PersonEvent, Integer> dao = ContentHelper.getDbHelper(context).getPersonEventDao();
            List<PersonEvent> result = dao.queryBuilder().where()
                    .eq("event_id", event.getEventID()).and().eq("person_id", getPersonID()).query();
            if (result == null || result.size() == 0) {
                dao.create(new PersonEvent(this, event));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // JSON ========================================================================================

    /**
     * This person as the server's JSON, read back by the constructors (the ascii copies are
     * derived again there).
     */
    public String getJson() {
        JsonObject json = new JsonObject();
        json.addProperty("personID", personID);
        json.addProperty("tokenID", tokenID);
        json.addProperty("name", name);
        json.addProperty("username", username);
        json.addProperty("email", email);
        json.addProperty("telephone", telephone);
        json.addProperty("headline", headline);
        json.addProperty("role", role);
        json.addProperty("company", company);
        json.addProperty("city", city);
        json.addProperty("summary", summary);
        json.addProperty("image", image);
        json.addProperty("facebook", facebook);
        json.addProperty("twitter", twitter);
        json.addProperty("linkedIn", linkedIn);
        json.addProperty("linkedInID", linkedInID);
        json.addProperty("instagram", instagram);
        json.addProperty("website", website);
        json.addProperty("qrCode", qrCode);
        json.addProperty("ebQrCode", ebQrCode);
        json.addProperty("nfc", nfc);
        json.addProperty("feedbackAnswer", feedbackAnswer);
        json.addProperty("feedbackTitle", feedbackTitle);
        json.addProperty("feedbackSubtitle", feedbackSubtitle);
        json.addProperty("feedbackExtra", feedbackExtra);
        json.addProperty("ticketName", ticketName);
        json.addProperty("ticketEntrance", ticketEntrance);
        json.addProperty("voucherJson", voucherJson);
        json.addProperty("level", level);
        json.addProperty("companyUser", companyUser ? "1" : "0");
        json.addProperty("companyAdmin", companyAdmin ? "1" : "0");
        json.addProperty("private", privateProfile ? "1" : "0");
        json.addProperty("favorite", favorite ? "1" : "0");
        json.addProperty("twoFactor", twoFactor ? "1" : "0");
        json.addProperty("present", present ? "1" : "0");

        JsonArray guestArray;
        try {
            guestArray = new JsonParser().parse(guestsJson).getAsJsonArray();
        } catch (Exception e) {
            guestArray = new JsonArray();
        }
        json.add("guests", guestArray);

        if (tags != null) {
            JsonArray tagArray = new JsonArray();
            for (Tag tag : tags) {
                JsonObject tagJson = new JsonObject();
                tagJson.addProperty("tagID", tag.getId());
                tagJson.addProperty("name", tag.getName());
                tagJson.addProperty("color", tag.getColor());
                if (tag.getType() != null) {
                    tagJson.addProperty("type", tag.getType().name());
                }
                tagArray.add(tagJson);
            }
            json.add("tags", tagArray);
        }
        return json.toString();
    }

    /**
     * The JSON of {@link #getJson()}; ContentHelper stores the signed-in user this way.
     */
    @Override
    public String toString() {
        return getJson();
    }

    /**
     * Replaces the placeholders of a push message by this person's data: {name}, {firstName},
     * {email}, {role} and {company}. A null message stays null.
     */
    public String tokenizeMessage(String message) {
        if (message == null) {
            return null;
        }
        String fullName = getName().trim();
        String firstName = fullName.split("\\s+")[0];
        return message.replace("{name}", fullName)
                .replace("{firstName}", firstName)
                .replace("{email}", getEmail())
                .replace("{role}", getRole())
                .replace("{company}", getCompany());
    }

    // SOCIAL NETWORKS =============================================================================

    /**
     * Opens the Facebook profile in the Facebook app when it is installed, else in the browser.
     * The stored value may be a profile id, a user name or a whole address.
     */
    public Intent getOpenFacebookIntent(Context context) {
        String url = profileUrl(getFacebook(), "https://www.facebook.com/");
        if (GlobalContents.isPackageInstalled("com.facebook.katana", context)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Opens the Twitter profile in the Twitter app when it is installed, else in the browser.
     */
    public Intent getOpenTwitterIntent(Context context) {
        String handle = handle(getTwitter());
        if (!handle.contains("/") && GlobalContents.isPackageInstalled("com.twitter.android", context)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + handle));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl(getTwitter(), "https://twitter.com/")));
    }

    /**
     * Opens the Instagram profile in the Instagram app when it is installed, else in the browser.
     */
    public Intent getOpenInstagramIntent(Context context) {
        String handle = handle(getInstagram());
        if (!handle.contains("/") && GlobalContents.isPackageInstalled("com.instagram.android", context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + handle));
            intent.setPackage("com.instagram.android");
            return intent;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl(getInstagram(), "https://instagram.com/")));
    }

    private static String handle(String value) {
        String handle = value == null ? "" : value.trim();
        return handle.startsWith("@") ? handle.substring(1) : handle;
    }

    private static String profileUrl(String value, String base) {
        String handle = handle(value);
        if (handle.startsWith("http://") || handle.startsWith("https://")) {
            return handle;
        }
        return base + handle;
    }

    // HELPERS =====================================================================================

    private void updateAscii() {
        asciiName = getAsAscii(getName());
        asciiUsername = getAsAscii(getUsername());
        asciiEmail = getAsAscii(getEmail());
        asciiFeedbackAnswer = getAsAscii(getFeedbackAnswer());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.equals("");
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The initials of the first and the last word of the name, e.g. "Ana Maria Souza" gives "AS";
     * "" when there is no name.
     */
    public String getInitials() {
        String[] words = getName().trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return "";
        }
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }

    /**
     * The QR code of this person, or else the one stored for them; "" when neither has one.
     */
    public String getQRCode(Context context) {
        if (!isEmpty(qrCode)) {
            return qrCode;
        }
        Person stored = getPersonById(personID, context);
        return stored != null ? stored.getQrCode() : "";
    }

    /**
     * The people who come with this person's ticket. Never null.
     */
    public List<Person> getGuests() {
        if (guests == null) {
            guests = new ArrayList<Person>();
            try {
                JsonArray array = new JsonParser().parse(guestsJson).getAsJsonArray();
                for (JsonElement element : array) {
                    guests.add(new Person(element.getAsJsonObject()));
                }
            } catch (Exception e) {
                // unreadable guest text gives no guests
            }
        }
        return guests;
    }

    // GETTERS AND SETTERS =========================================================================

    public int getPersonID() { return personID; }
    public void setPersonID(int personID) { this.personID = personID; }
    public String getTokenID() { return nonNull(tokenID); }
    public void setTokenID(String tokenID) { this.tokenID = tokenID; }
    public String getName() { return nonNull(name); }
    public void setName(String name) { this.name = name; }
    public String getUsername() { return nonNull(username); }
    public String getEmail() { return nonNull(email); }
    public String getTelephone() { return nonNull(telephone); }
    public void setTelephone(String telephone) { this.telephone = telephone; }
    public String getHeadline() { return nonNull(headline); }
    public void setHeadline(String headline) { this.headline = headline; }
    public String getRole() { return nonNull(role); }
    public void setRole(String role) { this.role = role; }
    public String getCompany() { return nonNull(company); }
    public void setCompany(String company) { this.company = company; }
    public String getCity() { return nonNull(city); }
    public void setCity(String city) { this.city = city; }
    public String getSummary() { return nonNull(summary); }
    public void setSummary(String summary) { this.summary = summary; }
    public String getImage() { return nonNull(image); }
    public void setImage(String image) { this.image = image; }
    public String getFacebook() { return nonNull(facebook); }
    public void setFacebook(String facebook) { this.facebook = facebook; }
    public String getTwitter() { return nonNull(twitter); }
    public void setTwitter(String twitter) { this.twitter = twitter; }
    public String getLinkedIn() { return nonNull(linkedIn); }
    public void setLinkedIn(String linkedIn) { this.linkedIn = linkedIn; }
    public String getLinkedInID() { return nonNull(linkedInID); }
    public String getInstagram() { return nonNull(instagram); }
    public void setInstagram(String instagram) { this.instagram = instagram; }
    public String getWebsite() { return nonNull(website); }
    public String getQrCode() { return nonNull(qrCode); }
    public void setNfc(String nfc) { this.nfc = nfc; }
    public String getFeedbackAnswer() { return nonNull(feedbackAnswer); }
    public String getFeedbackTitle() { return nonNull(feedbackTitle); }
    public String getFeedbackSubtitle() { return nonNull(feedbackSubtitle); }
    public String getFeedbackExtra() { return nonNull(feedbackExtra); }
    public String getTicketName() { return nonNull(ticketName); }
    public String getTicketEntrance() { return nonNull(ticketEntrance); }
    public String getVoucherJson() { return voucherJson; }
    public void setVoucherJson(String voucherJson) { this.voucherJson = voucherJson; }
    public void setLevel(int level) { this.level = level; }
    public boolean isSponsor() { return checkLevel(level, LEVEL_SPONSOR); }
    public boolean isCollector() { return checkLevel(level, LEVEL_COLLECTOR); }
    public boolean isAdmin() { return checkLevel(level, LEVEL_ADMIN); }
    public boolean isCheckInController() { return checkLevel(level, LEVEL_CHECK_IN_CONTROLLER); }
    public boolean isSponsorController() { return checkLevel(level, LEVEL_SPONSOR_CONTROLLER); }
    public boolean isCompanyUser() { return companyUser; }
    public boolean isCompanyAdmin() { return companyAdmin; }
    public boolean isPrivate() { return privateProfile; }
    public void setPrivate(boolean isPrivate) { this.privateProfile = isPrivate; }
    public boolean isFavorite() { return favorite; }
    public boolean isTwoFactor() { return twoFactor; }
    public boolean isPresent() { return present; }
    public void setPresent(boolean present) { this.present = present; }
}
