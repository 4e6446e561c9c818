/*
 * Robolectric tests of the lecture questions screen against the test server. open signs in through
 * the sign-in service and stores the user, event 101 and a lecture with activity id 1001 in
 * GlobalContents. Only then does it build QuestionerActivity, because the screen is opened after
 * these are in place. row waits until the list shows a given text. onServer reads the lecture's
 * questions with a fresh admin token, so server checks don't depend on what the screen shows. One
 * test submits a question as an attendee and sees it pending; the other approves one as admin
 * through the row's popup menu.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.QuestionService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuestionerFragmentTest extends ServerTest {

    /** Signs in, makes event 101 and lecture 1001 current, and opens the questions screen as LectureFragment does. */
    private static QuestionerActivity open(String username, String password, boolean admin) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        Person user = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, username, password).execute().body().self);
        globalContents.setAuthenticatedUser(user);
        // The event is fetched with the new token and stored before the activity is built.
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(user.getTokenID(), 101).execute().body());
        // The admin flag arrives only after refresh against the current event, which completes
        // later. Waiting for it keeps the screen from opening before the user is known as admin.
        if (admin) {
            user.refresh(globalContents.getCurrentEvent(), app);
            assertTrue(TestServer.await(new TestServer.Condition() {
                @Override
                public boolean holds() {
                    return globalContents.getAuthenticatedUser().isAdmin();
                }
            }));
        }
        // Only the activity id is set, and it matches the 1001 that onServer queries.
        Lecture lecture = new Lecture();
        lecture.setActivityID(1001);
        globalContents.setCurrentLecture(lecture);
        return Robolectric.buildActivity(QuestionerActivity.class, new Intent(app, QuestionerActivity.class)).setup().get();
    }

    /** The row of the list that shows the text, once the list has loaded it. */
    private static View row(final QuestionerActivity activity, final String text) throws Exception {
        // Runs main-thread work posted within the next 250 ms before polling, so a delayed list
        // load gets its chance to start.
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        // A one-element array, because the anonymous condition can only capture final locals;
        // holds writes the match into it.
        final View[] found = new View[1];
        TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) activity.findViewById(R.id.listView);
                // Only children currently laid out are scanned, so a row scrolled out of view is
                // not found; when several match, the last one wins.
                for (int i = 0; i < list.getChildCount(); i++)
                    if (((TextView) list.getChildAt(i).findViewById(R.id.personQuestion)).getText().toString().equals(text))
                        found[0] = list.getChildAt(i);
                return found[0] != null;
            }
        });
        // Stays null if await times out, since its result is ignored here; callers assert the row
        // is not null.
        return found[0];
    }

    private static Question onServer(String text) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each call signs the admin account in again, taking the token straight from the raw self
        // object.
        String token = NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "ana@dalmeria.example", "ana-admin").execute().body().self.get("tokenID").getAsString();
        // Returns the first question whose text matches exactly, or null if none is in the answer.
        List<Question> questions = NetworkHelper.getRetrofit(app).create(QuestionService.Calls.class)
                .find(token, 1001, "all", 20, 0).execute().body();
        for (Question question : questions)
            if (question.getText().equals(text))
                return question;
        return null;
    }

    @Test
    public void anAttendeesQuestionReachesTheServerAndAwaitsApproval() throws Exception {
        QuestionerActivity activity = open("carla@example.com", "carla-pass", false);
        // Finding an existing question first shows the list has loaded before a new one is added.
        assertNotNull(row(activity, "Will the slides be shared?"));

        activity.findViewById(R.id.action_add).performClick();
        // The add action opens a dialog, taken as the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editQuestion)).setText("Is the keynote recorded?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View row = row(activity, "Is the keynote recorded?");
        assertNotNull(row);
        // The new row appears marked as waiting for approval.
        assertEquals(View.VISIBLE, row.findViewById(R.id.waitingForApproval).getVisibility());
        assertEquals(activity.getString(R.string.toastYourQuestionWasSent), ShadowToast.getTextOfLatestToast());
        Question sent = onServer("Is the keynote recorded?");
        // Server fields come back as strings, so the author id and the unapproved flag are
        // compared as "3" and "0".
        assertEquals("3", sent.getPersonID());
        assertEquals("0", sent.getApproved());
    }

    @Test
    public void theAdminApprovesAQuestionFromItsRowOptions() throws Exception {
        QuestionerActivity activity = open("ana@dalmeria.example", "ana-admin", true);
        final View row = row(activity, "What about battery life?");
        assertEquals(View.VISIBLE, row.findViewById(R.id.waitingForApproval).getVisibility());

        row.findViewById(R.id.buttonOptions).performClick();
        // The row's options open a popup whose content is a ListView of MenuItems; approve is
        // found by item id rather than by position.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (((MenuItem) options.getAdapter().getItem(i)).getItemId() == R.id.action_approve)
                options.performItemClick(options.getChildAt(i), i, options.getAdapter().getItemId(i));

        // Approval hides the row's waiting marker; after that, the server must report the question
        // as approved "1".
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return row.findViewById(R.id.waitingForApproval).getVisibility() == View.GONE;
            }
        }));
        assertEquals("1", onServer("What about battery life?").getApproved());
    }
}
