/*
 * Shows one mission's name, points and description. onCreate posts a request for all missions of
 * the current event over the default EventBus, and the main-thread answer is scanned for the entry
 * whose id equals gamificationID. A non-200 reply, a null body or an error event falls back to
 * showCached, which shows the network error and reads the mission from the local database by the
 * same id.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detail of one mission, opened with the extra gamificationID. The mission is taken from the
 * event's missions as GamingService answers them, or, when that fails, from the ones the mission
 * list cached. Nothing in the app completes a mission, so this screen only shows it.
 */
public class GamingTaskDetailActivity extends ToolbarActivity {

    /**
     * Stays -1 when the extra is missing; a mission is then shown only if one has that id.
     */
    private int gamificationID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.Missions);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        gamificationID = getIntent().getIntExtra("gamificationID", -1);
        // Inflated into the shared container before the request goes out, so the text views that
        // show writes to already exist when an answer arrives.
        getLayoutInflater().inflate(R.layout.content_gaming_task_detail, (ViewGroup) findViewById(R.id.container));

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // Registered before the post so the reply finds this subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new GamingService.LoadGamingTasks(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoaded(GamingService.GamingTasksLoaded e) {
        if (e.response.code() == 200 && e.response.body() != null) {
            // Each matching entry is shown in turn, so with duplicates the last one stays on
            // screen; with no match the layout keeps its defaults and no cache lookup is made.
            for (GamificationTask gamificationTask : e.response.body()) {
                if (gamificationTask.getGamificationID() == gamificationID)
                    show(gamificationTask);
            }
        } else {
            showCached();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoadError(GamingService.LoadGamingTaskError e) {
        showCached();
    }

    /**
     * The error is shown even when the cached mission is found, so the user sees that the server
     * was not reached.
     */
    private void showCached() {
        SnackbarHelper.error(findViewById(R.id.coordinatorLayout), R.string.toastNetworkError);
        try {
            // queryForId gives null for an id not in the table, for example -1 when no extra was
            // passed, and then nothing is shown.
            GamificationTask gamificationTask = ContentHelper.getDbHelper(this).getGamificationDao().queryForId(gamificationID);
            if (gamificationTask != null)
                show(gamificationTask);
        } catch (SQLException sqlException) {
            // A database failure is only logged; the snackbar has already been shown.
            sqlException.printStackTrace();
        }
    }

    /**
     * Writes the three text views; points go through the gaming_points format string.
     */
    private void show(GamificationTask gamificationTask) {
        ((TextView) findViewById(R.id.textName)).setText(gamificationTask.getName());
        ((TextView) findViewById(R.id.textPoints)).setText(getString(R.string.gaming_points, gamificationTask.getPoints()));
        ((TextView) findViewById(R.id.textDescription)).setText(gamificationTask.getDescription());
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
