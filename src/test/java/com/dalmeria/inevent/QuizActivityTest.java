/*
 * Opens the quiz screen after storing the signed-in attendee's schedule with 1003 passed to
 * storeSchedule, then answers by checking a radio button found by its text and pressing send.
 * Without extras the screen takes the current lecture's quizzes and walks through them in order,
 * ending at the result text formatted with 1 and 2. With a quizID extra it asks only that quiz,
 * refuses to send while no option is chosen, and ends at the result text formatted with 1 and 1.
 */
package com.dalmeria.inevent;

import static com.dalmeria.inevent.ScreenSteps.shown;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest extends ServerTest {

    private static QuizActivity open(Intent intent) throws Exception {
        ScreenSteps.storeSchedule(SignedIn.inEvent("carla@example.com", "carla-pass", 101), 1003);
        return Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
    }

    private static void answer(QuizActivity activity, String option) throws Exception {
        ((RadioButton) shown(activity, option)).setChecked(true);
        // The option is checked directly on the radio button and only then sent, so each send
        // carries the chosen answer.
        activity.findViewById(R.id.buttonSend).performClick();
    }

    @Test
    public void theLecturesQuizzesAreAnsweredOneAfterAnother() throws Exception {
        // Opened from the lecture screen: no extras, the current lecture's quiz.
        QuizActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class));
        shown(activity, "Which cost grew most in your last cloud bill?");
        // This lecture's flow holds two quizzes.
        assertEquals(2, activity.quizFlow.size());
        answer(activity, "Data transfer");
        shown(activity, "Do you tag every resource?");
        answer(activity, "No");

        // The result screen follows the last answer with no further step.
        shown(activity, activity.getString(R.string.quizResult, 1, 2));
    }

    @Test
    public void aPushedQuizAsksForAChoiceBeforeSending() throws Exception {
        QuizActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("quizID", 2));
        shown(activity, "Do you tag every resource?");
        // Send pressed with nothing checked must only bring the choose-option prompt.
        activity.findViewById(R.id.buttonSend).performClick();
        shown(activity, activity.getString(R.string.quizChooseOption));

        answer(activity, "Yes");
        shown(activity, activity.getString(R.string.quizResult, 1, 1));
    }
}
