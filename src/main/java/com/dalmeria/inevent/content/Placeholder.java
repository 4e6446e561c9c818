package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The texts an event customises on its forms and buttons. The server sends them as a list of
 * {"type": key, "value": text}; they are kept as one JSON object from key to text, the form that
 * getJson() returns and GlobalContents stores.
 */
public class Placeholder extends AbstractModel {

    public static final String TAG = "Placeholder";

    private JsonObject values = new JsonObject();

    /**
     * No texts: every getter gives its default. Also used by EventService, which registers one
     * instance on the bus so that onPlaceholdersLoaded stores the texts it loads.
     */
    public Placeholder() {

    }

    /**
     * Reads back what getJson() wrote. A null or invalid string gives no texts.
     */
    public Placeholder(String json) {
        try {
            values = new JsonParser().parse(json).getAsJsonObject();
        } catch (Exception e) {
            values = new JsonObject();
        }
    }

    /**
     * Keeps the "value" of each entry under its "type". Entries missing either are skipped; when
     * a type repeats, the last entry wins.
     */
    public Placeholder(List<JsonResponse> list) {
        for (JsonResponse json : list) {
            String type = getWithEH(json.self, "type");
            if (!type.isEmpty() && json.self.has("value")) {
                values.addProperty(type, getWithEH(json.self, "value"));
            }
        }
    }

    /**
     * Asks for the texts of an event. The answer reaches the registered instance's
     * onPlaceholdersLoaded, which stores them.
     */
    public static void refreshPlaceholder(String tokenID, int eventID, Context context) {
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(context, tokenID, eventID));
    }

    /**
     * Stores the texts of a successful answer through GlobalContents.setPlaceholder. A failed
     * request (null response) or an error answer keeps the stored texts.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholdersLoaded(EventService.PlaceholdersLoadedEvent ev) {
        Log.d(TAG, "onPlaceholdersLoaded triggered");
        if (ev.context != null && ev.response != null && ev.response.isSuccessful() && ev.response.body() != null) {
            GlobalContents.setPlaceholder(new Placeholder(ev.response.body()), ev.context);
        }
    }

    public String getJson() {
        return values.toString();
    }

    /**
     * The text for a key, or null when the event sets none.
     */
    private String get(String key) {
        JsonElement value = values.get(key);
        if (value == null || value.isJsonNull()) return null;
        try {
            return value.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text for a key, or def when the event sets none or sets it empty.
     */
    private String get(String key, String def) {
        String value = get(key);
        return (value == null || value.trim().isEmpty()) ? def : value;
    }

    public String getAppName() { return get("appName"); }
    public String getAppUsername() { return get("appUsername"); }
    public String getAppPassword() { return get("appPassword"); }

    public String getFormName(String def) { return get("formName", def); }
    public String getFormUsername(String def) { return get("formUsername", def); }
    public String getFormEmail(String def) { return get("formEmail", def); }
    public String getFormPassword(String def) { return get("formPassword", def); }
    public String getFormRole(String def) { return get("formRole", def); }
    public String getFormCompanay(String def) { return get("formCompany", def); }

    public String getActivityBindButton(String def) { return get("activityBindButton", def); }
    public String getActivityDismissButton(String def) { return get("activityDismissButton", def); }
    public String getActivityNoVacancyButton(String def) { return get("activityNoVacancyButton", def); }
    public String getActivityDetailsButton(String def) { return get("activityDetailsButton", def); }
}
