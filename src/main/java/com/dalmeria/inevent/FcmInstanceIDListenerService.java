/*
 * Caches the FCM registration token in shared preferences. When the token changes, it posts
 * requests to drop the signed-in user's old device binding and bind the new token.
 * getRegistrationId returns the cached token, falling back to the live one, and never returns
 * null.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.service.PersonService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.greenrobot.eventbus.EventBus;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {
    /**
     * Device model code sent with bind and dismiss requests; only the Android value is used here.
     */
    public static final String MODEL_ANDROID = "0";
    public static final String MODEL_IOS = "1";
    public static final String TAG = "FCMID";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "2";

    @Override
    public void onTokenRefresh() {
        String registrationId = FirebaseInstanceId.getInstance().getToken();

        if (registrationId != null) {
            Log.d(TAG, "Refreshed token: " + registrationId);
            // Get existing registration id, or an empty string if there is none yet
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    ConfigureGcm.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            // An empty default means no token was stored before.
            String oldRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
            prefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();

            // Rebinding happens only when an earlier token existed and differs from the new one;
            // the first token stored binds nothing here.
            if (!oldRegistrationId.equals("") && !registrationId.equals(oldRegistrationId)) {
                GlobalContents globalContents = GlobalContents.getGlobalContents(this);
                Person person = globalContents.getAuthenticatedUser();
                // With no signed-in user, only the cached token is updated.
                if (person != null) {
                    EventBus.getDefault().post(new PersonService.DismissDeviceEvent(
                            person.getTokenID(), MODEL_ANDROID, oldRegistrationId));
                    EventBus.getDefault().post(new PersonService.BindDeviceEvent(
                            person.getTokenID(), MODEL_ANDROID, registrationId));
                }
            }
        }
    }

    /**
     * Empty string when neither the cache nor Firebase has a token.
     */
    public static String getRegistrationId(Context context) {
        String registrationId = context.getSharedPreferences(ConfigureGcm.class.getSimpleName(),
                Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
        if (registrationId.equals(""))
            registrationId = FirebaseInstanceId.getInstance().getToken();

        if (registrationId == null) registrationId = "";
        return registrationId;
    }
}
