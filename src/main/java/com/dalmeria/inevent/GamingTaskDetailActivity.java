package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Detail of one mission, opened with the extra gamificationID.
 */
public class GamingTaskDetailActivity extends ToolbarActivity {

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
        // GAP: show the mission gamificationID (name, description, points) and let the user
        // complete it.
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
