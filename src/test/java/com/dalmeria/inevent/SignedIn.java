/*
 * Signs a user in against the test server, then prepares an event for them in a fixed order:
 * session user, current event, the user's level, then the event's tool. The tool is loaded by
 * posting an event on the default EventBus and waiting until its stored key appears. Callers
 * therefore get control back only after the tool is in storage.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

/**
 * The state the event list leaves when a user opens an event: the user signed in and stored with their level
 * at the event, the event current and the event's tool loaded (Tool.refreshTool).
 */
public class SignedIn {

    /**
     * Returns the signed-in Person. It fails with an AssertionError if the tool is not stored
     * within ten seconds.
     */
    public static Person inEvent(String username, String password, int eventID) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Person user = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, username, password).execute().body().self);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        globalContents.setAuthenticatedUser(user);
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(user.getTokenID(), eventID).execute().body());
        // The event's level arrives as a string. "3" gives 3, while a non-numeric level or a null
        // one gives 0, since Integer.parseInt throws NumberFormatException in both cases.
        try {
            user.setLevel(Integer.parseInt(globalContents.getCurrentEvent().getLevel()));
        } catch (NumberFormatException e) {
            user.setLevel(0);
        }
        // The load runs through an EventBus subscriber, so await polls storage for the tool key
        // instead of waiting on the post.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app, eventID));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null;
            }
        }));
        return user;
    }
}
