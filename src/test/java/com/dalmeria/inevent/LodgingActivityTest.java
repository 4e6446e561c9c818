/*
 * Checks the lodging list, and accepting an invitation from it, against the server's data. The
 * signed-in attendee and event 101 are stored in GlobalContents, and LodgingIntroductionActivity
 * then lists two lodgings. Tapping the second one starts LodgingActivity with its lodgingID. The
 * test builds that screen from the recorded intent, accepts the invitation there, and verifies the
 * result both on screen and through LodgingService.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LodgingActivityTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The lodging rows that the screen shows, once it shows count of them. */
    private static ViewGroup lodgings(final Activity activity, final int count) throws Exception {
        // Waits until layoutLodgings has exactly count children and returns it. More or fewer rows
        // make the wait fail, so count must match the server's data: 2 for the list and 1 for the
        // single lodging screen.
        final ViewGroup rows = (ViewGroup) activity.findViewById(R.id.layoutLodgings);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return rows.getChildCount() == count;
            }
        }));
        return rows;
    }

    private static String text(View row, int id) {
        // Reads a TextView's text by id within one row. An id the row lacks gives null and a
        // NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersLodgingsAndAcceptsAnInvitation() throws Exception {
        Person carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        globalContents.setAuthenticatedUser(carla);
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(carla.getTokenID(), 101).execute().body());
        // The list as the event menu opens it.
        Activity list = Robolectric.buildActivity(LodgingIntroductionActivity.class, new Intent(app, LodgingIntroductionActivity.class)).setup().get();
        ViewGroup rows = lodgings(list, 2);
        assertEquals("Hotel Avenida", text(rows.getChildAt(0), R.id.lodgingName));
        // Expected texts are built from the same string resources the screen formats, with the
        // room number and the single roommate filled in, so the check follows translations.
        assertEquals(app.getString(R.string.lodging_room, "204"), text(rows.getChildAt(0), R.id.lodgingRoom));
        assertEquals(app.getString(R.string.lodging_roommates, "Diego Dias"), text(rows.getChildAt(0), R.id.lodgingRoommates));

        // The invitation to the guest house opens on its own, and Carla accepts it.
        rows.getChildAt(1).performClick();
        // Under Robolectric the tap starts nothing; the intent is recorded on the application and
        // read back here. Its lodgingID must be 2, and -1 would mean the extra is missing.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("lodgingID", -1));
        Activity lodging = Robolectric.buildActivity(LodgingActivity.class, started).setup().get();
        // The single lodging screen loads its row by itself, so the helper waits for that one row
        // before it is read.
        View invited = lodgings(lodging, 1).getChildAt(0);
        assertEquals(app.getString(R.string.lodging_status_invited), text(invited, R.id.lodgingStatus));
        assertEquals(app.getString(R.string.lodging_roommates, "Fábio Faria"), text(invited, R.id.lodgingRoommates));
        invited.findViewById(R.id.buttonAccept).performClick();

        // Accepting goes through the server, so each check re-reads the first row in case the
        // screen has replaced it. The wait holds once the status text is the confirmed string.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                View row = ((ViewGroup) lodging.findViewById(R.id.layoutLodgings)).getChildAt(0);
                return row != null && text(row, R.id.lodgingStatus).equals(app.getString(R.string.lodging_status_confirmed));
            }
        }));
        // Once confirmed, the invitation layout of the row is hidden with GONE.
        assertEquals(View.GONE, ((ViewGroup) lodging.findViewById(R.id.layoutLodgings)).getChildAt(0).findViewById(R.id.layoutInvitation).getVisibility());
        // The server's own record is checked too: the second lodging returned for event 101 must
        // have the status confirmed, so a change made only on screen would not pass.
        Lodging onServer = NetworkHelper.getRetrofit(app).create(LodgingService.Calls.class).find(carla.getTokenID(), 101).execute().body().get(1);
        assertEquals("confirmed", onServer.getStatus());
    }
}
