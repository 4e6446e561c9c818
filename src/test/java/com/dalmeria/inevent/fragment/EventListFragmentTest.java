/*
 * Drives the event list's access-code flow against the test server. A person signs in through
 * Retrofit, MainActivity opens the list, and the test taps the protected event's row and types a
 * code into the password dialog. With the right code, the list starts EventEnrollmentActivity for
 * the event, and running that activity makes the server report the person as approved. With a
 * wrong code, the dialog stays open with an error, nothing starts, and the server still reports
 * "0". enterCode sets the fields that row and approvedAt102 read, so each test calls it first.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.EventEnrollmentActivity;
import com.dalmeria.inevent.MainActivity;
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
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest extends ServerTest {

    private Retrofit retrofit;
    private Person user;
    private MainActivity activity;

    /** Signs the person in, opens the event list, taps "Partner Forum" and enters the code in the dialog it asks with. */
    private AlertDialog enterCode(String username, String password, String code) throws Exception {
        // The sign-in goes through the real Retrofit stack, so the Person carries a token the
        // server accepts; setAuthenticatedUser then makes the app treat that person as signed in.
        retrofit = NetworkHelper.getRetrofit(RuntimeEnvironment.getApplication());
        user = new Person(retrofit.create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, username, password).execute().body().self);
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).setAuthenticatedUser(user);
        // Marks the tutorial as seen, so MainActivity shows the list instead of sending the person
        // to the tutorial first.
        TestServer.tutorialSeen();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list asks for its events 250 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // Events arrive asynchronously, so the test polls until the row shows up instead of
        // checking once.
        assertTrue("Partner Forum listed", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return row("Partner Forum") != null;
            }
        }));
        row("Partner Forum").performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's buttons get their listeners once it shows
        // getLatestDialog returns the most recently shown dialog, and the title check makes sure
        // it is the password dialog.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.passwordDialogTitle), shadowOf(dialog).getTitle().toString());
        ((MaterialEditText) dialog.findViewById(R.id.editPassword)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returned so that the wrong-code test can read the field's error and check that the
        // dialog is still showing.
        return dialog;
    }

    private View row(String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Rows exist only after layout, and only attached children are scanned, so a row that
        // falls outside the laid-out height counts as absent.
        ScreenSteps.layOut(list, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.textEventName)).getText().toString()))
                return child;
        }
        return null;
    }

    private String approvedAt102() throws Exception {
        // Fetches event 102 as this user sees it; the tests expect "0" before enrolment and "1"
        // after.
        return retrofit.create(EventService.Calls.class).get(user.getTokenID(), 102).execute().body().getApproved();
    }

    @Test
    public void theRightAccessCodeEnrolsHerAndOpensTheEvent() throws Exception {
        enterCode("eva@example.com", "eva-pass", "FORUM24");

        // A one-element array lets the anonymous Condition pass the intent back out, because
        // locals captured by an inner class must be effectively final.
        final Intent[] next = new Intent[1];
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }));
        assertEquals(EventEnrollmentActivity.class.getName(), next[0].getComponent().getClassName());
        // The event ID and the typed code go along as extras, so the enrolment screen has both
        // when it makes its request.
        assertEquals(102, next[0].getIntExtra("eventID", 0));
        assertEquals("FORUM24", next[0].getStringExtra("accessCode"));

        // The enrolment screen, opened as the list opened it, binds her to the event with the code.
        Robolectric.buildActivity(EventEnrollmentActivity.class, next[0]).setup();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    // A failed call counts as "not yet" and polling goes on, so one network error
                    // does not end the wait early.
                    return "1".equals(approvedAt102());
                } catch (Exception e) {
                    return false;
                }
            }
        }));
    }

    @Test
    public void aWrongAccessCodeIsRefusedAndNoEventOpens() throws Exception {
        final AlertDialog dialog = enterCode("carla@example.com", "carla-pass", "WRONG1");
        final MaterialEditText code = (MaterialEditText) dialog.findViewById(R.id.editPassword);

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return code.getError() != null;
            }
        }));
        assertEquals(activity.getString(R.string.passwordIncorrect), code.getError().toString());
        // The dialog stays open so the code can be retried; with no activity started and approval
        // still "0", this shows that a wrong code changes nothing.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("0", approvedAt102());
    }
}
