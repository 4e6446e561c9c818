/*
 * The meeting slots one attendee (the host) offers at the current event, to book one.
 * Opened with the int extra "hostID".
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LectureService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the meeting list of the host given by hostID and keeps only the host's own
 * slots. It lays them out by day through PersonScheduleActivity.showByDay. A tap on a free slot
 * posts a booking request. A conflict or a success then reloads the list so each slot's status is
 * redrawn. A failed booking leaves the list as it was.
 */
public class MeetingActivity extends ToolbarActivity {

    /** Meeting times in UTC, as the schedule shows them. */
    static final DateTimeFormatter DAY_TIME = DateTimeFormat.forPattern("EEE dd/MM HH:mm").withZoneUTC();
    /**
     * Prints only the hour and minute, in UTC like DAY_TIME, so a slot's end can follow its full
     * start time, as MeetingSingleActivity prints "start - end".
     */
    static final DateTimeFormatter TIME = DateTimeFormat.forPattern("HH:mm").withZoneUTC();

    /**
     * Stays 0 when the intent has no "hostID" extra; the filter in onMeetingList then keeps only
     * meetings whose person ID is 0.
     */
    private int hostID = 0;

    private Person user;
    private View listItems;
    private View progress;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.meetingsTitle);
        }

        // Read once here; every reload through load() reuses this value.
        hostID = getIntent().getIntExtra("hostID", 0);

        getLayoutInflater().inflate(R.layout.view_list, (ViewGroup) findViewById(R.id.container));
        listItems = findViewById(R.id.listItems);
        progress = findViewById(R.id.progress);
        textMessage = (TextView) findViewById(R.id.textMessage);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        // Without a signed-in user or a current event, nothing can be requested. The screen shows
        // the empty-list message and never registers on the bus.
        if (user == null || GlobalContents.getGlobalContents(this).getCurrentEvent() == null) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        // Registered before load() posts, so the subscriber is in place when the answer comes
        // back.
        EventBusHelper.register(EventBus.getDefault(), this);
        load();
    }

    private void load() {
        // The answer comes back in onMeetingList; a MeetingErrorEvent comes back in onMeetingError
        // instead.
        EventBus.getDefault().post(new LectureService.LoadMeetingListEvent(user,
                GlobalContents.getGlobalContents(this).getCurrentEvent(), hostID));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingList(LectureService.MeetingListEvent ev) {
        // A failed call and an empty body both end in the network message rather than an empty
        // list.
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            showMessage(R.string.toastNetworkError);
            return;
        }
        // The host's own slots; the meetings they are a guest in belong to others.
        List<SortableModel> slots = new ArrayList<>();
        for (JsonResponse entry : ev.response.body()) {
            Meeting meeting = new Meeting(entry.self, this);
            // A meeting with no person is dropped too. For example, with hostID 7, a slot held by
            // 7 is kept, while a slot held by 12 with 7 as its guest is not.
            if (meeting.getPerson() != null && meeting.getPerson().getPersonID() == hostID) {
                slots.add(meeting);
            }
        }
        // Also reached when every entry was filtered out above.
        if (slots.isEmpty()) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        // The schedule's meeting rows, by day; the left button tells the slot's status, and a tap asks for a free one.
        PersonScheduleActivity.showByDay(this, slots, new PersonScheduleActivity.Rows() {
            @Override
            public ScheduleAdapter newAdapter() {
                ScheduleAdapter adapter = new ScheduleAdapter(MeetingActivity.this, false) {
                    @Override
                    public void onBindViewHolder(ViewHolder holder, int position) {
                        super.onBindViewHolder(holder, position);
                        // Every row shows its left button, labelled with the slot's status; the
                        // right button is hidden, which is why onRightButtonClick below does
                        // nothing.
                        holder.toggleLeftButton(true);
                        holder.setLeftTextAndColor(getString(status((Meeting) holder.object)), R.color.reTextBlack);
                        holder.rightButton.setVisibility(View.GONE);
                    }
                };
                adapter.setOnClickListener(new ScheduleAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
                    @Override
                    public void onItemClick(View view, ScheduleAdapter.ViewHolder holder, int pos) {
                        // A row tap and a left-button tap both go to request(), which acts only on
                        // free slots.
                        request((Meeting) holder.object);
                    }

                    @Override
                    public void onLeftButtonClick(View view, ScheduleAdapter.ViewHolder holder, int pos) {
                        request((Meeting) holder.object);
                    }

                    @Override
                    public void onRightButtonClick(View view, ScheduleAdapter.ViewHolder holder, int pos) {
                    }
                });
                return adapter;
            }
        });
    }

    private void request(Meeting meeting) {
        // Only a slot with no guests is requested; taps on requested or taken slots do nothing.
        // The progress view stays visible until onMeetingRequested hides it.
        if (meeting.getGuests().length() == 0) {
            progress.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new LectureService.RequestMeetingEvent(user, meeting.getMeetingID()));
        }
    }

    /** Free while nobody asked for the slot; requested when the user did; else taken. */
    private int status(Meeting meeting) {
        if (meeting.getGuests().length() == 0) {
            return R.string.text_empty_meeting_slot;
        }
        // A slot that has guests is "requested" when getStatus for the signed-in user returns
        // anything other than -1, and "taken" when it returns -1.
        return meeting.getStatus(user) != -1 ? R.string.meetingRequested : R.string.meetingTaken;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingRequested(LectureService.MeetingRequestedEvent ev) {
        progress.setVisibility(View.GONE);
        // A 409 answer means someone else got the slot first. After the snackbar the code still
        // falls through to load(), so the list shows the slot's new status.
        if (ev.response.code() == 409) {
            SnackbarHelper.error(listItems, R.string.meetingSlotTaken).show();
        } else if (!ev.response.isSuccessful() || ev.response.body() == null) {
            SnackbarHelper.error(listItems, R.string.toastNetworkError).show();
            // A failed request returns before load(), so the list keeps its current statuses.
            return;
        } else {
            // The booked meeting joins the user's schedule.
            try {
                // Stored under its meeting ID, where MeetingSingleActivity looks meetings up. A
                // database error is only logged, and the reload below still runs.
                ContentHelper.getDbHelper(this).getMeetingDao().createOrUpdate(new Meeting(ev.response.body().self, this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingError(LectureService.MeetingErrorEvent ev) {
        // Replaces the whole list with the network message and hides the progress view.
        showMessage(R.string.toastNetworkError);
    }

    /**
     * Shared by the empty, error and no-user paths: hides both the list and the progress view,
     * then shows the message text.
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
            // The toolbar's up arrow goes through onBackPressed, so it gets the same slide
            // transition.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
