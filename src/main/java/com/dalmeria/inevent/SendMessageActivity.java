package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Writes a message to the whole event, to the people of one lecture or to one person. Extras: TARGET
 * (Constants.MESSAGE_EVENT, MESSAGE_ACTIVITY or MESSAGE_PERSON), with LECTURE (the activityID) or
 * PERSON (the personID).
 */
public class SendMessageActivity extends ToolbarActivity {

    private int target;
    private int lectureID;
    private int personID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        getSupportActionBar().setTitle(R.string.sendMessageTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        target = getIntent().getIntExtra("TARGET", Constants.MESSAGE_EVENT);
        lectureID = getIntent().getIntExtra("LECTURE", 0);
        personID = getIntent().getIntExtra("PERSON", 0);
        // GAP: a form for the message text (and title) to the target, sent to the server for the
        // event, the lecture or the person; then setResult(Constants.FOR_SEND_MESSAGE_OK) and finish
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
