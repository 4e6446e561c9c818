/*
 * Checks two event-list behaviours for a signed-in attendee. First, tapping a ticketed event leads
 * through a dialog to the ticket screen's sign-in. Second, the list loads a second page, so all
 * six events appear. openList signs in, marks the tutorial seen, starts MainActivity and advances
 * the main looper so the delayed first load runs. name lays the list out and reads a row's title
 * by adapter position.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalmeria.inevent.EventbriteActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventListTicketAndPagesTest extends ServerTest {

    private MainActivity activity;

    /** Carla (an attendee) signed in, on the event list. */
    private RecyclerView openList() throws Exception {
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).setAuthenticatedUser(new Person(
                NetworkHelper.getRetrofit(RuntimeEnvironment.getApplication()).create(SignInService.Calls.class)
                        .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self));
        TestServer.tutorialSeen();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock by one second, so delayed posts such as the list's
        // first event request get to run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /** Lays the list out as a screen shows it and reads the row's event name. */
    private static String name(RecyclerView list, int row) {
        ScreenSteps.layOut(list, 1920);
        // findViewHolderForAdapterPosition returns null when no view is bound at that position, so
        // name gives null until the row has loaded and been laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.textEventName)).getText().toString();
    }

    @Test
    public void aTicketedEventSendsHerToBuyATicketFirst() throws Exception {
        final RecyclerView list = openList();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The event order comes from the server, so the test waits until position 2 holds
                // the ticketed event before tapping it.
                return "Mobile Dev Conference".equals(name(list, 2));
            }
        }));
        // The await above has just shown that a holder exists at position 2.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The stand-in's ticket check answers unpaid, so the list offers the ticket service's sign-in.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Checks the dialog's type, that it is showing, and its title, so that no other
                // dialog can satisfy the wait.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                        && activity.getString(R.string.eventbriteDialogTitle).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            }
        }));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so the button's handler starts the next activity before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventbriteActivity.class.getName(), next.getComponent().getClassName());
        // The "auth" type asks the ticket screen to sign in first, and eventID 104 is the event
        // that was tapped.
        assertEquals("auth", next.getStringExtra("type"));
        assertEquals(104, next.getIntExtra("eventID", 0));
    }

    @Test
    public void herSecondPageListsTheLastEvent() throws Exception {
        final RecyclerView list = openList();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Six items, with the expected event at position 5, can only be there once the
                // second page has been appended; the null check covers the time before the list
                // has an adapter.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && "Year-end Party".equals(name(list, 5));
            }
        }));
        // The first row is unchanged, which shows the second page was added after the first page
        // rather than replacing it.
        assertEquals("Dalmeria Tech Summit", name(list, 0));
    }
}
