/*
 * Tests the attendee list screen for event 101: the full list, a search that narrows it, opening a
 * person's screen from a row, a second search sent right after the first, and a search with no
 * match. names waits until the list holds a given number of rows, then joins each row's person
 * name with a trailing semicolon. A small EventBus subscriber counts the people-list answers, so a
 * test can wait until both searches have been answered before reading the list.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.NetworkingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.SignedIn;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkingFragmentTest extends ServerTest {

    /**
     * Each test sets this before calling names, which reads from it.
     */
    private NetworkingActivity activity;

    /** The names the list shows, once it shows the given count of rows. */
    private String names(final int count) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Polls until the row count matches, laying the list out on each poll because RecyclerView
        // creates child views only for rows it has laid out.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                ScreenSteps.layOut(list, 1920);
                return list.getChildCount() == count;
            }
        }));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.personName)).getText()).append(';');
        return names.toString();
    }

    @Test
    public void theAttendeesAreListedSearchedAndOpened() throws Exception {
        // Signs in and sets the current event first, because the activity is built with no intent
        // extras and started in one call.
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        // Opened as the event menu opens it.
        activity = Robolectric.buildActivity(NetworkingActivity.class).setup().get();
        assertEquals("Ana Almeida;Bruno Borges;Carla Costa;Diego Dias;", names(4));

        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        // The second argument submits the query, as pressing search would.
        search.setQuery("bruno", true);
        assertEquals("Bruno Borges;", names(1));
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());
        // The tapped row passes the person's id in the personID extra. The 0 is only the fallback
        // for a missing extra, so it cannot match the expected 2 by accident.
        assertEquals(2, next.getIntExtra("personID", 0));
    }

    /** Counts the lists of people that the app's screens receive. */
    public static class Lists {
        /**
         * The subscriber uses ThreadMode.MAIN, so this count changes on the main thread.
         */
        int received;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPeopleList(PersonService.PeopleListEvent ev) {
            received++;
        }
    }

    @Test
    public void aSearchChangedBeforeItsAnswerShowsOnlyTheNewMatches() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        activity = Robolectric.buildActivity(NetworkingActivity.class).setup().get();
        // Waits for the first full load before registering the counter below.
        names(4);

        final Lists lists = new Lists();
        // The counter is registered only after the first load, so just the answers to the two
        // searches are counted.
        EventBus.getDefault().register(lists);
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        search.setQuery("bruno", true);
        // The second query goes out straight after the first, with no wait. The test waits for
        // both answers and then expects only the second query's match, so a late answer to the
        // first query must not replace it.
        search.setQuery("diego", true);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return lists.received == 2;
            }
        }));
        assertEquals("Diego Dias;", names(1));
    }

    @Test
    public void aSearchThatMatchesNobodyShowsTheEmptyState() throws Exception {
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
        activity = Robolectric.buildActivity(NetworkingActivity.class).setup().get();
        names(4);

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("nobody-here", true);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The empty text must become visible. After that, names(0) confirms the list holds
                // no rows by returning "".
                return activity.findViewById(R.id.textEmpty).getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals("", names(0));
    }
}
