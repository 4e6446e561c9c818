/*
 * Checks the staff presence list for event 101. Tapping an attendee and confirming the dialog
 * checks them in, and tapping someone another desk has already checked in shows the app's error
 * message while the row still reads as checked in. openPresenceList signs staff in, stores the
 * user and event, keeps the Retrofit instance and token for direct server calls, and opens the
 * screen for the event. Rows are found by name after a fresh layout: listed waits until a row
 * appears, and tapAndConfirm taps, confirms and waits on a condition the caller supplies.
 * presentIds asks the server which ids are checked in, so each test checks the server as well as
 * the screen.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class PresenceFragmentTest extends ServerTest {

    /**
     * These three fields are set by openPresenceList and read by the other helpers, so it must run
     * first in each test.
     */
    private Retrofit retrofit;
    private String token;
    private PresenceActivity activity;

    /** Bruno (staff) signed in, event 101 current, and the event's presence list open as the scanner opens it. */
    private void openPresenceList() throws Exception {
        retrofit = NetworkHelper.getRetrofit(RuntimeEnvironment.getApplication());
        Person bruno = new Person(retrofit.create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute().body().self);
        token = bruno.getTokenID();
        GlobalContents globalContents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        globalContents.setAuthenticatedUser(bruno);
        globalContents.setCurrentEvent(retrofit.create(EventService.Calls.class).get(token, 101).execute().body());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresenceActivity.class);
        // The presenceFor extra goes in before buildActivity, because the activity is created and
        // started in one call.
        intent.putExtra("presenceFor", PresenceFor.EVENT);
        activity = Robolectric.buildActivity(PresenceActivity.class, intent).setup().get();
    }

    /**
     * Returns the laid-out row whose name matches exactly, or null when none does yet. It lays the
     * list out itself, since RecyclerView has child views only for laid-out rows.
     */
    private View row(String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        ScreenSteps.layOut(list, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.name)).getText().toString()))
                return child;
        }
        return null;
    }

    private View listed(final String name) throws Exception {
        assertTrue(name + " listed", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return row(name) != null;
            }
        }));
        // The row is looked up again after the wait, because the condition does not hand it back.
        return row(name);
    }

    /** Taps the person's row and confirms the dialog, then waits until the row or a message changes. */
    private View tapAndConfirm(String name, TestServer.Condition until) throws Exception {
        listed(name).performClick();
        // The tap must open a dialog at once. The latest dialog is taken as the confirmation and
        // cast to the support AlertDialog to reach its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.await(until));
        // The row is fetched after the wait, so it shows the updated state.
        return row(name);
    }

    private static String checkedInLabel(View row) {
        return ((TextView) row.findViewById(R.id.txtCheckedIn)).getText().toString();
    }

    private JsonArray presentIds() throws Exception {
        // The server returns ids as strings in the ids array of its self object. That is why the
        // checks compare against string primitives such as "3".
        return retrofit.create(CheckInOutService.Calls.class).checkedIn(token, 101, null).execute().body()
                .self.get("ids").getAsJsonArray();
    }

    @Test
    public void tappingAnAttendeeChecksThemIn() throws Exception {
        openPresenceList();
        // An empty label means the attendee was not checked in when the list loaded.
        assertEquals("", checkedInLabel(listed("Carla Costa")));

        View carla = tapAndConfirm("Carla Costa", new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The row is fetched on every poll, since the list may rebind it after the
                // check-in.
                View carla = row("Carla Costa");
                return carla != null && !checkedInLabel(carla).isEmpty();
            }
        });

        assertEquals(activity.getString(R.string.checked_in), checkedInLabel(carla));
        // The server must list the attendee's id as well, not only the row.
        assertTrue(presentIds().contains(new JsonPrimitive("3")));
    }

    @Test
    public void checkingInSomeoneAlreadyPresentShowsTheAppsMessage() throws Exception {
        openPresenceList();
        assertEquals("", checkedInLabel(listed("Diego Dias")));
        // Another desk checks Diego in after this list was loaded.
        assertEquals(200, retrofit.create(CheckInOutService.Calls.class)
                .checkInAtEvent(token, 101, 4, "1700000000").execute().code());

        // The tap now tries a second check-in for someone the server already lists. The wait ends
        // when the snackbar text matches the set-presence error string.
        View diego = tapAndConfirm("Diego Dias", new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The snackbar's text view, found by the design library's id, is null until a
                // snackbar has been shown, hence the null check.
                TextView message = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
                return message != null && message.getText().toString().equals(activity.getString(R.string.set_presence_error));
            }
        });

        // The row agrees with the server, which keeps Diego checked in once.
        assertEquals(activity.getString(R.string.checked_in), checkedInLabel(diego));
        // The id stays in the server's checked-in list after the refused second check-in.
        assertTrue(presentIds().contains(new JsonPrimitive("4")));
    }
}
