package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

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

/**
 * Checks that a lecture's feedback form shows its question and reveals a follow-up question only
 * after a certain answer. The test signs in, opens the form for activity 1001 and waits until the
 * question row appears. It checks which rows are visible before and after "No" is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends ServerTest {

    /** The row of the form whose title starts with the text (a required question's ends with " *"). */
    private static View row(ViewGroup answers, String title) {
        // Returns the first row whose title starts with the text, or null when no row matches.
        for (int i = 0; i < answers.getChildCount(); i++)
            if (((TextView) answers.getChildAt(i).findViewById(R.id.answerTitle)).getText().toString().startsWith(title))
                return answers.getChildAt(i);
        return null;
    }

    @Test
    public void theLecturesFeedbackShowsItsQuestionAndTheFollowUpOfItsAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(new Person(NetworkHelper.getRetrofit(app)
                .create(SignInService.Calls.class).signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass")
                .execute().body().self));
        // As LectureFragment opens it for the opening keynote.
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("activityID", 1001);
        final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        final ViewGroup answers = (ViewGroup) activity.findViewById(R.id.layoutAnswers);
        // The questions arrive from the server, so the test waits for the first one before reading
        // any visibility.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return row(answers, "Was the talk useful?") != null;
            }
        }));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.VISIBLE, row(answers, "Was the talk useful?").getVisibility());
        // The follow-up stays hidden until the answer it depends on has been given.
        assertEquals(View.GONE, row(answers, "What was missing?").getVisibility());

        ((RadioButton) row(answers, "Was the talk useful?").findViewById(R.id.radioNo)).performClick();
        // Choosing "No" must make the follow-up visible at once, with no new load from the server.
        assertEquals(View.VISIBLE, row(answers, "What was missing?").getVisibility());
    }
}
