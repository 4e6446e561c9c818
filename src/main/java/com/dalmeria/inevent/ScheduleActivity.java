/*
 * Shows the event schedule on its own screen by hosting a ScheduleFragment. The menu passes the
 * optional "type" extra ("mySchedule" or "generalSchedule"), which becomes the fragment's boolean
 * argument of the same name and fixes its mode. The layout carries the fab wheel that toggles the
 * personal and general calendars and the search view the fragment filters with. A tapped lecture
 * opens LectureActivity, a tapped meeting opens MeetingSingleActivity.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import mbanje.kurt.fabbutton.FabButton;

public class ScheduleActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    private MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_and_search);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fabWheel = (FabButton) findViewById(R.id.fabWheel);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        // The schedule is the current event's; without one there is nothing to show.
        if (GlobalContents.getGlobalContents(this).getCurrentEvent() == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            final Bundle args = new Bundle();
            final String type = getIntent().getStringExtra("type");

            if ("mySchedule".equals(type)) {
                args.putBoolean("mySchedule", true);
            } else if ("generalSchedule".equals(type)) {
                args.putBoolean("generalSchedule", true);
            }

            currentFragment = ScheduleFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onItemSelected(SortableModel model) {
        if (model instanceof Lecture) {
            final Lecture lecture = (Lecture) model;
            GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);

            final Intent intent = new Intent(this, LectureActivity.class);
            intent.putExtra("lectureID", lecture.getActivityID());
            startActivityForResult(intent, 1);
            GlobalContents.slideTransitionBegin(this);
        } else if (model instanceof Meeting) {
            final Meeting meeting = (Meeting) model;

            final Intent intent = new Intent(this, MeetingSingleActivity.class);
            intent.putExtra("meetingID", meeting.getMeetingID());
            startActivityForResult(intent, 1);
            GlobalContents.slideTransitionBegin(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
            return;
        }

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
