package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Offline manager: the check-ins and leads recorded while offline that still wait to be sent.
 */
public class PendingRequestsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_requests);

        getSupportActionBar().setTitle(R.string.offline_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // GAP: list the stored PendingRequest rows (sent and unsent), and offer to send the unsent
        // ones now through SyncCheckInService (action com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE)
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
