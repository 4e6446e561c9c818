/*
 * Checks the points ranking for event 101 as seen by a signed-in staff member. People are listed
 * with a rank number from most points to fewest, the signed-in user's name is bold, and tapping a
 * row opens that person's screen with their id.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.SignedIn;
import com.dalmeria.inevent.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeopleRankingFragmentTest extends ServerTest {

    @Test
    public void thePeopleAreRankedByPointsWithTheUserMarked() throws Exception {
        SignedIn.inEvent("bruno@dalmeria.example", "bruno-staff", 101);
        // Opened as the event menu opens it.
        PeopleRankingActivity activity = Robolectric.buildActivity(PeopleRankingActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Waits only for some rows to exist, not for a set count, so the expected string below
        // also fixes how many rows are shown.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                ScreenSteps.layOut(list, 1920);
                return list.getChildCount() > 0;
            }
        }));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.personName);
            // A null typeface counts as not bold. A bold name gets a "*" after it, so a row reads
            // as "3. <name>* (25 points)".
            boolean bold = name.getTypeface() != null && name.getTypeface().getStyle() == Typeface.BOLD;
            rows.append(name.getText()).append(bold ? "*" : "").append(" (")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.personDetail)).getText()).append(");");
        }
        assertEquals("1. Carla Costa (55 points);2. Ana Almeida (40 points);3. Bruno Borges* (25 points);"
                + "4. Diego Dias (10 points);5. Fábio Faria (0 points);", rows.toString());

        list.getChildAt(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());
        // The top row holds the most points and must pass id 3. A 0 here would mean the extra was
        // missing.
        assertEquals(3, next.getIntExtra("personID", 0));
    }
}
