/*
 * Requests the current event's access-control figures through CheckInOutService each time the
 * screen resumes, using the signed-in user's token and the event ID from GlobalContents. It
 * rebuilds a column of text lines from the StatisticsEvent answer. The subscription lasts from
 * onResume to onPause, so an answer that arrives while the screen is paused is not delivered here.
 * Each resume replaces the lines with fresh figures.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Staff screen opened from the access-control menu (AccessControllerFragment), with no extras: the
 * current event's access-control figures, at the event and per activity, loaded on each resume.
 */
public class EventStatisticsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_statistics);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_event_statistics);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before posting the request puts the subscriber in place before the answer
        // can arrive.
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // The user and the current event are dereferenced directly, so this screen needs a
        // signed-in user and a chosen event.
        EventBus.getDefault().post(new CheckInOutService.LoadStatisticsEvent(
                globalContents.getAuthenticatedUser().getTokenID(), globalContents.getCurrentEvent().getEventID()));
    }

    @Override
    protected void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatistics(CheckInOutService.StatisticsEvent ev) {
        // A null body counts as a network error, and any lines already on screen stay.
        if (ev.jsonResponse == null) {
            SnackbarHelper.error(coordinatorLayout, R.string.toastNetworkError);
            return;
        }

        JsonObject figures = ev.jsonResponse.self;
        ViewGroup layout = (ViewGroup) findViewById(R.id.layoutStatistics);
        // Clearing first keeps repeated answers, one per resume, from stacking duplicate lines.
        layout.removeAllViews();
        // The figures object must contain enrolled, checkedIn, checkedOut and present. Each value
        // is read as a string and formatted into its own string resource.
        addLine(layout, getString(R.string.statistics_enrolled, figures.get("enrolled").getAsString()));
        addLine(layout, getString(R.string.statistics_checked_in, figures.get("checkedIn").getAsString()));
        addLine(layout, getString(R.string.statistics_checked_out, figures.get("checkedOut").getAsString()));
        addLine(layout, getString(R.string.statistics_present, figures.get("present").getAsString()));
        // Adds one line per element of the "activities" array, with the activity's name and its
        // own checked-in, checked-out and present counts; an empty array adds none.
        for (JsonElement element : figures.getAsJsonArray("activities")) {
            JsonObject activity = element.getAsJsonObject();
            addLine(layout, getString(R.string.statistics_activity, activity.get("name").getAsString(),
                    activity.get("checkedIn").getAsString(), activity.get("checkedOut").getAsString(),
                    activity.get("present").getAsString()));
        }
    }

    private void addLine(ViewGroup layout, String text) {
        TextView line = new TextView(this);
        line.setText(text);
        // The padding is in pixels: 8 above and 8 below each line.
        line.setPadding(0, 8, 0, 8);
        layout.addView(line);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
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
