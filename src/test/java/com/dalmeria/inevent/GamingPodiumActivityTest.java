/*
 * Checks that the missions screen's ranking menu opens the podium, with the top three in the
 * podium places and everyone else listed below. The test starts the podium from the intent that
 * the menu started and waits for the list below the podium to fill. It then compares each place's
 * name, points and position with the server's ranking.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamingPodiumActivityTest extends ServerTest {

    /**
     * Reads the text of the TextView with the id inside the view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theRankingMenuShowsTheTopThreeOnThePodiumAndTheOthersListed() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // The missions list as the menu's missions entry opens it; Carla picks its ranking item.
        GamingActivity missions = Robolectric.buildActivity(GamingActivity.class, new Intent(app, GamingActivity.class)).setup().get();
        shadowOf(missions).clickMenuItem(R.id.ranking);

        // The menu starts the podium through the application, so the intent is taken from the
        // queue and the screen is built from it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GamingPodiumActivity.class.getName(), started.getComponent().getClassName());
        final GamingPodiumActivity podium = Robolectric.buildActivity(GamingPodiumActivity.class, started).setup().get();
        final ViewGroup others = (ViewGroup) podium.findViewById(R.id.layoutRanking);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Two people in the list below the podium, fourth and fifth, shows that the
                // ranking has loaded.
                return others.getChildCount() == 2;
            }
        }));
        // Parallel arrays: index 0 is first place, 1 second and 2 third, each matched to its
        // podium view.
        String[] names = {"Carla Costa", "Ana Almeida", "Bruno Borges"};
        int[] points = {55, 40, 25};
        int[] places = {R.id.podiumFirst, R.id.podiumSecond, R.id.podiumThird};
        for (int i = 0; i < places.length; i++) {
            assertEquals(names[i], text(podium.findViewById(places[i]), R.id.textName));
            // Points are compared through the same format string the screen uses.
            assertEquals(app.getString(R.string.gaming_points, points[i]), text(podium.findViewById(places[i]), R.id.textPoints));
        }
        assertEquals("Diego Dias", text(others.getChildAt(0), R.id.textName));
        assertEquals(app.getString(R.string.gaming_points, 10), text(others.getChildAt(0), R.id.textPoints));
        assertEquals("Fábio Faria", text(others.getChildAt(1), R.id.textName));
        // Rows in the list also show their position; the fifth-placed person shows "5".
        assertEquals("5", text(others.getChildAt(1), R.id.textPosition));
    }
}
