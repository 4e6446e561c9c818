/*
 * Tests the lecture screen's pin action against the server. The first test opens lecture 1003 the
 * way the schedule does: it taps the lecture's title and builds LectureActivity from the intent
 * that tap started. It then checks that pinning keeps a single tag chip rather than adding
 * another. The second test stores the schedule through ScreenSteps and opens the lecture by id. It
 * checks that pinning shows the people and feedback actions and unpinning hides them. find walks a
 * view tree for visible text, and togglePin taps the pin action, confirms and waits for the label
 * to change.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LectureActivityTest extends ServerTest {

    /**
     * Depth-first search that visits children in index order and returns the first shown TextView
     * whose text equals text, or null if none does. isShown is required, so a match inside a
     * hidden parent is skipped. contentEquals compares with the CharSequence directly, so styled
     * text still matches on its characters.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void pinningALectureKeepsEachTagChipOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Person carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(carla);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app)
                .create(EventService.Calls.class).get(carla.getTokenID(), 101).execute().body());
        // The schedule stores the lectures and opens the tapped one.
        final ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, new Intent(app, ScheduleActivity.class)).setup().get();
        // Advances the main looper clock by 250 ms so that delayed work posted within that time
        // runs before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return find(schedule.getWindow().getDecorView(), "Panel: cloud costs") != null;
            }
        }));
        // The matching TextView may not take clicks itself, so the loop climbs its parents until
        // it finds a clickable one. It relies on such an ancestor existing.
        View title = find(schedule.getWindow().getDecorView(), "Panel: cloud costs");
        while (!title.isClickable())
            title = (View) title.getParent();
        title.performClick();
        // Under Robolectric the tap only records the started intent. The lecture is built from
        // that same intent, so it carries whatever extras the schedule put into it.
        Intent open = shadowOf(schedule).getNextStartedActivity();
        assertEquals(LectureActivity.class.getName(), open.getComponent().getClassName());
        final LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, open).setup().get();
        // Lecture 1003 carries one tag, Cloud.
        assertEquals(1, ((ViewGroup) lecture.findViewById(R.id.tracks)).getChildCount());

        // The label is read before the tap because its change later is the sign that the server
        // accepted the pin.
        final TextView pin = (TextView) lecture.findViewById(R.id.textInscribe);
        final String before = pin.getText().toString();
        lecture.findViewById(R.id.actionInscribe).performClick();
        // Pinning asks for confirmation in an AlertDialog, and its positive button confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for any change from the earlier label rather than for a specific text, so the
        // check holds whatever wording the pinned state uses.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return !before.equals(pin.getText().toString());
            }
        }));

        // After the pinned lecture is redrawn, the tag row must still hold one chip. A count of 2
        // would mean the tags were added again on top of the old ones.
        assertEquals(1, ((ViewGroup) lecture.findViewById(R.id.tracks)).getChildCount());
    }

    @Test
    public void pinningALectureOffersItsPeopleAndUnpinningHidesItsFeedback() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The schedule is stored for the signed-in admin before the screen opens, because the
        // intent carries only the lecture id.
        ScreenSteps.storeSchedule(SignedIn.inEvent("ana@dalmeria.example", "ana-admin", 101), 1003);
        final LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class,
                new Intent(app, LectureActivity.class).putExtra("lectureID", 1003)).setup().get();
        final View people = lecture.findViewById(R.id.actionSeePeople);
        final View feedback = lecture.findViewById(R.id.actionSendFeedback);
        // Ana, the admin, is not enrolled in lecture 1003, which has feedback, in event 101, which takes presence.
        assertFalse(people.isShown());
        assertFalse(feedback.isShown());

        // The same views are checked after pinning and again after unpinning, so both directions
        // of the toggle are covered.
        togglePin(lecture);
        assertTrue(people.isShown());
        assertTrue(feedback.isShown());

        togglePin(lecture);
        assertFalse(people.isShown());
        assertFalse(feedback.isShown());
    }

    /** Taps the pin action, confirms, and waits until its label changes. */
    private static void togglePin(LectureActivity lecture) throws Exception {
        // Uses the latest dialog, which is the one this tap opened as long as no later dialog has
        // been shown.
        final TextView pin = (TextView) lecture.findViewById(R.id.textInscribe);
        final String before = pin.getText().toString();
        lecture.findViewById(R.id.actionInscribe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns only once the label has changed, so the caller's visibility checks see the
        // screen after the server's reply.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return !before.equals(pin.getText().toString());
            }
        }));
    }
}
