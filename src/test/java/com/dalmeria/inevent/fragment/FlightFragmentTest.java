/*
 * Checks the flight list screen against the test server: an attendee with two flights sees each
 * flight's number, airports and times in list order, and a staff account with no flights sees the
 * empty-state layout. openAs signs a user in through the app's own Retrofit services, stores that
 * user and event 101 in GlobalContents, and only then builds the activity. rows waits until the
 * list holds a given number of rows, then joins one text view from each row. Both helpers are
 * static and package-visible, and ItineraryFragmentTest reuses them.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.FlightActivity;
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

@RunWith(RobolectricTestRunner.class)
public class FlightFragmentTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The user signed in with event 101 current, and the activity opened as the event menu opens it. */
    static <T extends Activity> T openAs(Class<T> type, String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sign-in answer's self object is wrapped in a Person, whose token the event fetch
        // needs, so sign-in has to come first. execute runs each call synchronously on the test
        // thread, and body is used without a check, so a failed call ends the test with an
        // exception instead of a quiet mismatch.
        Person user = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, username, password).execute().body().self);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        // Both values are stored before buildActivity, because setup drives the activity through
        // create, start and resume in one call.
        globalContents.setAuthenticatedUser(user);
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(user.getTokenID(), 101).execute().body());
        return Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
    }

    /** The text of the view with the id in each row that has one, in list order, once the list shows count rows. */
    static String rows(final Activity activity, final int count, int id) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so its size is polled. Each poll lays the list out again
        // because a RecyclerView has child views only for rows it has laid out, and getChildCount
        // counts only those. If the count never reaches count, await reports false and the
        // assertion fails.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                ScreenSteps.layOut(list, 20000);
                return list.getChildCount() == count;
            }
        }));
        // A row without the requested view, such as a shuttle row asked for a flight number, is
        // skipped, so fewer texts than count can come back. The separator goes only before the
        // second and later texts, giving for example "TP 1951, TP 1962".
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null)
                texts.append(texts.length() == 0 ? "" : ", ").append(text.getText());
        }
        return texts.toString();
    }

    @Test
    public void showsTheUsersFlights() throws Exception {
        Activity activity = openAs(FlightActivity.class, "carla@example.com", "carla-pass");

        // Each column is read in list order, so these pairs also fix the order: the flight leaving
        // OPO comes first and the return from LIS second.
        assertEquals("TP 1951, TP 1962", rows(activity, 2, R.id.flightNumber));
        assertEquals("OPO, LIS", rows(activity, 2, R.id.flightDepartureAirportCode));
        assertEquals("LIS, OPO", rows(activity, 2, R.id.flightArrivalAirportCode));
        assertEquals("07:00, 20:00", rows(activity, 2, R.id.flightDepartureTime));
        assertEquals("08:00, 21:00", rows(activity, 2, R.id.flightArrivalTime));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutNoContent).getVisibility());
    }

    @Test
    public void noFlightsShowsTheEmptyState() throws Exception {
        final Activity activity = openAs(FlightActivity.class, "bruno@dalmeria.example", "bruno-staff");

        // The visibility is polled rather than read once, so the screen has time to get the
        // server's empty answer. After that, the list must hold no rows at all.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return activity.findViewById(R.id.layoutNoContent).getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount());
    }
}
