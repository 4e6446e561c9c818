/*
 * Staff view of one attendee's schedule at the current event: the lectures they joined and their meetings.
 * Opened with the int extra "personID".
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

public class PersonScheduleActivity extends ToolbarActivity {

    private static final DateTimeFormatter DAY = DateTimeFormat.forPattern("EEEE dd/MM").withZoneUTC();

    private int personID = 0;

    private Person user;
    private Person person;
    private Event event;
    /** The event's stored lectures, asked about one after another; the person's entries so far. */
    private List<Lecture> lectures;
    private int asked;
    private final List<SortableModel> entries = new ArrayList<>();
    private boolean scheduleLoaded;

    private ListView listItems;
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
        listItems = (ListView) findViewById(R.id.listItems);
        progress = findViewById(R.id.progress);
        textMessage = (TextView) findViewById(R.id.textMessage);
        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(parent.getItemAtPosition(position));
            }
        });

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        event = GlobalContents.getGlobalContents(this).getCurrentEvent();
        if (user == null || event == null) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("personID", personID);
        person = new Person(json);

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
            lectures = ContentHelper.getDbHelper(this).getLectureDao().queryForEq("eventID", String.valueOf(event.getEventID()));
        } catch (SQLException e) {
            e.printStackTrace();
            lectures = new ArrayList<>();
        }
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
        if (lectures != null && lectures.isEmpty()) {
            loadLectures();
        }
    }

    /** Whether the person is in each lecture, one lecture at a time; then their meetings. */
    private void askNext() {
        if (asked < lectures.size()) {
            EventBus.getDefault().post(new LectureService.ActivityPersonGet(user, lectures.get(asked), person));
        } else {
            EventBus.getDefault().post(new LectureService.LoadMeetingListEvent(user, event, personID));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPersonActivity(LectureService.GotPersonActivity ev) {
        if (lectures == null || asked >= lectures.size()) {
            return;
        }
        if (!ev.response.isSuccessful()) {
            showMessage(R.string.toastNetworkError);
            return;
        }
        if (ev.response.body() != null) {
            entries.add(lectures.get(asked));
        }
        asked++;
        askNext();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingList(LectureService.MeetingListEvent ev) {
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            showMessage(R.string.toastNetworkError);
            return;
        }
        for (JsonResponse entry : ev.response.body()) {
            entries.add(new Meeting(entry.self, this));
        }
        show();
    }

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

    /** The entries by date, each day under its own heading. */
    private void show() {
        if (entries.isEmpty()) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        Collections.sort(entries);
        List<Object> rows = new ArrayList<>();
        String day = null;
        for (SortableModel entry : entries) {
            String entryDay = DAY.print(entry.getDate() * 1000);
            if (!entryDay.equals(day)) {
                rows.add(entryDay);
                day = entryDay;
            }
            rows.add(entry);
        }
        listItems.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                TextView detail = (TextView) row.findViewById(android.R.id.text2);
                Object item = getItem(position);
                if (item instanceof Lecture) {
                    Lecture lecture = (Lecture) item;
                    title.setText(lecture.getName());
                    detail.setText(MeetingActivity.TIME.print(lecture.getDateBeginTS()) + " - " + MeetingActivity.TIME.print(lecture.getDateEndTS()));
                } else if (item instanceof Meeting) {
                    Meeting meeting = (Meeting) item;
                    title.setText(getString(R.string.text_meeting_with) + " " + other(meeting));
                    detail.setText(MeetingActivity.TIME.print(meeting.getDateBegin()) + " - "
                            + MeetingActivity.TIME.print(meeting.getDateEnd()) + "  " + meeting.getSpot());
                } else {
                    title.setText((String) item);
                    detail.setText("");
                }
                return row;
            }
        });
        progress.setVisibility(View.GONE);
        textMessage.setVisibility(View.GONE);
        listItems.setVisibility(View.VISIBLE);
    }

    /** Who the person meets: the slot's holder, or its guests when the person holds it. */
    private String other(Meeting meeting) {
        if (meeting.getPerson() != null && meeting.getPerson().getPersonID() != personID) {
            return meeting.getPerson().getName();
        }
        StringBuilder names = new StringBuilder();
        JSONArray guests = meeting.getGuests();
        for (int i = 0; i < guests.length(); i++) {
            names.append(i == 0 ? "" : ", ").append(guests.optJSONObject(i) == null ? "" : guests.optJSONObject(i).optString("personName"));
        }
        return names.toString();
    }

    /** A lecture opens as the schedule opens it; a meeting is stored first, as the meeting screen reads it from the database. */
    private void open(Object item) {
        if (item instanceof Lecture) {
            Lecture lecture = (Lecture) item;
            GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
            Intent intent = new Intent(this, LectureActivity.class);
            intent.putExtra("lectureID", lecture.getActivityID());
            startActivity(intent);
            GlobalContents.slideTransitionBegin(this);
        } else if (item instanceof Meeting) {
            Meeting meeting = (Meeting) item;
            try {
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

    private void showMessage(int message) {
        progress.setVisibility(View.GONE);
        listItems.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(message);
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
