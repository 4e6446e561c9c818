/*
 * Shows one lecture by hosting a LectureFragment. The lecture is read from the local database by
 * the "lectureID" extra (falling back to the current lecture), and it becomes the current lecture
 * so the comments and questions screens opened from here find it. The fragment reads
 * currentLecture, currentEvent and usersSchedule from this activity and calls onRefresh after a
 * staff action changed the lecture on the server.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.LectureFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UnavailableContent;

import java.sql.SQLException;

public class LectureActivity extends ToolbarActivity {

    public Lecture currentLecture;
    public Event currentEvent;
    /**
     * True when the lecture is shown from someone's own schedule; the fragment then hides the
     * staff and attendee actions. Nothing opens the screen that way yet, so it stays false.
     */
    public boolean usersSchedule = false;

    private int lectureID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.Lecture);
        }

        unavailableContentHandler = new UnavailableContent(null, findViewById(R.id.layoutNoNetwork));

        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();

        if (savedInstanceState != null) {
            lectureID = savedInstanceState.getInt("lectureID", 0);
        } else {
            lectureID = getIntent().getIntExtra("lectureID", 0);
        }

        currentLecture = loadLecture(lectureID);
        if (currentLecture == null) {
            currentLecture = globalContents.getCurrentLecture();
        }

        if (currentLecture == null || currentEvent == null) {
            ToastHelper.make(R.string.toastActivityInexistent, this);
            finish();
            return;
        }

        lectureID = currentLecture.getActivityID();
        globalContents.setCurrentLecture(currentLecture);

        if (savedInstanceState == null) {
            currentFragment = new LectureFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    private Lecture loadLecture(int id) {
        if (id == 0) {
            return null;
        }

        try {
            return ContentHelper.getDbHelper(this).getLectureDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the lecture again from the database and redraws it with a new fragment.
     */
    public void onRefresh() {
        final Lecture lecture = loadLecture(lectureID);
        if (lecture != null) {
            currentLecture = lecture;
            GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
        }

        final View layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
        if (layoutNoNetwork != null) {
            layoutNoNetwork.setVisibility(View.GONE);
        }

        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
        currentFragment = new LectureFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lectureID", lectureID);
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
