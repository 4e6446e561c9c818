package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonPrimitive;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * Tests the kiosk's attendee search: finding and printing a badge, and the message shown when
 * nobody matches. Before each test, staff sign in and make event 101 current, the company's tool
 * is loaded and a Bluetooth label printer is saved in the printer settings. openKioskSearch then
 * opens the kiosk with that printer, turns NFC sync off through the code-protected settings and
 * goes to the search. Clicks queue work on the main looper, so idle is run after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest extends ServerTest {

    private Context app;
    /**
     * Kept so tests can query the server, such as the printed labels, with the staff token.
     */
    private EventService.Calls events;
    /**
     * The staff token that every server query here uses.
     */
    private String token;

    /** Staff signed in, event 101 current, the company's tool loaded, a Bluetooth label printer chosen in printer settings. */
    @Before
    public void staffSignedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Person staff = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute().body().self);
        token = staff.getTokenID();
        events = NetworkHelper.getRetrofit(app).create(EventService.Calls.class);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(staff);
        GlobalContents.getGlobalContents(app).setCurrentEvent(events.get(token, 101).execute().body());
        // Loading the tool is asynchronous, so the test waits until its key is cached.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null;
            }
        }));
        // Saved under the printer settings' own preferences name, which getFromCache reads when
        // the kiosk opens; commit writes it before the method goes on.
        app.getSharedPreferences(PrinterSettingsActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putString("connection", "bluetooth").putString("type", "brother")
                .putString("name", "QL-820NWB").putString("address", "00:80:77:31:01:07").commit();
        new KioskActivity.PrinterHelperModel().set(null); // the kiosk's printer helper outlives an activity
    }

    /** Opens the kiosk as the access-control screen does and goes to its search. */
    private KioskActivity openKioskSearch() throws Exception {
        Intent intent = new Intent(app, KioskActivity.class);
        intent.putExtra("printer", PrinterSettingsActivity.getFromCache(app));
        final KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, intent).setup().get();
        // Event 101's tool turns NFC sync on once loaded; the staff turns it off in the kiosk's settings menu.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Waiting for NFC sync to be on shows that the tool has been applied to the kiosk.
                return kiosk.syncNfc;
            }
        }));
        kiosk.findViewById(R.id.imgMenuSettings).performClick();
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.inputCompanyID)).setText(String.valueOf(Constants.COMPANY_ID));
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the settings panel has opened before its switch is pressed.
        idle();
        kiosk.findViewById(R.id.swSyncNfc).performClick();
        kiosk.findViewById(R.id.txtMenuCloseSettings).performClick();
        idle();
        // Each click is followed by idle so the next screen is ready before the next step.
        kiosk.findViewById(R.id.buttonSearch).performClick();
        idle();
        return kiosk;
    }

    /**
     * Runs a search with the query and returns the results list, which fills in when the server
     * answers.
     */
    private static RecyclerView search(KioskActivity kiosk, String query) {
        ((EditText) kiosk.findViewById(R.id.searchView)).setText(query);
        kiosk.findViewById(R.id.txtBtnSearch).performClick();
        return (RecyclerView) kiosk.findViewById(R.id.recyclerView);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void aFoundAttendeesBadgeIsPrintedAndLoggedOnTheServer() throws Exception {
        final KioskActivity kiosk = openKioskSearch();
        final RecyclerView results = search(kiosk, "carla@example.com");
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return results.getAdapter().getItemCount() == 1;
            }
        }));
        // Laid out at 1080 by 1920 so the first result has a view holder that can be tapped.
        results.layout(0, 0, 1080, 1920);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap fills the form through the main looper, so it is idled before the name is read.
        idle();
        assertEquals("Carla Costa", ((TextView) kiosk.findViewById(R.id.edtName)).getText().toString());

        kiosk.findViewById(R.id.txtBtnPrint).performClick();

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    // The badge counts as printed once id 3 is in the event's printed-label list
                    // on the server.
                    return events.getPrintedLabels(token, 101).execute().body().self
                            .getAsJsonArray("list").contains(new JsonPrimitive(3));
                } catch (Exception e) {
                    // A failed query counts as not yet printed, so the wait simply tries again.
                    return false;
                }
            }
        }));
        Dialog printed = ShadowDialog.getLatestDialog();
        assertTrue(printed.isShowing());
        assertEquals("Welcome, Carla Costa!", ((TextView) printed.findViewById(R.id.welcome)).getText().toString());
        // The dialog closes by itself and the kiosk is back at its start screen for the next attendee.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertFalse(printed.isShowing());
        // The event's name on the start screen shows that the kiosk has returned there.
        assertEquals("Dalmeria Tech Summit", ((TextView) kiosk.findViewById(R.id.eventName)).getText().toString());
    }

    @Test
    public void aSearchWithNoMatchShowsNotFound() throws Exception {
        final RecyclerView results = search(openKioskSearch(), "nobody@example.com");
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The not-found message is looked up in the latest dialog, and a missing message
                // view counts as not yet shown.
                TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
                return message != null && message.getText().toString().equals(app.getString(R.string.kiosk_user_not_found));
            }
        }));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No rows are listed when the search finds nobody.
        assertEquals(0, results.getAdapter().getItemCount());
    }
}
