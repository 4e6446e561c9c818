/*
 * Robolectric tests of the schedule screen and the activity check-in picker against the test
 * server. openScheduleAs signs in, stores event 101, opens ScheduleActivity, then advances the
 * main looper past the fragment's delayed request. rowOf climbs from a title view to the row
 * holding leftButton, and pinAndConfirm taps that button and accepts the dialog it opens. The pin
 * test polls until the row's label changes, then reads the activity back from the server. The
 * other test opens AccessControllerActivity with no event stored and expects MainActivity to be
 * started next.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest extends ServerTest {

    /**
     * Application shared by every helper; GlobalContents and the Retrofit calls are all looked up
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs in through person.signIn and stores the user as the app does. */
    private Person signInAs(String username, String password) throws Exception {
        JsonResponse body = NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, username, password).execute().body();
        // The Person is built from the response's self object; storing it lets later screens and
        // onServer read its token.
        Person user = new Person(body.self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(user);
        return user;
    }

    /** Signs in, stores event 101 as the app does, opens the schedule. */
    private ScheduleActivity openScheduleAs(String username, String password) throws Exception {
        Person user = signInAs(username, password);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(user.getTokenID(), 101).execute().body());
        // Started as the menu's schedule tab starts it: no "type" extra, the general calendar.
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, new Intent(app, ScheduleActivity.class)).setup().get();
        // The fragment asks for the schedule 250 ms after its pages are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** The activity as the server now sends it to the signed-in user in the event's schedule. */
    private JsonObject onServer(String activityID) throws Exception {
        String token = GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTokenID();
        // Uses the stored user's token, so signInAs must run first. Entries without an activityID
        // are skipped; null is returned when none matches.
        for (JsonResponse lecture : LectureService.getCalls(app).find(token, 101).execute().body())
            if (lecture.self.get("activityID") != null && lecture.self.get("activityID").getAsString().equals(activityID))
                return lecture.self;
        return null;
    }

    private static View rowOf(View view) {
        // Climbs parents until a view containing leftButton is found; at the root the parent is
        // not a View, so null is returned.
        while (view != null && view.findViewById(R.id.leftButton) == null)
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    private static void pinAndConfirm(View row) {
        row.findViewById(R.id.leftButton).performClick();
        // The screen uses the support AlertDialog, hence this cast of the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anAttendeePinsAnActivityFromTheSchedule() throws Exception {
        final ScheduleActivity activity = openScheduleAs("carla@example.com", "carla-pass");
        View panel = rowOf(ScreenSteps.shown(activity, "Panel: cloud costs"));
        // Before pinning, the row's button reads action_pin.
        assertEquals(activity.getString(R.string.action_pin),
                ((TextView) panel.findViewById(R.id.leftButtonText)).getText().toString());

        pinAndConfirm(panel);

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The title is looked up again on each poll instead of reusing panel, so the check
                // reads whichever row currently shows it.
                TextView title = ScreenSteps.find(activity.getWindow().getDecorView(), "Panel: cloud costs");
                return title != null && activity.getString(R.string.action_pinned).equals(
                        ((TextView) rowOf(title).findViewById(R.id.leftButtonText)).getText().toString());
            }
        }));
        // The server must now report activity 1003 as approved "1" for this user.
        assertEquals("1", onServer("1003").get("approved").getAsString());
    }

    @Test
    public void theLecturePickerWithNoEventStoredSignsOutToTheStart() throws Exception {
        // Signs in without storing any current event; that missing event is the case under test.
        signInAs("bruno@dalmeria.example", "bruno-staff");
        Intent intent = new Intent(app, AccessControllerActivity.class)
                .putExtra("scannerType", QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY);
        // setup() alone is enough, because the screen starts MainActivity while it is being set
        // up.
        Robolectric.buildActivity(AccessControllerActivity.class, intent).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
