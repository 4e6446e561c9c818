/*
 * Picks one feedback form from the intent's extras and asks FeedbackHelper to load and build it.
 * The screen then moves between three states: the loading spinner, the question page with its send
 * button, or a single message. FeedbackHelper reports back through the FeedbackListener callbacks:
 * load success or error, whether views were built or there were no questions, and the answers to
 * submit as a JSON array. Answers go out through FeedbackService on the EventBus. Its sent event
 * finishes the screen with RESULT_OK; its error event re-enables sending.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonArray;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * A feedback form on one scrolling page, built by FeedbackHelper from the questions the server gives.
 * Extras: activityID (the feedback on a lecture), meetingID (the feedback on a meeting), or eventID
 * (the feedback on the event, or with enrollment=true the event's registration form); fullscreen=true
 * shows a close icon instead of Up. The answers are sent for that same form.
 * A registration form with no questions finishes at once with RESULT_OK.
 */
public class FeedbackActivity extends ToolbarActivity implements FeedbackHelper.FeedbackListener {

    private FeedbackHelper feedbackHelper;
    /**
     * Null until the questions load, so the send button does nothing before then.
     */
    private List<FeedbackHelper.Data> feedbackList;
    /**
     * Picks the title and decides the empty-form outcome: finishing with RESULT_OK instead of
     * showing a message.
     */
    private boolean enrollment;
    /** The form the answers are sent for: its selection and its target's id. */
    private String selection;
    /**
     * Set together with selection in onCreate. When no form can be loaded, both stay unset: null
     * and 0.
     */
    private int targetID;

    private ScrollView scrollView;
    private LinearLayout layoutAnswers;
    private View progress;
    private View buttonSend;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // -1 stands for an absent extra in all three ids.
        int eventID = getIntent().getIntExtra("eventID", -1);
        int activityID = getIntent().getIntExtra("activityID", -1);
        int meetingID = getIntent().getIntExtra("meetingID", -1);
        enrollment = getIntent().getBooleanExtra("enrollment", false);
        boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);

        getSupportActionBar().setTitle(enrollment ? R.string.feedbackFormTitle : R.string.feedbackTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (fullscreen) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        layoutAnswers = (LinearLayout) findViewById(R.id.layoutAnswers);
        progress = findViewById(R.id.progress);
        buttonSend = findViewById(R.id.buttonSend);
        textMessage = (TextView) findViewById(R.id.textMessage);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feedbackList != null) {
                    feedbackHelper.actionSendFeedback(feedbackList, scrollView, layoutAnswers);
                }
            }
        });

        // The questions are asked for with the user's token, so there is nothing to show without one.
        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        // With no id at all there is no form to ask for.
        if (user == null || (activityID == -1 && meetingID == -1 && eventID == -1)) {
            showMessage(R.string.feedbackLoadError);
            return;
        }

        showLoading();
        feedbackHelper = new FeedbackHelper(this);
        // Registered before the load starts, so later send answers reach onFeedbackSent and
        // onSendFeedbackError.
        EventBusHelper.register(EventBus.getDefault(), this);
        // When several ids are given, activity wins, then meeting, then the registration form if
        // enrollment is set, otherwise the event's own feedback. For example, activityID 12 with
        // eventID 5 gives selection "activity" and target 12.
        if (activityID != -1) {
            selection = "activity";
            targetID = activityID;
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.activity, user, activityID);
        } else if (meetingID != -1) {
            selection = "meeting";
            targetID = meetingID;
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.meeting, user, meetingID);
        } else if (enrollment) {
            selection = "registration";
            targetID = eventID;
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.form, user, eventID);
        } else {
            selection = "event";
            targetID = eventID;
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.event, user, eventID);
        }
    }

    @Override
    protected void onDestroy() {
        // The helper registers itself on the bus; it stops listening with this screen.
        if (feedbackHelper != null) {
            // Both calls sit inside the check because this activity registers itself only after it
            // has created a helper.
            EventBusHelper.unregister(EventBus.getDefault(), feedbackHelper);
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }
        super.onDestroy();
    }

    private void showLoading() {
        progress.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        buttonSend.setVisibility(View.GONE);
        textMessage.setVisibility(View.GONE);
    }

    /**
     * Sets the visibility of all four views, so it can follow any earlier state, including the
     * loaded page.
     */
    private void showMessage(int message) {
        progress.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        buttonSend.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(message);
    }

    @Override
    public void feedbackLoadSuccess(List<FeedbackHelper.Data> dataList) {
        feedbackList = dataList;
        // The page stays hidden behind the spinner until feedbackViewsSuccess shows it.
        feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback, true, false, layoutAnswers);
    }

    @Override
    public void feedbackLoadError() {
        showMessage(R.string.feedbackLoadError);
    }

    @Override
    public void feedbackViewsSuccess() {
        progress.setVisibility(View.GONE);
        textMessage.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.VISIBLE);
    }

    @Override
    public void feedbackViewsNoFeedback() {
        // An enrollment with no questions counts as completed, so the caller gets RESULT_OK as if
        // it had been answered.
        if (enrollment) {
            setResult(RESULT_OK);
            finish();
        } else {
            showMessage(R.string.feedbackEmpty);
        }
    }

    @Override
    public void onFeedbackSubmit(JsonArray feedback) {
        // Disabling the button blocks a second send while the request is open; onSendFeedbackError
        // enables it again.
        buttonSend.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        // The selection and targetID chosen in onCreate send the answers to the form that was
        // loaded.
        EventBus.getDefault().post(new FeedbackService.SendFeedbackEvent(user, selection, targetID, feedback));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedbackSent(FeedbackService.FeedbackSentEvent ev) {
        // The event's content is not read: receiving it is enough to thank the user and close with
        // RESULT_OK.
        ToastHelper.make(R.string.toastThanksFeedback, this);
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendFeedbackError(FeedbackService.SendFeedbackErrorEvent ev) {
        // Restores the page, so the user can send the same answers again.
        buttonSend.setEnabled(true);
        progress.setVisibility(View.GONE);
        ToastHelper.make(R.string.toastNetworkError, this);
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
