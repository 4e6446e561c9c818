/*
 * Opens the notifications screen as a tap on a pushed notice does, with the notice text passed as
 * intent extras. It checks that the notice appears in an alert dialog at once, and that the list
 * below then fills with the event's own notifications, newest first. The user and event 101 are
 * stored in GlobalContents before the activity is built.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalmeria.inevent.NotificationsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest extends ServerTest {

    /** Carla at event 101 taps a pushed notice: the event screen opens the notifications with its text. */
    @Test
    public void aPushedNoticeShowsFirstThenTheEventsNotificationsNewestFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sign-in comes first because its token is needed to fetch the event.
        Person carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(carla);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(carla.getTokenID(), 101).execute().body());
        Intent intent = new Intent(app, NotificationsActivity.class);
        // These two extras make the screen open the dialog checked below.
        intent.putExtra("DIALOG_EXTRA", true);
        intent.putExtra("DIALOG_EXTRA_MSG", "Lunch is served in the foyer.");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();

        // The dialog is fetched straight after setup with no wait, so it has to be showing by the
        // end of start-up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lunch is served in the foyer.", shadowOf(dialog).getMessage().toString());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Waits on the adapter's item count, which does not depend on layout. The list is laid out
        // only afterwards, to read the rows.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 2;
            }
        }));
        ScreenSteps.layOut(list, 1920);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            messages.add(((TextView) list.getChildAt(i).findViewById(R.id.textMessage)).getText().toString());
        // Rows are read top to bottom, so the newer notice must come first. List.toString gives
        // the bracketed, comma-separated form.
        assertEquals("[Your badge is ready at Gate B., Doors open at 8:30.]", messages.toString());
    }
}
