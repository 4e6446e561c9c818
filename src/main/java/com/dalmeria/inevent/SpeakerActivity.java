/*
 * One speaker's page: picture, name, headline, biography, tags and the lectures they give.
 * Opened with the int extra "speakerID".
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class SpeakerActivity extends ToolbarActivity {

    private int speakerID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.speakerTitle);
        }

        speakerID = getIntent().getIntExtra("speakerID", 0);

        // GAP: load the speaker by speakerID from the local database, show picture, name, headline, summary and tags, and list the speaker's lectures (a tap opens LectureActivity).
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
