/*
 * Staff view of one attendee's schedule at the current event: the lectures they joined and their meetings.
 * Opened with the int extra "personID".
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the list in steps that share lectures, asked and entries. First the event's stored
 * lectures are read, and the schedule is fetched once if none are stored. Then the server is asked
 * about each lecture in turn, adding the lectures the person is in. Then the person's meetings are
 * requested and added. The combined entries are finally shown by day. Any error along the way
 * stops the chain and shows the network message.
 */
public class PersonScheduleActivity extends ToolbarActivity {

    /**
     * Full weekday name and day/month, in UTC like the schedule's times; each distinct value
     * starts a new day heading.
     */
    private static final DateTimeFormatter DAY = DateTimeFormat.forPattern("EEEE dd/MM").withZoneUTC();

    /**
     * Stays 0 when the intent has no "personID" extra; both the lecture questions and the meeting
     * request then ask about person 0.
     */
    private int personID = 0;

    private Person user;
    private Person person;
    private Event event;
    /** The event's stored lectures, asked about one after another; the person's entries so far. */
    private List<Lecture> lectures;
    /**
     * Index of the lecture whose answer is awaited; it equals lectures.size() once every lecture
     * has been asked about.
     */
    private int asked;
    /**
     * Lectures the person is in are added first, then every meeting from the meeting answer;
     * show() sorts them afterwards.
     */
    private final List<SortableModel> entries = new ArrayList<>();
    /**
     * Ensures the schedule is fetched at most once. A second empty read goes on with zero lectures
     * instead of fetching again.
     */
    private boolean scheduleLoaded;
    /**
     * True only while this screen's meeting request is pending, so a MeetingListEvent it did not
     * ask for is ignored.
     */
    private boolean meetingsAsked;

    private View listItems;
    private View progress;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.personScheduleTitle);
        }

        personID = getIntent().getIntExtra("personID", 0);

        getLayoutInflater().inflate(R.layout.view_list, (ViewGroup) findViewById(R.id.container));
        listItems = findViewById(R.id.listItems);
        progress = findViewById(R.id.progress);
        textMessage = (TextView) findViewById(R.id.textMessage);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        event = GlobalContents.getGlobalContents(this).getCurrentEvent();
        // Without a user or event, the screen shows the empty message and never registers, so none
        // of the steps run.
        if (user == null || event == null) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("personID", personID);
        // A Person that carries only the personID from the intent; it is sent along with each
        // per-lecture question.
        person = new Person(json);

        // Registered before loadLectures posts anything, so every answer in the chain reaches this
        // screen.
        EventBusHelper.register(EventBus.getDefault(), this);
        loadLectures();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    /** The event's lectures as stored with the schedule; the schedule is fetched and stored first when none is. */
    private void loadLectures() {
        try {
            // Filters on the "eventID" column with the event's ID passed as a string.
            lectures = ContentHelper.getDbHelper(this).getLectureDao().queryForEq("eventID", String.valueOf(event.getEventID()));
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query counts as "no lectures", which leads to the one-time schedule fetch
            // below.
            lectures = new ArrayList<>();
        }
        // Trace: the first empty read sets scheduleLoaded, posts the fetch and returns. After the
        // save, onScheduleSaved calls this again. If lectures are now stored, the questions start
        // at index 0; if the list is still empty, askNext goes straight to the meetings.
        if (lectures.isEmpty() && !scheduleLoaded) {
            scheduleLoaded = true;
            EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event, false));
            return;
        }
        asked = 0;
        askNext();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        // Acts only while no lectures were found. Once the questions are running, later schedule
        // saves do not restart the chain.
        if (lectures != null && lectures.isEmpty()) {
            loadLectures();
        }
    }

    /** Whether the person is in each lecture, one lecture at a time; then their meetings. */
    private void askNext() {
        // The questions are sent one after another: with 3 lectures, the one for index 1 is posted
        // only after index 0 is answered, and the meeting request only after index 2.
        if (asked < lectures.size()) {
            EventBus.getDefault().post(new LectureService.ActivityPersonGet(user, lectures.get(asked), person));
        } else {
            meetingsAsked = true;
            EventBus.getDefault().post(new LectureService.LoadMeetingListEvent(user, event, personID));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPersonActivity(LectureService.GotPersonActivity ev) {
        // An answer that arrives when no lecture question is outstanding is ignored.
        if (lectures == null || asked >= lectures.size()) {
            return;
        }
        // A failed answer stops the chain; the remaining lectures and the meetings are never asked
        // about.
        if (!ev.response.isSuccessful()) {
            showMessage(R.string.toastNetworkError);
            return;
        }
        // A body means the person is in this lecture. No body means they are not, and the chain
        // moves on either way.
        if (ev.response.body() != null) {
            entries.add(lectures.get(asked));
        }
        asked++;
        askNext();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingList(LectureService.MeetingListEvent ev) {
        if (!meetingsAsked) {
            return;
        }
        // Cleared before the result is checked, so a later MeetingListEvent cannot append the
        // meetings a second time.
        meetingsAsked = false;
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            showMessage(R.string.toastNetworkError);
            return;
        }
        // Every meeting in the answer is added, both slots the person holds and slots where they
        // are a guest; other() tells them apart when rows are drawn.
        for (JsonResponse entry : ev.response.body()) {
            entries.add(new Meeting(entry.self, this));
        }
        show();
    }

    /**
     * Any of these three errors hides the list and the progress view, and ends the chain at the
     * step it had reached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(LectureService.PersonActivityGetError ev) {
        showMessage(R.string.toastNetworkError);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingError(LectureService.MeetingErrorEvent ev) {
        showMessage(R.string.toastNetworkError);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleError(LectureService.LectureErrorEvent ev) {
        showMessage(R.string.toastNetworkError);
    }

    /** The entries by date, each day under its own heading; a tap opens the entry. */
    private void show() {
        // Reached when the person is in no lecture and has no meetings.
        if (entries.isEmpty()) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        showByDay(this, entries, new Rows() {
            @Override
            public ScheduleAdapter newAdapter() {
                ScheduleAdapter adapter = new ScheduleAdapter(PersonScheduleActivity.this, true) {
                    @Override
                    public void onBindViewHolder(ViewHolder holder, int position) {
                        super.onBindViewHolder(holder, position);
                        // The adapter names a meeting from the signed-in user's side; these are the person's.
                        if (holder.object instanceof Meeting) {
                            // An empty result means the slot has neither another holder nor
                            // guests, so it is labelled as an empty slot.
                            String other = other((Meeting) holder.object);
                            holder.lectureTitle.setText(other.isEmpty() ? getString(R.string.text_empty_meeting_slot)
                                    : getString(R.string.text_meeting_with) + " " + other);
                        }
                    }
                };
                adapter.setOnClickListener(new ScheduleAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
                    @Override
                    public void onItemClick(View view, ScheduleAdapter.ViewHolder holder, int pos) {
                        // Only a row tap acts; both buttons do nothing on this screen.
                        open(holder.object);
                    }

                    @Override
                    public void onLeftButtonClick(View view, ScheduleAdapter.ViewHolder holder, int pos) {
                    }

                    @Override
                    public void onRightButtonClick(View view, ScheduleAdapter.ViewHolder holder, int pos) {
                    }
                });
                return adapter;
            }
        });
    }

    /** Makes the adapter of one day's rows. */
    interface Rows {
        /**
         * Called once per day heading, so each day's RecyclerView gets its own adapter.
         */
        ScheduleAdapter newAdapter();
    }

    /** The entries by date, each day under its own heading and in the schedule's rows, in the screen's layoutDays, which it then shows. */
    static void showByDay(Activity activity, List<SortableModel> entries, Rows rows) {
        // Existing children are removed first, so a repeated call does not stack days. The
        // caller's list is then sorted in place by SortableModel's natural order.
        ViewGroup days = (ViewGroup) activity.findViewById(R.id.layoutDays);
        days.removeAllViews();
        Collections.sort(entries);
        ScheduleAdapter adapter = null;
        // Entries are grouped only while consecutive entries print the same day, so the grouping
        // relies on the sort placing each day's entries together.
        String day = null;
        for (SortableModel entry : entries) {
            // getDate() is multiplied by 1000 to turn it into the milliseconds the formatter
            // prints, since day is null on the first pass, which always creates a heading and an
            // adapter before the first add.
            String entryDay = DAY.print(entry.getDate() * 1000);
            if (!entryDay.equals(day)) {
                day = entryDay;
                TextView heading = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, days, false);
                heading.setText(day);
                days.addView(heading);
                adapter = rows.newAdapter();
                RecyclerView dayRows = new RecyclerView(activity);
                dayRows.setLayoutManager(new LinearLayoutManager(activity));
                // With nested scrolling off, each day's list scrolls with the page instead of on
                // its own.
                dayRows.setNestedScrollingEnabled(false);
                dayRows.setAdapter(adapter);
                days.addView(dayRows);
            }
            adapter.getDataList().add(entry);
        }
        // The progress, textMessage and listItems views are looked up in the activity, as both
        // callers inflate view_list into their container.
        activity.findViewById(R.id.progress).setVisibility(View.GONE);
        activity.findViewById(R.id.textMessage).setVisibility(View.GONE);
        activity.findViewById(R.id.listItems).setVisibility(View.VISIBLE);
    }

    /** Who the person meets: the slot's holder, or its guests when the person holds it. */
    private String other(Meeting meeting) {
        // A slot held by someone other than the person gives the holder's name. A slot the person
        // holds, or one with no holder, gives its guests instead.
        if (meeting.getPerson() != null && meeting.getPerson().getPersonID() != personID) {
            return meeting.getPerson().getName();
        }
        StringBuilder names = new StringBuilder();
        JSONArray guests = meeting.getGuests();
        for (int i = 0; i < guests.length(); i++) {
            // Guests are joined by ", ", e.g. two guests give "A, B". An entry that is not an
            // object adds an empty name, and no guests give "", which the row shows as an empty
            // slot.
            names.append(i == 0 ? "" : ", ").append(guests.optJSONObject(i) == null ? "" : guests.optJSONObject(i).optString("personName"));
        }
        return names.toString();
    }

    /** A lecture opens as the schedule opens it; a meeting is stored first, as the meeting screen reads it from the database. */
    private void open(SortableModel item) {
        if (item instanceof Lecture) {
            Lecture lecture = (Lecture) item;
            // The lecture is set as the current lecture before LectureActivity starts, alongside
            // the "lectureID" extra.
            GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
            Intent intent = new Intent(this, LectureActivity.class);
            intent.putExtra("lectureID", lecture.getActivityID());
            startActivity(intent);
            GlobalContents.slideTransitionBegin(this);
        } else if (item instanceof Meeting) {
            Meeting meeting = (Meeting) item;
            try {
                // Stored so that MeetingSingleActivity's lookup by ID finds it. On a database
                // error the screen still opens and falls back to fetching the schedule.
                ContentHelper.getDbHelper(this).getMeetingDao().createOrUpdate(meeting);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, MeetingSingleActivity.class);
            intent.putExtra("meetingID", meeting.getMeetingID());
            startActivity(intent);
            GlobalContents.slideTransitionBegin(this);
        }
    }

    /**
     * Hides both the list and the progress view, then shows the message text.
     */
    private void showMessage(int message) {
        progress.setVisibility(View.GONE);
        listItems.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(message);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out transition runs after the activity is asked to finish.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like back, with the same transition.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
