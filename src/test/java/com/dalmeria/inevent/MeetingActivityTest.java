/*
 * Drives the meeting-slot screen along the attendee's path. It signs in to event 101, opens person
 * 4's profile, taps its meetings action and starts the screen from the intent the profile fired.
 * tapSlot clicks a row's left button, then waits until that row, looked up again by meeting ID,
 * shows the expected status text. rows and slot read the view holders from every RecyclerView
 * inside the days layout. One test checks that requesting slot 2 is stored on the server. In the
 * other, a second user takes slot 3 first, so the tap ends in the taken status and a slot-taken
 * message.
 */
package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest extends ServerTest {

    /** Diego's slots as Carla opens them from his profile, once listed. */
    private static MeetingActivity openDiegosSlots() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        PersonActivity profile = Robolectric.buildActivity(PersonActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PersonActivity.class).putExtra("personID", 4)).setup().get();
        // The meetings screen is built from the intent the profile really started, so the extras
        // under test are the profile's own and not ones written here.
        shown(profile, profile.getString(R.string.person_action_meetings)).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class, intent).setup().get();
        // Finding the taken-status text is how this helper knows the slots are listed before any
        // test counts or taps rows.
        shown(activity, activity.getString(R.string.meetingTaken));
        return activity;
    }

    /** Taps the slot's status button and waits until its row shows the new status. */
    private static void tapSlot(final MeetingActivity activity, final int meetingID, final int status) throws Exception {
        slot(activity, meetingID).leftButton.performClick();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The holder is looked up again on each check because the list can rebind rows
                // after the request, so the clicked holder need not be the one that shows the
                // result.
                ScheduleAdapter.ViewHolder slot = slot(activity, meetingID);
                // A null slot means the row is not on screen yet; the condition then stays false
                // instead of throwing.
                return slot != null && activity.getString(status).contentEquals(slot.leftButtonText.getText());
            }
        }));
    }

    /** The schedule's rows that the screen shows, day after day. */
    private static List<ScheduleAdapter.ViewHolder> rows(MeetingActivity activity) {
        List<ScheduleAdapter.ViewHolder> rows = new ArrayList<>();
        ViewGroup days = (ViewGroup) activity.findViewById(R.id.layoutDays);
        // Only RecyclerView children are read and any other child of the days layout is skipped;
        // within each day only attached child views count, so rows not laid out are not returned.
        for (int d = 0; d < days.getChildCount(); d++)
            if (days.getChildAt(d) instanceof RecyclerView) {
                RecyclerView day = (RecyclerView) days.getChildAt(d);
                for (int i = 0; i < day.getChildCount(); i++)
                    rows.add((ScheduleAdapter.ViewHolder) day.getChildViewHolder(day.getChildAt(i)));
            }
        return rows;
    }

    private static ScheduleAdapter.ViewHolder slot(MeetingActivity activity, int meetingID) {
        for (ScheduleAdapter.ViewHolder row : rows(activity))
            if (((Meeting) row.object).getMeetingID() == meetingID)
                return row;
        return null;
    }

    @Test
    public void anAttendeeRequestsAFreeSlot() throws Exception {
        MeetingActivity activity = openDiegosSlots();
        // Person 4 offers exactly three slots to this attendee.
        assertEquals(3, rows(activity).size());
        shown(activity, activity.getString(R.string.text_meeting_with) + " Diego Dias");

        // Slot 2 is free, so the tap should move its row to the requested status.
        tapSlot(activity, 2, R.string.meetingRequested);

        Person carla = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        boolean booked = false;
        // The OR keeps booked true once any returned meeting has ID 2, whatever its position in
        // the list.
        for (JsonResponse meeting : LectureService.getCalls(activity).findMeetings(carla.getTokenID(), 101, 3).execute().body())
            booked |= meeting.self.get("meetingID").getAsString().equals("2");
        assertTrue(booked);
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() throws Exception {
        MeetingActivity activity = openDiegosSlots();
        // A second user signs in on her own and requests slot 3 straight through the service, so
        // the open screen still shows slot 3 as it was before.
        Person ana = new Person(NetworkHelper.getRetrofit(activity).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "ana@dalmeria.example", "ana-admin").execute().body().self);
        assertEquals(200, LectureService.getCalls(activity).requestMeeting(ana.getTokenID(), 3).execute().code());

        // The screen's own request for slot 3 now meets a taken slot; the row must end in the
        // taken status.
        tapSlot(activity, 3, R.string.meetingTaken);
        shown(activity, activity.getString(R.string.meetingSlotTaken));
    }
}
