package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest extends ServerTest {

    /** Diego's slots as Carla opens them from his profile, once listed. */
    private static MeetingActivity openDiegosSlots() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        PersonActivity profile = Robolectric.buildActivity(PersonActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PersonActivity.class).putExtra("personID", 4)).setup().get();
        shown(profile, profile.getString(R.string.person_action_meetings)).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class, intent).setup().get();
        shown(activity, activity.getString(R.string.meetingTaken));
        return activity;
    }

    /** Taps the slot and waits until its row shows the status. */
    private static void tapSlot(final MeetingActivity activity, final int meetingID, final int status) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.listItems);
        list.performItemClick(null, position(list, meetingID), 0);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                int position = position(list, meetingID) - list.getFirstVisiblePosition();
                return position >= 0 && list.getChildAt(position) != null && activity.getString(status).equals(
                        ((TextView) list.getChildAt(position).findViewById(android.R.id.text2)).getText().toString());
            }
        }));
    }

    private static int position(ListView list, int meetingID) {
        for (int i = 0; i < list.getCount(); i++)
            if (((Meeting) list.getItemAtPosition(i)).getMeetingID() == meetingID)
                return i;
        return -1;
    }

    @Test
    public void anAttendeeRequestsAFreeSlot() throws Exception {
        MeetingActivity activity = openDiegosSlots();
        assertEquals(3, ((ListView) activity.findViewById(R.id.listItems)).getCount());

        tapSlot(activity, 2, R.string.meetingRequested);

        Person carla = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        boolean booked = false;
        for (JsonResponse meeting : LectureService.getCalls(activity).findMeetings(carla.getTokenID(), 101, 3).execute().body())
            booked |= meeting.self.get("meetingID").getAsString().equals("2");
        assertTrue(booked);
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() throws Exception {
        MeetingActivity activity = openDiegosSlots();
        Person ana = new Person(NetworkHelper.getRetrofit(activity).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "ana@dalmeria.example", "ana-admin").execute().body().self);
        assertEquals(200, LectureService.getCalls(activity).requestMeeting(ana.getTokenID(), 3).execute().code());

        tapSlot(activity, 3, R.string.meetingTaken);
        shown(activity, activity.getString(R.string.meetingSlotTaken));
    }
}
