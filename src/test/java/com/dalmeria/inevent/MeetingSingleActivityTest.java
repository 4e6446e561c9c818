/*
 * Opens the single-meeting screen for meeting 1, using the same intent extra a schedule row
 * passes. In the first test the schedule is already stored on the device; in the second the
 * attendee has only signed in, so the screen has to fetch the meeting itself. The stored case also
 * checks the place, the list of people and that the feedback button starts the feedback form for
 * this meeting.
 */
package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeetingSingleActivityTest extends ServerTest {

    private static MeetingSingleActivity open() {
        // As the schedule opens a meeting row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingSingleActivity.class).putExtra("meetingID", 1);
        return Robolectric.buildActivity(MeetingSingleActivity.class, intent).setup().get();
    }

    @Test
    public void aStoredMeetingShowsItsPlaceAndPeopleAndOpensItsFeedback() throws Exception {
        // The schedule is stored before the screen opens, so meeting 1 can be read from the
        // device.
        ScreenSteps.storeSchedule(SignedIn.inEvent("carla@example.com", "carla-pass", 101), 0);
        MeetingSingleActivity activity = open();
        assertEquals("Table 4", ((TextView) activity.findViewById(R.id.textSpot)).getText().toString());
        // Participants are joined one per line, in this order.
        assertEquals("Carla Costa\nDiego Dias", ((TextView) activity.findViewById(R.id.textPeople)).getText().toString());

        activity.findViewById(R.id.buttonFeedback).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        // The feedback button must start FeedbackActivity; the started intent is then used to
        // build that form.
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The meeting's form is the one that opens.
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        shown(form, "Did the meeting happen? *");
    }

    @Test
    public void aMeetingNotStoredYetIsFetchedWithTheSchedule() throws Exception {
        // Signed in but with nothing stored, the screen must get meeting 1 itself before its place
        // can appear.
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        MeetingSingleActivity activity = open();
        shown(activity, "Table 4");
    }
}
