/*
 * Checks the schedule that staff open for one attendee. It shows that person's lectures and
 * meetings and leaves out items outside them, and tapping a row starts the lecture or meeting
 * screen with the matching ID extra. tap climbs from the view holding the text to the direct child
 * of the RecyclerView and clicks that, so the click lands on the whole row and not on the inner
 * text view, then returns the intent Robolectric recorded. The same intent is reused for person 4
 * to check that slots without a guest show the empty-slot text.
 */
package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.find;
import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonScheduleActivityTest extends ServerTest {

    private static Intent tap(PersonScheduleActivity activity, String text) throws Exception {
        View row = shown(activity, text);
        // Precondition: the text lies inside a RecyclerView row; the loop stops at the view whose
        // parent is the RecyclerView, which is the row itself.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void staffSeeAnAttendeesLecturesAndMeetingsAndOpenThem() throws Exception {
        // The schedule is stored for an admin user, who then views another attendee's schedule.
        ScreenSteps.storeSchedule(SignedIn.inEvent("ana@dalmeria.example", "ana-admin", 101), 0);
        // As Carla's profile opens it for an admin.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonScheduleActivity.class).putExtra("personID", 3);
        // Person 3's schedule, opened with the extra that person's profile would pass.
        PersonScheduleActivity activity = Robolectric.buildActivity(PersonScheduleActivity.class, intent).setup().get();

        shown(activity, activity.getString(R.string.text_meeting_with) + " Diego Dias");
        shown(activity, "Workshop: offline-first apps");
        // A lecture this attendee is not in must not be rendered anywhere in the window.
        assertNull(find(activity.getWindow().getDecorView(), "Panel: cloud costs"));

        Intent lecture = tap(activity, "Opening keynote");
        assertEquals(LectureActivity.class.getName(), lecture.getComponent().getClassName());
        // The lecture row must pass its lecture ID; a missing extra would give the 0 default and
        // fail.
        assertEquals(1001, lecture.getIntExtra("lectureID", 0));
        Intent meeting = tap(activity, activity.getString(R.string.text_meeting_with) + " Diego Dias");
        assertEquals(MeetingSingleActivity.class.getName(), meeting.getComponent().getClassName());
        // The meeting row must pass meeting ID 1 to the single-meeting screen.
        assertEquals(1, meeting.getIntExtra("meetingID", 0));

        // Diego's own slots without guests are free, not meetings with nobody.
        intent.putExtra("personID", 4);
        activity = Robolectric.buildActivity(PersonScheduleActivity.class, intent).setup().get();
        shown(activity, activity.getString(R.string.text_meeting_with) + " Carla Costa");
        shown(activity, activity.getString(R.string.text_empty_meeting_slot));
        // No text may read only the meeting-with prefix and a space, which is what a slot shown
        // with no guest name would read.
        assertNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.text_meeting_with) + " "));
    }
}
