/*
 * One speaker's page: picture, name, headline, tags and the lectures they give.
 * Opened with the int extra "speakerID". The speaker is read from the local database, which the
 * speakers' preload (SpeakerService) fills together with the speaker's lecture links.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.TagView;

import java.sql.SQLException;
import java.util.List;

/**
 * Built entirely in onCreate; nothing on the page is reloaded later, so changes to the stored
 * speaker show only when the screen is opened again.
 */
public class SpeakerActivity extends ToolbarActivity {

    private int speakerID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.speakerTitle);
        }

        // A missing extra gives 0, which is queried like any other id and ends on the not-found
        // path unless a row has that id.
        speakerID = getIntent().getIntExtra("speakerID", 0);

        Speaker speaker = null;
        // A database error is only logged; it leaves speaker null and so takes the same
        // toast-and-finish path as a missing row.
        try {
            speaker = ContentHelper.getDbHelper(this).getSpeakerDao().queryForId(speakerID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (speaker == null) {
            ToastHelper.make(R.string.speakerNotFound, this);
            finish();
            // finish() does not end onCreate, so this return keeps the code below from reading a
            // null speaker.
            return;
        }

        GlobalContents.getGlobalContents(this).getImageLoader(speaker.getImage(),
                (ImageView) findViewById(R.id.speakerPicture), speaker.getName());
        ((TextView) findViewById(R.id.speakerName)).setText(speaker.getName());
        showText((TextView) findViewById(R.id.speakerHeadline), speaker.getHeadline());

        ViewGroup layoutTags = (ViewGroup) findViewById(R.id.layoutTags);
        // One TagView per tag, appended in the speaker's tag order.
        for (Tag tag : speaker.getTags()) {
            layoutTags.addView(TagView.createTag(this, tag));
        }

        // The rows are the schedule's simple lecture rows; a tap opens the lecture.
        final List<Lecture> lectures = speaker.getLectures(this);
        // The adapter only builds row views here and is never attached to a list, so every lecture
        // gets its own row at once, with no recycling.
        ScheduleSimpleAdapter adapter = new ScheduleSimpleAdapter();
        adapter.setDataList(lectures);
        ViewGroup layoutLectures = (ViewGroup) findViewById(R.id.layoutLectures);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each pass captures its own lecture, so a row opens the lecture it shows.
            final Lecture lecture = lectures.get(i);
            View row = adapter.getView(i, null, layoutLectures);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SpeakerActivity.this, LectureActivity.class);
                    intent.putExtra("lectureID", lecture.getActivityID());
                    startActivity(intent);
                    // Started after startActivity; onBackPressed plays the matching
                    // slideTransitionFinish.
                    GlobalContents.slideTransitionBegin(SpeakerActivity.this);
                }
            });
            layoutLectures.addView(row);
        }
        // The textLectures view is hidden when the speaker gives no lectures, so an empty list
        // leaves no bare heading.
        findViewById(R.id.textLectures).setVisibility(lectures.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Shows the text, or hides the view when there is none. */
    private static void showText(TextView view, String text) {
        view.setText(text);
        // Only null and "" hide the view; a headline of blank spaces still shows as an empty line.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the exit animation applies to this closing activity.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow goes through onBackPressed to get the same exit animation, and
        // returning true marks the tap as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
