/*
 * Filter screen of the event list (EventListFragment, request 11). It receives the current filter
 * as the extras "date" (long, ms, -1 for none) and "type" (Type), and answers result 111 with the
 * chosen "date" and "type".
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class EventListFilterActivity extends ToolbarActivity {

    /**
     * The period of the event list; EventListFragment turns it into begin and end dates.
     */
    public enum Type {
        ALL_EVENTS, TODAY, TOMORROW, NEXT_EVENTS, PAST_EVENTS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list_filter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.eventListFilterTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // GAP: show the filter types (all, today, tomorrow, next, past events) with the one from the
        // "type" extra selected, and a date picker for the "date" extra; on a choice, setResult(111)
        // with the extras "date" (long ms, -1 for none) and "type" (Type), then finish
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
