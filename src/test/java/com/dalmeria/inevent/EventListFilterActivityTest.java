/*
 * Checks that picking "today" in the event list's filter screen narrows the main screen's list.
 * The test opens the main screen and waits for the full list. It opens the filter through the menu
 * and checks the intent that starts it for a result. It then hands the filter's result back to the
 * main screen and polls the list until only today's events remain.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventListFilterActivityTest extends ServerTest {

    @Test
    public void choosingTodayListsOnlyTodaysEvents() throws Exception {
        // Marks the tutorial as seen so the main screen opens straight on the event list.
        TestServer.tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper forward a second so the work queued during setup runs before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        final RecyclerView events = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Waits until the unfiltered list holds an event that the today filter later removes, so
        // the check after filtering shows a real change.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return names(events).contains("Partner Forum");
            }
        }));

        shadowOf(main).clickMenuItem(R.id.filter);
        // The filter is started for a result, so the request is taken from the shadow instead of
        // being launched; its intent and request are reused to build the filter and to deliver the
        // answer.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EventListFilterActivity.class.getName(), request.intent.getComponent().getClassName());
        EventListFilterActivity filter = Robolectric.buildActivity(EventListFilterActivity.class, request.intent).setup().get();
        // The filter must open with "all events" selected; otherwise choosing today would not
        // prove a change of filter.
        assertTrue(((RadioButton) filter.findViewById(R.id.radioAllEvents)).isChecked());
        // A click alone must both apply the choice and close the screen; no confirm button is
        // pressed.
        filter.findViewById(R.id.radioToday).performClick();

        assertTrue(filter.isFinishing());
        // The main screen reacts to result code 111, so the filter has to finish with exactly that
        // code.
        assertEquals(111, shadowOf(filter).getResultCode());
        // Robolectric does not route results between activities by itself, so the filter's result
        // intent is passed back to the main screen by hand.
        shadowOf(main).receiveResult(request.intent, 111, shadowOf(filter).getResultIntent());
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                List<String> names = names(events);
                return names.contains("Dalmeria Tech Summit") && !names.contains("Partner Forum");
            }
        }));
    }

    /**
     * Lays the list out and collects the event name shown by each child row.
     */
    private static List<String> names(RecyclerView list) {
        // Lays the list out at 1920 pixels of height so rows are bound; only bound children are
        // counted, so events below that height would be missed.
        ScreenSteps.layOut(list, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textEventName)).getText().toString());
        return names;
    }
}
