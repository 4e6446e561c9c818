/*
 * Lodging screen of the current event, opened from a lodging push (a room the user was added or
 * invited to, or a confirmation or refusal).
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class LodgingActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lodging);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.lodgingTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // GAP: show the user's lodging in the current event (room, roommates, invitations) and let
        // the user accept or refuse an invitation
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
