/*
 * Lists every stored PendingRequest, read once in onCreate. Each row shows the request's short
 * module name, the personID from its JSON (or "-") and whether it was sent. The send button forces
 * an upload. While the screen is resumed, each OnRequestSuccessEvent marks the matching row as
 * sent, in memory only, and the list is redrawn. The list is never read again from the database,
 * so changes made elsewhere show only when the screen is opened again.
 */
package com.dalmeria.inevent;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline manager: the check-ins and leads recorded while offline, sent and still waiting. Send now
 * starts SyncCheckInService at once, as UploadIntentHelper does on its schedule; each answer it gets
 * marks its row sent.
 */
public class PendingRequestsActivity extends ToolbarActivity {

    /**
     * Stays empty when the query fails, so the screen then shows its empty text and a disabled
     * send button.
     */
    private List<PendingRequest> requests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_requests);

        getSupportActionBar().setTitle(R.string.offline_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            requests = ContentHelper.getDbHelper(this).getPendingRequestDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new helper is built for each tap; the answers to the upload arrive through
                // onRequestSuccess.
                new UploadIntentHelper((AlarmManager) getSystemService(Context.ALARM_SERVICE), PendingRequestsActivity.this).forceUpload();
            }
        });
        showRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; answers that arrive while paused never mark rows here.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * A stored request that the server answered is sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSuccess(ApplicationSubscribers.OnRequestSuccessEvent ev) {
        // Answers that were not for a stored request carry no target and are ignored.
        if (ev.targetPendingRequest == null) {
            return;
        }
        for (PendingRequest request : requests) {
            // Rows are matched by ID. Only the in-memory copy is flagged; this screen writes
            // nothing back to the database.
            if (request.getId() == ev.targetPendingRequest.getId()) {
                request.setSended(true);
            }
        }
        showRequests();
    }

    private void showRequests() {
        List<String> rows = new ArrayList<>();
        boolean unsent = false;
        for (PendingRequest request : requests) {
            // Each row's stored JSON is parsed again on every redraw, only to read its personID.
            JsonObject json = new JsonParser().parse(request.getJsonEvent()).getAsJsonObject();
            String module = request.getModule();
            // Only the part of the module name after the last '$' is kept, e.g.
            // "PersonService$EventPersonOperate" shows as "EventPersonOperate". A name without '$'
            // gives lastIndexOf -1, so the whole name shows.
            rows.add(getString(R.string.pending_request_row, module.substring(module.lastIndexOf('$') + 1),
                    json.has("personID") ? json.get("personID").getAsString() : "-",
                    getString(request.isSended() ? R.string.pending_request_sent : R.string.pending_request_unsent)));
            // Becomes true as soon as any row is unsent and stays true.
            unsent = unsent || !request.isSended();
        }
        ((ListView) findViewById(R.id.listRequests)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.textEmpty).setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        // The button is enabled only while at least one row is unsent, so an empty list or an
        // all-sent list disables it.
        findViewById(R.id.buttonSend).setEnabled(unsent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out transition runs after the activity is asked to finish.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like back, with the same transition.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
