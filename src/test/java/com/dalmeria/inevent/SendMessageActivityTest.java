/*
 * Tests the form staff use to send a message to a lecture's participants, end to end through the
 * test server. The @Before method signs a staff user in, stores that user and event 101 in
 * GlobalContents, and opens the form for lecture 1002. Each test then checks what a participant
 * receives by signing that participant in again and fetching their notifications. One test sends
 * text and waits for the form to finish with its OK result. The other sends blanks and expects a
 * field error with no new notification.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest extends ServerTest {

    private Context app;
    private SendMessageActivity activity;

    /** Staff signed in at event 101, writing to the people of the workshop (1002) as its lecture screen opens the form. */
    @Before
    public void staffWritesToTheWorkshop() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Person staff = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute().body().self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(staff);
        // The user and the event are both set before the activity is built, the same state the
        // lecture screen leaves when it opens the form.
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(staff.getTokenID(), 101).execute().body());
        Intent intent = new Intent(app, SendMessageActivity.class);
        // The TARGET and LECTURE extras match what the lecture screen passes. 1002 is the
        // workshop's lecture ID.
        intent.putExtra("TARGET", 1);
        intent.putExtra("LECTURE", 1002);
        activity = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
    }

    /** The notifications that Carla, who takes part in the workshop, finds at event 101. */
    private List<Notification> carlasNotifications() throws Exception {
        // A fresh sign-in supplies the participant's own token, read directly from the JSON self
        // object instead of through Person.
        String token = NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self
                .get("tokenID").getAsString();
        return NetworkHelper.getRetrofit(app).create(NotificationService.Calls.class).find(token, 101).execute().body();
    }

    @Test
    public void theMessageReachesTheWorkshopsPeople() throws Exception {
        ((EditText) activity.findViewById(R.id.editMessage)).setText("The workshop moves to the Main Hall.");
        activity.findViewById(R.id.buttonSend).performClick();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        }));
        assertEquals(Constants.FOR_SEND_MESSAGE_OK, shadowOf(activity).getResultCode());
        // The test takes the notification at index 0 to be the one just sent.
        assertEquals("The workshop moves to the Main Hall.", carlasNotifications().get(0).getMessage());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        // The count is taken before sending, so the comparison at the end shows that nothing was
        // added.
        int before = carlasNotifications().size();
        EditText message = (EditText) activity.findViewById(R.id.editMessage);
        // Two spaces rather than an empty string, so the check covers text that is blank only
        // after trimming.
        message.setText("  ");
        activity.findViewById(R.id.buttonSend).performClick();

        assertEquals(activity.getString(R.string.errMessageEmpty), message.getError().toString());
        // No await is needed here, because the error is already set right after the click, and the
        // form must still be open.
        assertFalse(activity.isFinishing());
        assertEquals(before, carlasNotifications().size());
    }
}
