/*
 * Shows one meeting, looked up in the local database by the "meetingID" extra. When the meeting is
 * not stored yet and a user and event exist, the screen registers on the bus and asks for the
 * event's lecture list. Once LectureMeetingListSavedEvent arrives, it reads the database again; if
 * the meeting is still missing, the empty-list message shows. The screen registers on the bus only
 * on that fetch path, so a meeting found at once never gets bus events. The feedback button passes
 * the same meeting ID on to FeedbackActivity.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LectureService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * One meeting of the signed-in user (extra meetingID), opened from the schedule: its time, place and
 * people from the stored meeting (the schedule is fetched and stored first when it is not), and its
 * feedback form.
 */
public class MeetingSingleActivity extends ToolbarActivity {

    /**
     * Defaults to 0 when the intent carries no "meetingID" extra; both database lookups use this
     * value.
     */
    private int meetingID;

    private View progress;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_single);

        getSupportActionBar().setTitle(R.string.meetingTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        meetingID = getIntent().getIntExtra("meetingID", 0);
        progress = findViewById(R.id.progress);
        textMessage = (TextView) findViewById(R.id.textMessage);
        findViewById(R.id.buttonFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeetingSingleActivity.this, FeedbackActivity.class);
                // FeedbackActivity gets the same ID this screen shows, whether or not the meeting
                // was found.
                intent.putExtra("meetingID", meetingID);
                startActivity(intent);
            }
        });

        // The local database is tried first; a network call happens only when this returns null.
        Meeting meeting = stored();
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        if (meeting != null) {
            show(meeting);
        } else if (globalContents.getAuthenticatedUser() != null && globalContents.getCurrentEvent() != null) {
            // Registration happens only here, before the post, so the saved or error event that
            // answers this load reaches this screen.
            EventBusHelper.register(EventBus.getDefault(), this);
            EventBus.getDefault().post(new LectureService.LoadLectureListEvent(globalContents.getAuthenticatedUser(),
                    globalContents.getCurrentEvent(), false));
        } else {
            // Without a user or a current event, nothing can be fetched, so the screen goes
            // straight to the error message.
            showMessage(R.string.toastNetworkError);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    /**
     * A database error is logged and treated the same as "not stored", which sends onCreate down
     * the fetch path.
     */
    private Meeting stored() {
        try {
            return ContentHelper.getDbHelper(this).getMeetingDao().queryForId(meetingID);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        // The schedule has now been written to the database, so the same lookup is tried again.
        Meeting meeting = stored();
        if (meeting != null) {
            show(meeting);
        } else {
            showMessage(R.string.toastListEmpty);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleError(LectureService.LectureErrorEvent ev) {
        showMessage(R.string.toastNetworkError);
    }

    /** Its time (UTC, as the schedule shows it), its spot, and the person who holds it followed by the guests. */
    private void show(Meeting meeting) {
        ((TextView) findViewById(R.id.textTime)).setText(MeetingActivity.DAY_TIME.print(meeting.getDateBegin())
                + " - " + MeetingActivity.TIME.print(meeting.getDateEnd()));
        ((TextView) findViewById(R.id.textSpot)).setText(meeting.getSpot());
        // The host comes first, then each guest on its own line. The newline is added only after
        // something is already present, so with no host the first guest starts the text without a
        // blank line. For example, a host with two guests gives three lines.
        StringBuilder people = new StringBuilder();
        Person host = meeting.getPerson();
        if (host != null) {
            people.append(host.getName());
        }
        JSONArray guests = meeting.getGuests();
        for (int i = 0; i < guests.length(); i++) {
            // Entries that are not JSON objects are skipped; a guest object without "personName"
            // adds an empty line, because optString then returns "".
            JSONObject guest = guests.optJSONObject(i);
            if (guest != null) {
                people.append(people.length() == 0 ? "" : "\n").append(guest.optString("personName"));
            }
        }
        ((TextView) findViewById(R.id.textPeople)).setText(people.toString());
        // The meeting layout stays hidden until every field above is filled.
        progress.setVisibility(View.GONE);
        findViewById(R.id.layoutMeeting).setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the meeting layout as it is, so it stays hidden when the meeting was never shown.
     */
    private void showMessage(int message) {
        progress.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity directly, without the slide transition that other screens
            // run on back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
