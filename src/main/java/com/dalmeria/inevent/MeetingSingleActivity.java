package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * One meeting of the signed-in user (extra meetingID), opened from the schedule.
 */
public class MeetingSingleActivity extends ToolbarActivity {

    private int meetingID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_single);

        getSupportActionBar().setTitle(R.string.meetingTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        meetingID = getIntent().getIntExtra("meetingID", 0);
        // GAP: load the meeting with this meetingID (Meeting, PersonMeeting) and show its time, place
        // and the people in it, with actions to accept or decline it and to give feedback on it
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
