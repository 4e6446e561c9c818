/*
 * Robolectric test of choosing a company when none is configured. With COMPANY_ID set to -1,
 * MainActivity starts the company selector. Picking the second company stores its ID, closes the
 * selector and starts MainActivity again, which then lists that company's events. The test server
 * is started once for the class and reset after each test.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.helper.Constants;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CompanySelectorActivityTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @After
    public void reset() throws Exception {
        // COMPANY_ID is static and shared by every test in the process, so it is put back to its
        // default even when a test fails.
        Constants.COMPANY_ID = 4365;
        TestServer.reset();
    }

    @Test
    public void theChosenCompanysEventsAreListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.tutorialSeen();
        // With -1, MainActivity starts the selector instead of its own screen.
        Constants.COMPANY_ID = -1;
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CompanySelectorActivity.class.getName(), next.getComponent().getClassName());

        CompanySelectorActivity selector = Robolectric.buildActivity(CompanySelectorActivity.class, next).setup().get();
        final ListView companies = (ListView) selector.findViewById(R.id.listCompanies);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return companies.getAdapter().getCount() == 2;
            }
        }));
        assertEquals("Dalmeria Events", companies.getAdapter().getItem(0));
        assertEquals("Harbor Conferences", companies.getAdapter().getItem(1));
        // Clicks position 1, the second company, through the list's item click handling.
        companies.performItemClick(companies.getAdapter().getView(1, null, companies), 1, 1);

        // The chosen company's ID is written into the shared constant.
        assertEquals(5120, Constants.COMPANY_ID);
        assertTrue(selector.isFinishing());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the list asks 250 ms after it shows
        final RecyclerView events = (RecyclerView) main.findViewById(R.id.recyclerView);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return events.getAdapter() != null && events.getAdapter().getItemCount() > 0;
            }
        }));
        assertEquals("[Harbor Design Week]", names(events).toString());
    }

    private static List<String> names(RecyclerView list) {
        // A RecyclerView has child views only after layout, so the list is laid out before the
        // names are read from the rows it created.
        ScreenSteps.layOut(list, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textEventName)).getText().toString());
        return names;
    }
}
