/*
 * Tests the sponsors list and a sponsor's page after a participant has entered event 101 through
 * SignedIn. The first test waits until the list shows a given sponsor, taps that row, builds the
 * page from the intent the list started, and taps the website link. The second takes the list
 * through a full stop and restart and checks that a pull-to-refresh still completes. The laid-out
 * rows and the refresh indicator serve as the signals that the server's answer has arrived.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.view.HeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SponsorActivityTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(SponsorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aSponsorTappedInTheListShowsItsPageAndItsWebsiteOpensInTheBrowser() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        SponsorsActivity sponsors = Robolectric.buildActivity(SponsorsActivity.class).setup().get();
        // The rows are in the ListView inside the HeaderListView, not in the wrapper itself.
        final ListView list = ((HeaderListView) sponsors.findViewById(R.id.listView)).getListView();
        final View[] row = new View[1];
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Each poll lays the list out at 1080 by 1920 so the adapter's rows exist as
                // children before they are searched. Rows below that height are never found.
                ScreenSteps.layOut(list, 1920);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView name = (TextView) list.getChildAt(i).findViewById(R.id.sponsorName);
                    // Rows without a sponsorName view return null and are skipped.
                    if (name != null && "Cloudy".contentEquals(name.getText()))
                        row[0] = list.getChildAt(i);
                }
                return row[0] != null;
            }
        }));
        // The click goes through performItemClick with the row's adapter position and id, so the
        // list's item listener runs as it would for a tap.
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SponsorActivity.class.getName(), next.getComponent().getClassName());

        // The page is built from the started intent, so it receives exactly the extras the list
        // put in.
        SponsorActivity activity = Robolectric.buildActivity(SponsorActivity.class, next).setup().get();
        assertEquals("Cloudy", text(activity, R.id.sponsorName));
        assertEquals("Silver", text(activity, R.id.sponsorCategory));
        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.layoutTags);
        // Exactly one tag view is expected for this sponsor.
        assertEquals(1, tags.getChildCount());

        // The website link must hand off to a browser with ACTION_VIEW and the sponsor's address
        // as its data.
        activity.findViewById(R.id.sponsorWebsite).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://cloudy.example", browser.getDataString());
    }

    @Test
    public void backOnTheListAfterASponsorsPageAPullStillRefreshesIt() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        ActivityController<SponsorsActivity> controller = Robolectric.buildActivity(SponsorsActivity.class).setup();
        SponsorsActivity sponsors = controller.get();
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) sponsors.findViewById(R.id.pullToRefreshLayout);
        // Loaded means the indicator is off. The same condition serves both before and after the
        // pull.
        TestServer.Condition loaded = new TestServer.Condition() {
            @Override
            public boolean holds() {
                return !pull.isRefreshing();
            }
        };
        assertTrue(TestServer.await(loaded));
        // A sponsor's page opened over the list and closed again.
        controller.pause().stop().restart().start().resume();

        // A pull at the top of the list, as the layout hands it on.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) sponsors.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // The indicator is switched on by hand and onRefresh is called on the fragment in the
        // container. This await therefore passes only if, after the restart, the refresh still
        // completes and clears the indicator.
        assertTrue(TestServer.await(loaded));
    }
}
