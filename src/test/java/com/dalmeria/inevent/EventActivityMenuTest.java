/*
 * Robolectric tests of the event screen: the tabs and menu entries an event admin sees, the quick
 * actions shown in the menu tab when an activity is about to begin, and the texts loaded for a
 * visitor who is not signed in. Each test first rebuilds the state earlier screens would leave,
 * such as the signed-in user, current event, stored schedule or loaded tool. It then builds
 * EventActivity and waits on the test server for the asynchronous results.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.MenuAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventActivityMenuTest extends ServerTest {

    @Test
    public void theAdminInTheSummitReachesEveryEntryFromTheTabsAndTheMenu() throws Exception {
        EventActivity event = ProfileActivityTest.enterTheSummit("ana@dalmeria.example", "ana-admin");
        // The event screen asks for her place in the event, which makes her its admin.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser().isAdmin();
            }
        }));
        BottomNavigationView bar = (BottomNavigationView) event.findViewById(R.id.bottomBar);
        Menu tabs = bar.getMenu();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < tabs.size(); i++)
            ids.add(tabs.getItem(i).getItemId());
        // The five tabs must appear in exactly this order.
        assertEquals(Arrays.asList(R.id.tab_event, R.id.tab_feed, R.id.tab_schedule, R.id.tab_networking, R.id.tab_menu), ids);
        // The event tab is the one selected when the screen opens.
        assertEquals(R.id.tab_event, bar.getSelectedItemId());

        bar.setSelectedItemId(R.id.tab_menu);
        // Runs main-looper work queued in the next second, so the menu tab's list is in place
        // before its adapter is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        MenuAdapter menu = (MenuAdapter) ((ListView) event.findViewById(R.id.menuListView)).getAdapter();
        String entries = "";
        // Each type is followed by a space, so the expected string ends in a space too.
        for (Tab tab : menu.getDataSet())
            entries += tab.type + " ";
        // Order and content must match exactly; adding, removing or moving any entry fails the
        // test.
        assertEquals("MYSCHEDULE GENERALSCHEDULE SPEAKER SPONSOR CHECKIN LINK NOTIFICATION PHOTO MATERIAL RANKING GAMIFICATION "
                + "LODGING ITINERARY FLIGHT VOUCHER DATACOLLECTOR ACCESSCONTROL FORM OFFLINE_MANAGER ", entries);
    }

    @Test
    public void anActivityAboutToBeginShowsTheQuickActionsInTheMenu() throws Exception {
        // As the event list leaves it: the event's schedule stored.
        ScreenSteps.storeSchedule(SignedIn.inEvent("carla@example.com", "carla-pass", 101), 0);
        // The intent carries no extras, so the screen works only from the signed-in user and the
        // schedule stored just before.
        EventActivity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)).setup().get();
        ((BottomNavigationView) event.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.tab_menu);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The quick-actions block must be visible once the menu tab is shown.
        assertEquals(View.VISIBLE, event.findViewById(R.id.layoutQuickActions).getVisibility());
    }

    @Test
    public void aVisitorWhoIsNotSignedInOpensTheSummitWithItsTexts() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // As the event list leaves it for a visitor: the public event current and its tool loaded, nobody signed in.
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app)
                .create(EventService.Calls.class).get(null, 101).execute().body());
        // Loads the tool for event 101 through the event bus with nobody signed in; the wait below
        // holds until a "tool" key is stored.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app, 101));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null;
            }
        }));
        Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class)).setup();
        assertTrue("the event's texts loaded", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The bind button text serves as the sign that the event's texts arrived; called
                // with null, it must read "Join".
                return "Join".equals(GlobalContents.getPlaceholder(app).getActivityBindButton(null));
            }
        }));
    }
}
