/*
 * Checks the first-run flow. The first MainActivity launch starts TutorialActivity and finishes
 * itself, and the tutorial's next button finishes the tutorial and starts MainActivity again. A
 * later MainActivity launch then stays open and shows its event list. The only step between the
 * two MainActivity launches is the tutorial tap, so that tap must leave behind state that
 * MainActivity reads.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest extends ServerTest {

    @Test
    public void theTutorialShowsOnceAndGoesOnToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity takes the oldest queued intent off the queue, so each call uses
        // up one started activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        tutorial.findViewById(R.id.buttonNext).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // From now on the main screen stays, with its event list.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(second.isFinishing());
        // Null means this launch started nothing, because both earlier intents were already taken
        // off the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(second.findViewById(R.id.recyclerView) != null);
    }
}
