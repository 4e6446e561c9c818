/*
 * Tests sending feedback forms: a lecture's form being saved, the event's registration form not
 * opening again once answered, and a network failure leaving the form open. The helpers open a
 * form and wait for a named question, find rows by the start of their title, and poll for a toast.
 * formOpenedByTheEvent drains the application's started activities after the event screen has
 * loaded, so each call uses up that queue. EventActivity.skipFeedback is a static flag shared
 * across activities, so the tests set it before each visit to the event screen.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackSendTest extends ServerTest {

    /** The form opened with the caller's extras, once its questions show. */
    private static FeedbackActivity openForm(Intent intent, final String question) throws Exception {
        // The intent carries the caller's extras (an activity id, or event id with enrollment
        // flags), which choose the form that loads.
        final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return row(activity, question) != null;
            }
        }));
        return activity;
    }

    /**
     * Returns the first answer row whose title starts with the text, or null.
     */
    private static View row(Activity activity, String title) {
        ViewGroup answers = (ViewGroup) activity.findViewById(R.id.layoutAnswers);
        for (int i = 0; i < answers.getChildCount(); i++)
            if (((TextView) answers.getChildAt(i).findViewById(R.id.answerTitle)).getText().toString().startsWith(title))
                return answers.getChildAt(i);
        return null;
    }

    /**
     * Polls until the latest toast shows the message and returns whether it appeared in time.
     */
    private static boolean toasted(final int message) throws Exception {
        return TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return RuntimeEnvironment.getApplication().getString(message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void theLecturesFeedbackIsSentAndKept() throws Exception {
        Person carla = SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // As LectureFragment opens it for the opening keynote.
        FeedbackActivity activity = openForm(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("activityID", 1001), "Was the talk useful?");
        ((RadioButton) row(activity, "Was the talk useful?").findViewById(R.id.radioYes)).performClick();
        // Sends with only the required question answered.
        activity.findViewById(R.id.buttonSend).performClick();

        assertTrue(toasted(R.string.toastThanksFeedback));
        assertTrue(activity.isFinishing());
        // The form finishes with RESULT_OK so the screen that opened it can tell the feedback was
        // sent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonElement form = NetworkHelper.getRetrofit(activity).create(FeedbackService.Calls.class)
                .findForActivity(carla.getTokenID(), 1001).execute().body();
        // The answer kept on the server is read back: a "yes" is stored as the value "1" in the
        // first data entry.
        assertEquals("1", form.getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("value").getAsString());
    }

    /** The form that the event's screen opened once its load ended (as a new process, skipFeedback unset), or null. */
    private static Intent formOpenedByTheEvent() throws Exception {
        // The flag turning true is taken as the sign that the event screen's load has ended and
        // its decision about opening the form has been made.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return EventActivity.skipFeedback;
            }
        }));
        Intent next, form = null;
        // Takes every started activity from the queue and keeps the last one aimed at the feedback
        // form.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(FeedbackActivity.class.getName()))
                form = next;
        return form;
    }

    @Test
    public void theAnsweredRegistrationFormStaysClosedOnTheNextVisit() throws Exception {
        // Fábio has not filled in the summit's registration form, so entering the event opens it.
        EventActivity.skipFeedback = false;
        ProfileActivityTest.enterTheSummit("fabio@sponsor.example", "fabio-pass");
        FeedbackActivity activity = openForm(formOpenedByTheEvent(), "CPF");
        ((EditText) row(activity, "CPF").findViewById(R.id.answerText)).setText("52998224725");
        activity.findViewById(R.id.buttonSend).performClick();
        assertTrue(toasted(R.string.toastThanksFeedback));

        // Cleared again so that the second visit makes a fresh check and is not skipped because of
        // the first.
        EventActivity.skipFeedback = false;
        Robolectric.buildActivity(EventActivity.class, new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)).setup();
        // The server now holds the answer, so no form should be started.
        assertNull(formOpenedByTheEvent());
    }

    @Test
    public void aNetworkErrorSaysSoAndTheFormStays() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // As the enrolment wizard opens the registration form; Carla's CPF is already on file.
        FeedbackActivity activity = openForm(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("eventID", 101).putExtra("fullscreen", true).putExtra("enrollment", true), "CPF");
        // Stopping the server makes the send fail with a network error.
        TestServer.server.stop();
        try {
            activity.findViewById(R.id.buttonSend).performClick();
            assertTrue(toasted(R.string.toastNetworkError));
            // After the failure the form stays open and its send button is enabled again, so the
            // user can retry.
            assertFalse(activity.isFinishing());
            assertTrue(activity.findViewById(R.id.buttonSend).isEnabled());
        } finally {
            // Restarting in finally keeps the server up for later tests even if an assertion
            // fails.
            TestServer.start();
        }
    }
}
