/*
 * Hosts EventbriteFragment, the Eventbrite web view. The "type" extra picks its mode: "auth" runs
 * the Eventbrite sign-in and returns the OAuth "code" with RESULT_OK, any other value ("buy")
 * shows the ticket page of the event given by the "eventID" extra and returns RESULT_OK once the
 * order is confirmed. The event is read from the local database, where the event list stored it.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.fragment.EventbriteFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.sql.SQLException;

public class EventbriteActivity extends ToolbarActivity {

    /**
     * "auth" or "buy"; read by EventbriteFragment.
     */
    public String type;

    /**
     * The event whose ticket is bought; read by EventbriteFragment in "buy" mode.
     */
    public Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");
        if (type == null) {
            type = "auth";
        }

        int eventID = getIntent().getIntExtra("eventID", 0);
        try {
            event = ContentHelper.getDbHelper(this).getEventDao().queryForId(eventID);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The ticket page needs the event; without it there is nothing to show.
        if (!type.equals("auth") && event == null) {
            ToastHelper.make(R.string.toastNetworkError, this);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_eventbrite);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            currentFragment = new EventbriteFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, currentFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.fade_out);
    }
}
