/*
 * Checks that a request the server rejects for its token signs the user out and returns to the
 * main screen. The test builds a user with a token the server refuses and posts a comments request
 * on the event bus. It then waits for the signed-in user to be cleared and checks that the main
 * screen was started.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.CommentService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InEventTest extends ServerTest {

    @Test
    public void aRejectedTokenSignsTheUserOut() throws Exception {
        final GlobalContents globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        JsonObject json = new JsonObject();
        // Only id, name and token are set; the token is the part the server rejects.
        json.addProperty("personID", "3");
        json.addProperty("name", "Carla");
        json.addProperty("tokenID", "expired-token");
        Person user = new Person(json);
        globalContents.setAuthenticatedUser(user);
        Lecture lecture = new Lecture();
        // Comments for activity 1001 are requested; any call the server rejects would serve.
        lecture.setActivityID(1001);

        // Posting on the default bus sends the request through the app's subscriber rather than
        // calling the service directly.
        EventBus.getDefault().post(new CommentService.GetComments(user, lecture, 20, 0, "all"));

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // A cleared user shows that the rejection was handled as a sign-out.
                return globalContents.getAuthenticatedUser() == null;
            }
        }));
        // After signing out the app must start the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
