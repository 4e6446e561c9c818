/*
 * Builds the state the sign-in and event list screens would leave, without going through them: a
 * signed-in user, event 101 as the current event stored for the session, and the event's tool
 * loaded; it then opens the event screen. enterTheSummit makes each step through real service
 * calls in that order, since the event lookup needs the user's token and the tool refresh needs
 * the event ID; the tool arrives asynchronously and is awaited. enterTheSummitAsCarla also waits
 * until the user's tags are filled in. The profile test relies on that to find two interest tags
 * laid out in order.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerTest {

    /**
     * The person signed in enters the summit as the event list enters an event that she is in: the summit made
     * current, its tool loaded, and the event's screen opened.
     */
    public static EventActivity enterTheSummit(String username, String password) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        // The sign-in body's self JSON becomes the stored user, and later calls read its token
        // from GlobalContents.
        globalContents.setAuthenticatedUser(new Person(NetworkHelper.getRetrofit(app)
                .create(SignInService.Calls.class).signIn("test", Constants.COMPANY_ID, username, password)
                .execute().body().self));
        // Event 101 is fetched with the token of the user set just above, so the two steps cannot
        // be swapped.
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(globalContents.getAuthenticatedUser().getTokenID(), 101).execute().body());
        globalContents.storeCurrentEventForSession();
        // The tool is not ready right after this call; the wait below holds until the stored tool
        // belongs to event 101.
        Tool.refreshTool(101, app);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return GlobalContents.getTool(app).getEventID() == 101;
            }
        }));
        // The event screen opens only once the tool matches, so it starts with this event's tool
        // in place.
        return Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class)).setup().get();
    }

    /** Carla enters the summit; its first tab, the event's information, asks for the event, its tags and her place in it. */
    public static void enterTheSummitAsCarla() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        enterTheSummit("carla@example.com", "carla-pass");
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Empty tags mean the first tab has not yet stored the user's place in the event.
                return !GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTags(app).isEmpty();
            }
        }));
    }

    @Test
    public void afterEnteringTheEventHerProfileShowsHerInterests() throws Exception {
        enterTheSummitAsCarla();
        // As the event's menu opens it.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        // Idling the main looper runs the posted work, so the tag views are added before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tags = (ViewGroup) profile.findViewById(R.id.layoutTags);
        // Exactly two tags, shown in this order.
        assertEquals(2, tags.getChildCount());
        assertEquals("DESIGN", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("NETWORKING", ((TextView) tags.getChildAt(1)).getText().toString());
    }
}
