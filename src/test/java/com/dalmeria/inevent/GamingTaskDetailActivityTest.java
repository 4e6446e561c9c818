/*
 * Checks that tapping a mission in the missions list opens its detail with its name, description
 * and points. The test waits for the list to load, taps the second mission and builds the detail
 * screen from the intent that the tap started.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamingTaskDetailActivityTest extends ServerTest {

    @Test
    public void aTappedMissionShowsItsNameDescriptionAndPoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // The missions list as the menu's missions entry opens it; Carla taps the second mission.
        GamingActivity missions = Robolectric.buildActivity(GamingActivity.class, new Intent(app, GamingActivity.class)).setup().get();
        final RecyclerView list = (RecyclerView) missions.findViewById(R.id.recyclerView);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Three items from the adapter means all missions have loaded, even before any row
                // is laid out.
                return list.getAdapter().getItemCount() == 3;
            }
        }));
        // A layout is needed before findViewHolderForAdapterPosition can return a holder.
        ScreenSteps.layOut(list, 1920);
        // Position 1 is the second mission; checking its name first makes sure the tap goes to the
        // intended item.
        assertEquals("Ask a question", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.textName)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GamingTaskDetailActivity.class.getName(), started.getComponent().getClassName());
        GamingTaskDetailActivity detail = Robolectric.buildActivity(GamingTaskDetailActivity.class, started).setup().get();
        ScreenSteps.shown(detail, "Ask a question");
        ScreenSteps.shown(detail, "Ask a speaker a question.");
        // The points are compared in the screen's own format for 15.
        ScreenSteps.shown(detail, app.getString(R.string.gaming_points, 15));
    }
}
