/*
 * Shows one lecture (session) of the current event inside LectureActivity: its name, HTML
 * description, times, place, progress bar, tag tracks and the actions the signed-in user may take.
 * onCreate gathers the shared context, onCreateView loads the lecture's stored speakers and
 * sponsors, and onViewCreated fills the screen, wires every action and then asks for the speaker
 * and sponsor lists. configureActionViewsVisibility decides which actions show, from the user's
 * role, the event's tool switches and the lecture's flags. Lists missing from the local database
 * are requested over EventBus while the fragment is resumed, stored from a background handler, and
 * drawn again on the main thread.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.StreamActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.SponsorLecture;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LectureBinder;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.SaveTheDateHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.view.RoundedProgressBar;
import com.dalmeria.view.TagView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Fragment hosted only by LectureActivity; it reads and writes that activity's currentEvent,
 * currentLecture, currentFragment, tracking and usersSchedule fields. The lint suppression covers
 * the SimpleDateFormat use and newer-API calls in this class.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class LectureFragment extends Fragment {

    // Marker event that onSponsorListLoadedEvent posts from its background thread so that
    // inflateSponsors runs again on the main thread through onLoadSponsorsOnUiEvent.
    public class LoadSponsorsOnUiEvent {
    }

    // Marker event posted by onSpeakerListLoadedEvent so that onLoadSpeakersOnUiEvent redraws the
    // speaker list on the main thread.
    public class LoadSpeakersOnUiEvent {
    }

    // Callback for a host that needs the fragment's ScrollView once it exists.
    public static abstract class LoadedScrollViewListener {

        /**
         * Called from onViewCreated, only if a listener was set before the view was created.
         */
        public abstract void loaded(ScrollView scrollView);

    }

    // Set in onCreate by casting getActivity(), so the fragment fails with ClassCastException if
    // attached to any other activity type.
    private LectureActivity mainActivity = null;
    public ScrollView scrollView;
    // Taken from mainActivity.currentLecture in onCreateView; every handler and the visibility
    // rules read it, and doBind flips its approved flag in place.
    private Lecture lecture = null;
    private View rootView = null;

    // Database helper and DAOs; the DAOs are filled in onCreateView and used by the background
    // list handlers to store downloaded speakers, sponsors, categories and sponsor links.
    private DatabaseHelper dh = null;
    private Dao<Speaker, Integer> speakerDao;
    private Dao<Sponsor, Integer> sponsorDao;
    private Dao<SponsorLecture, Integer> sponsorLecturDao;
    private Dao<Category, Integer> categoryDao;

    // Rebuilt as a new HashSet on each inflate, so duplicates collapse according to Speaker's
    // equals and hashCode, and the order of the source list is not kept.
    private Set<Speaker> speakerList = new HashSet<>();
    private Set<Sponsor> sponsorList = new HashSet<>();
    private SponsorsAdapter sponsorsAdapter;

    // Event-wide switches (feedback, stream, quiz, material and so on) that gate which actions
    // appear; eventTool is loaded in onCreate and stays null if that query fails.
    private Tool tool;
    private EventTool eventTool;
    private ProgressDialog progressDialog;

    private View layoutTracks;
    private View actionInscribe;
    private View actionDelay;
    private TextView iconInscribe;
    private TextView textInscribe;

    private View layoutSpeakers;
    private View actionSeeQuestions;
    private View groupActionStaff;
    private View groupActionAttendee;
    private View actionDownloadMaterial;
    private View actionMaterial;
    private View actionWatchStream;
    private View actionSendFeedback;
    private View actionSeeComments;
    private View actionSeePeople;
    private View actionSeeQuizzes;
    private View actionSendMessage;
    private View actionEdit;
    private View actionShare;
    private View actionAddCalendar;
    private View actionReminder;

    // Signed-in person from GlobalContents, read in onCreateView; null means nobody is signed in,
    // which hides the staff and attendee action groups and skips the reminder wiring.
    private Person user;

    private SpeakerAdapter speakersAdapter;

    private ListView listSpeakers;
    private View layoutSponsors;
    private ListView  listSponsors;
    // Stays null unless setLoadedScrollViewListener is called before onViewCreated runs.
    private LoadedScrollViewListener loadedScrollViewListener;
    private GlobalContents globalContents;

    // Resolves the event context before any view work: current event, tool switches, database
    // helper and the event's EventTool row.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //load current event context

        mainActivity = (LectureActivity) getActivity();
        this.globalContents = GlobalContents.getGlobalContents(mainActivity);
        this.tool = GlobalContents.getTool(getActivity());
        this.dh = ContentHelper.getDbHelper(mainActivity);
        // Falls back to the global current event so that getEventID below and later screens have
        // an event to read.
        if(mainActivity.currentEvent == null) mainActivity.currentEvent = this.globalContents.getCurrentEvent();
        try {
            Dao<EventTool, Integer> tools = dh.getEventToolDao();
            // Looks up the EventTool whose id equals the event id; any exception is only printed,
            // leaving eventTool null.
            eventTool = tools.queryForId(mainActivity.currentEvent.getEventID());
        } catch (Exception e){
            e.printStackTrace();
        }
        // super.onCreate runs after the fields are set; setHasOptionsMenu lets the fragment take
        // part in the options menu.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the lecture id under "lectureID"; lecture is set in onCreateView, so this
        // expects the view to have been created.
        outState.putInt("lectureID", lecture.getActivityID());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout without attaching it; the lecture is read from the activity, and its
        // speakers and sponsors are loaded from the database before any view is filled.
        rootView = inflater.inflate(R.layout.fragment_lecture, container, false);
        this.user = this.globalContents.getAuthenticatedUser();

        //Set current content
        lecture = mainActivity.currentLecture;
        //load database
        try {
            // DAOs are fetched here and not in onCreate, so a database failure can close the
            // screen before the view is returned.
            this.speakerDao = dh.getSpeakerDao();
            this.sponsorDao = dh.getSponsorDao();
            this.sponsorLecturDao = dh.getSponsorLectureDao();
            this.categoryDao = dh.getCategoryDao();
            // Fills the lecture's speakers and sponsors from the database; inflateSpeakers and
            // inflateSponsors later treat an empty result as a reason to download.
            lecture.populateSpeakers(dh);
            lecture.populateSponsors(dh);

        } catch (java.sql.SQLException e) {
            // On a SQL error or a NullPointerException (for example when currentLecture is null)
            // the activity is finished and null is returned; with no view, Android does not call
            // onViewCreated.
            e.printStackTrace();
            mainActivity.finish();
            return null;

        } catch (NullPointerException e){
            e.printStackTrace();
            mainActivity.finish();
            return null;
        }

        if(mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(R.string.Lecture);
        }


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finds the scroll view first so a waiting listener is told about it before the rest of
        // the screen is bound.
        this.scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        if(this.loadedScrollViewListener != null) {
            loadedScrollViewListener.loaded(this.scrollView);
        }

        TextView lectureName = (TextView) rootView.findViewById(R.id.lectureName);
        TextView lectureDescription = (TextView) rootView.findViewById(R.id.lectureDescription);
        View headerDescription = rootView.findViewById(R.id.headerDescription);
        TextView lectureStartTime = (TextView) rootView.findViewById(R.id.lectureStartTime);
        TextView lectureEndTime = (TextView) rootView.findViewById(R.id.lectureEndTime);
        TextView lectureTimeRemaining = (TextView) rootView.findViewById(R.id.lectureTimeRemaining);
        RoundedProgressBar lectureProgress = (RoundedProgressBar) rootView.findViewById(R.id.lectureProgress);
        TextView lecturePlace = (TextView) rootView.findViewById(R.id.lecturePlace);


        groupActionStaff = rootView.findViewById(R.id.actionStaff);
        groupActionAttendee = rootView.findViewById(R.id.actionAttendee);
        actionEdit = rootView.findViewById(R.id.actionEdit);
        actionSeePeople = rootView.findViewById(R.id.actionSeePeople);
        actionSendMessage = rootView.findViewById(R.id.actionSendMessage);
        actionDelay = rootView.findViewById(R.id.actionDelay);
        actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
        actionMaterial = rootView.findViewById(R.id.actionMaterial);
        actionSeeComments = rootView.findViewById(R.id.actionSeeComments);
        actionSeeQuizzes = rootView.findViewById(R.id.actionSeeQuizzes);
        actionAddCalendar = rootView.findViewById(R.id.actionAddCalendar);
        actionSeeQuestions = rootView.findViewById(R.id.actionSeeQuestions);
        actionDownloadMaterial = rootView.findViewById(R.id.actionDownloadMaterial);
        actionReminder = rootView.findViewById(R.id.actionReminder);
        actionWatchStream = rootView.findViewById(R.id.actionWatchStream);
        actionShare = rootView.findViewById(R.id.actionShare);

        layoutTracks = rootView.findViewById(R.id.layoutTracks);
        actionInscribe = rootView.findViewById(R.id.actionInscribe);
        iconInscribe = (TextView) rootView.findViewById(R.id.iconInscribe);
        textInscribe = (TextView) rootView.findViewById(R.id.textInscribe);

        layoutSpeakers = rootView.findViewById(R.id.layoutSpeakers);
        listSpeakers = (ListView) rootView.findViewById(R.id.listSpeakers);

        layoutSponsors = rootView.findViewById(R.id.layoutSponsors);
        listSponsors = (ListView) rootView.findViewById(R.id.listSponsors);

        // Runs before the click handlers are set, so it only sets visibilities; the handlers below
        // are attached whether or not their views end up visible.
        configureActionViewsVisibility();

        // The reminder action gets a click handler only when someone is signed in.
        if(user != null) {

            actionReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(mainActivity).setTitle("Reminder")
                            .setItems(R.array.lectureReminder, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    //Create Alarm
                                    Calendar calendar = new GregorianCalendar();
                                    // getDateBegin is a string of Unix seconds, multiplied by 1000
                                    // for milliseconds; a non-numeric value throws
                                    // NumberFormatException here.
                                    calendar.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin())*1000));

                                    // Picks the offset from the dialog row: index 0 moves the
                                    // alarm 15 minutes before the start, index 1 five minutes
                                    // before, and any other index keeps the exact start time.
                                    // Example: start 14:00 with index 0 sets the alarm for 13:45.
                                    switch (which){
                                        case 0:
                                            calendar.add(Calendar.MINUTE, -15);
                                            break;
                                        case 1:
                                            calendar.add(Calendar.MINUTE, -5);
                                            break;
                                    }

                                    Intent intent = new Intent(getActivity(), InEventAlarmReceiver.class);
                                    intent.putExtra("activityID", lecture.getActivityID());
                                    intent.putExtra("type", 1);

                                    // The request code is fixed at 1, and extras do not make
                                    // PendingIntents differ, so every reminder created here shares
                                    // one slot in AlarmManager.
                                    PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                                    AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                    // Cancelling first clears any alarm already held in that
                                    // shared slot, so only the latest reminder, for whichever
                                    // lecture, stays scheduled.
                                    am.cancel(sender);
                                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

                                    SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_reminder_created);
                                }
                            })
                            .create().show();
                }
            });

        }

        lectureName.setText(lecture.getName());

        // An empty description hides both its text and its header; getDescription must not return
        // null, or equals throws.
        if(lecture.getDescription().equals("")){
            lectureDescription.setVisibility(View.GONE);
            headerDescription.setVisibility(View.GONE);
        }else{
            // The description is rendered as HTML, and LinkMovementMethod makes its links
            // tappable.
            lectureDescription.setText(Html.fromHtml(lecture.getDescription()));
            lectureDescription.setMovementMethod(LinkMovementMethod.getInstance());
            lectureDescription.setLinksClickable(true);
        }

        // Both bounds are built from Unix-second strings; seconds are zeroed on start, end and now
        // so that minute counts and progress line up with the displayed HH:mm times.
        Calendar dateStart = Calendar.getInstance();
        dateStart.setTimeInMillis(Long.parseLong(lecture.getDateBegin()) * 1000);
        Calendar dateEnd = Calendar.getInstance();
        dateEnd.setTimeInMillis(Long.parseLong(lecture.getDateEnd())*1000);
        Calendar now = Calendar.getInstance();
        now = UTCDate.convert(now);
        dateStart.set(Calendar.SECOND, 0);
        dateEnd.set(Calendar.SECOND, 0);
        now.set(Calendar.SECOND, 0);

        //Periods
        final SimpleDateFormat format = UTCDate.format("dd/MM - HH:mm");
        // Both times use UTCDate's "dd/MM - HH:mm" format.
        lectureStartTime.setText(format.format(dateStart.getTime()));
        lectureEndTime.setText(format.format(dateEnd.getTime()));

        //Progress
        long millisLeft;
        float progress;
        long endDate = dateEnd.getTimeInMillis();
        long startDate = dateStart.getTimeInMillis();
        long today = now.getTimeInMillis();

        // Three cases: before the start shows progress 0, after the end shows 1, otherwise the
        // elapsed share. Example: start 10:00, end 11:00, now 10:15 gives millisLeft 2,700,000,
        // total 3,600,000, elapsed 900,000, progress 0.25, and the text shows 1 + 45 = 46 minutes.
        if(today < startDate){
            millisLeft  = 0;
            lectureTimeRemaining.setText(getString(R.string.lecture_hasnt_started));
            lectureProgress.setPercent(0);
        }else if(today > endDate){
            millisLeft  = 0;
            lectureTimeRemaining.setText(getString(R.string.lecture_finished));
            lectureProgress.setPercent(1);
        }else {
            millisLeft = endDate - today;
            long totalEventTime = endDate - startDate;
            long minutesLeft = millisLeft / (60 * 1000);
            long elapsedTime = (totalEventTime - millisLeft);
            progress = ((float)elapsedTime / (float)totalEventTime);

            // One is added to the minute count, so a lecture that is under a minute from its end
            // still shows 1 minute left rather than 0.
            lectureTimeRemaining.setText(getString(R.string.lecture_time_remaining, (1 + minutesLeft)));
            lectureProgress.setPercent(progress);
        }

        //Feedback
        if(tool.isFeedback() && lecture.isHasFeedback() && lecture.getApproved().equals("1")){
            // Shown only when the event has feedback on, the lecture has feedback and its approved
            // flag is "1"; the same test also runs inside configureActionViewsVisibility.
            actionSendFeedback.setVisibility(View.VISIBLE);
        }else{
            actionSendFeedback.setVisibility(View.GONE);
        }

        //Place
        if(lecture.getPlaceID() != 0) {
            // A non-zero place id shows the place name; otherwise the lecture's free-text location
            // is used, and if that is empty, the event's address.
            lecturePlace.setVisibility(View.VISIBLE);
            lecturePlace.setText(lecture.getPlaceName());
        }else{
            if(lecture.getLocation().equals("")) {
                lecturePlace.setText(mainActivity.currentEvent.getAddress());
            }else{
                lecturePlace.setText(lecture.getLocation());
            }
        }


        actionSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a feedback-screen visit with event id, lecture id and current time before
                // opening FeedbackActivity for this lecture.
                mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/activity/feedback", lecture.getActivityID(), new Date().getTime()));
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                intent.putExtra("activityID", lecture.getActivityID());
                startActivity(intent);
            }
        });

        // Opens the comments screen without extras; like the questions, people and quiz screens
        // below, it relies on the activity's own state to know the lecture.
        actionSeeComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent comments = new Intent(mainActivity, LectureCommentsActivity.class);
                mainActivity.startActivity(comments);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        // Starts the message composer for a result, with this lecture as target; the result
        // returns to LectureActivity, not to this fragment.
        actionSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, SendMessageActivity.class);
                intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
                intent.putExtra("LECTURE", lecture.getActivityID());
                mainActivity.startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
            }
        });

        // The material and download-material actions open the same MaterialsActivity with the
        // lecture id; configureActionViewsVisibility decides which of the two is shown.
        actionMaterial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent material = new Intent(mainActivity, MaterialsActivity.class);
                material.putExtra("lectureID", lecture.getActivityID());
                mainActivity.startActivity(material);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        actionDownloadMaterial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent material = new Intent(mainActivity, MaterialsActivity.class);
                material.putExtra("lectureID", lecture.getActivityID());
                mainActivity.startActivity(material);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        actionDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds a delay dialog: a picker limited to 1–60 and a checkbox; both values go
                // to lecture.delay when OK is pressed.
                View delayView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_delay, null);

                final NumberPicker numberPicker = (NumberPicker) delayView.findViewById(R.id.numberPicker);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(60);

                final CheckBox checkBox = (CheckBox) delayView.findViewById(R.id.checkBox);

                AlertDialog delayDialog = new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.delayDialogTitle)
                        .setView(delayView)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A blocking progress dialog stays up until the delay request
                                // answers; the delegate dismisses it first thing, whatever the
                                // outcome.
                                final ProgressDialog progress = new ProgressDialog(mainActivity);
                                progress.setMessage(getString(R.string.progress_please_wait));
                                progress.setIndeterminate(true);
                                progress.setCanceledOnTouchOutside(false);
                                progress.show();

                                // Sends the delay with the user's token, the picked minutes and
                                // the checkbox state; the server's answer is handled in
                                // requestResults below.
                                lecture.delay(user.getTokenID(), numberPicker.getValue(), checkBox.isChecked(), new DefAPI(new Delegate() {
                                    @Override
                                    public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonResponse, String message) {
                                        progress.dismiss();
                                        if (hasInternet) {
                                            // Only HTTP 200 counts as success; any other code,
                                            // like having no internet, shows the no-network
                                            // placeholder.
                                            if (response.code() == 200) {
                                                // Success!
                                                try {

                                                    // The reply's "data" array holds lectures; each is
                                                    // stored locally and the activity is refreshed so
                                                    // the shifted times are read again from the
                                                    // database.
                                                    JSONArray dataArray = jsonResponse.getJSONArray("data");
                                                    for (int i = 0; i < dataArray.length(); i++) {
                                                        Lecture dbLecture = new Lecture(dataArray.getJSONObject(i));
                                                        dbLecture.saveToBD(mainActivity);
                                                    }

                                                    mainActivity.onRefresh();

                                                } catch (JSONException e) {
                                                }
                                            } else {
                                                mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                                            }
                                        } else {
                                            mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                                        }
                                    }

                                    // The delegate gives no Context of its own; it returns null.
                                    @Override
                                    public Context getContext() {
                                        return null;
                                    }
                                }));
                            }
                        })
                        .setNegativeButton(R.string.buttonCancel, null)
                        .create();
                delayDialog.show();

            }
        });

        // Opens the questions screen; for admins the button label is changed to the manage text in
        // configureActionViewsVisibility.
        actionSeeQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent questions = new Intent(mainActivity, QuestionerActivity.class);
                mainActivity.startActivity(questions);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        // Tells PresenceActivity to list attendance for a lecture rather than another target.
        actionSeePeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent people = new Intent(mainActivity, PresenceActivity.class);
                people.putExtra("presenceFor", PresenceFor.LECTURE);
                mainActivity.startActivity(people);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        actionSeeQuizzes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent quiz = new Intent(mainActivity, QuizActivity.class);
                mainActivity.startActivity(quiz);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        actionAddCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCalendar();
            }
        });

        // Each speaker row's view tag is a SpeakerAdapter.ViewHolder; the speaker's id from it is
        // passed to SpeakerActivity.
        listSpeakers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                SpeakerAdapter.ViewHolder viewHolder = (SpeakerAdapter.ViewHolder)view.getTag();
                int speakerID = viewHolder.speaker.getSpeakerID();

                final Intent intent = new Intent (mainActivity, SpeakerActivity.class);
                intent.putExtra("speakerID", speakerID);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        // The stream action shows only when the event has streaming on and the lecture has a
        // non-empty stream value.
        if(tool.isStream() && !lecture.getStream().equals("")) {
            actionWatchStream.setVisibility(View.VISIBLE);
            actionWatchStream.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent stream = new Intent(mainActivity, StreamActivity.class);
                    stream.putExtra("lectureID", lecture.getActivityID());
                    mainActivity.startActivity(stream);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        }else{
            actionWatchStream.setVisibility(View.GONE);
        }

        // With sharing blocked and a signed-in user, the share action is hidden until the event's
        // start; both calendars use UTC, so the check does not depend on the device time zone.
        if (tool.isBlockSharing() && user != null) {
            // Sharing is hidden while the event (in UTC) has not begun yet

            Calendar eventBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            eventBegin.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);
            Calendar currentDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

            if (currentDate.before(eventBegin))
                actionShare.setVisibility(View.GONE);
        }

        // Logs the share, builds two texts from string resources with the event nickname prefixed
        // by "#", then offers a chooser limited to a few sharing apps.
        actionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log this share!
                mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/share/activity", lecture.getActivityID(), new Date().getTime()));
                String twitterText = String.format(mainActivity.getString(R.string.twitter_lecture_share), "@exampleapp", "#" + mainActivity.currentEvent.getNickname(), lecture.getName());
                String facebookText = String.format(mainActivity.getString(R.string.facebook_lecture_share), "#" + mainActivity.currentEvent.getNickname(), lecture.getName(),"http://exampleapp.example/" + mainActivity.currentEvent.getNickname() + "/#event/" + lecture.getActivityID());

                List<Intent> targetedShareIntents = new ArrayList<Intent>();

                // Get share intents for filtering
                Intent intent1 = new Intent(android.content.Intent.ACTION_SEND);
                intent1.setType("image/jpeg");
                // Apps are found by asking which activities accept ACTION_SEND of image/jpeg; if
                // none answer, the click does nothing, not even the toast below.
                List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(intent1, 0);

                if (!resInfo.isEmpty()){
                    int targeted = 0;
                    for (ResolveInfo resolveInfo : resInfo) {

                        String packageName = resolveInfo.activityInfo.packageName;

                        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetedShareIntent.setType("text/plain");
                        // Only packages whose names contain one of three fixed substrings get an
                        // intent; two of them receive the longer text with the link, one receives
                        // the short text, and every other app is skipped.
                        if (packageName.contains("facebook")) {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
                        } else if (packageName.contains("twitter")) {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
                        } else if (packageName.contains("whatsapp")) {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
                        } else {
                            continue;
                        }

                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                        targeted++;
                    }

                    // No matching app shows a toast; otherwise the first intent becomes the
                    // chooser's main target and the rest are added as initial intents, so each
                    // matching app appears once.
                    if (targeted == 0) {
                        ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
                    } else {
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                        startActivity(chooserIntent);
                    }

                }
            }
        });

        actionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps in the edit screen with two separate transactions: the current fragment is
                // removed, then a new LectureEditFragment is added to the container and recorded
                // as currentFragment.
                mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.currentFragment).commit();
                mainActivity.currentFragment = (Fragment) new LectureEditFragment();
                mainActivity.getSupportFragmentManager().beginTransaction().add(R.id.container, mainActivity.currentFragment).commit();
            }
        });

        if(actionInscribe != null) {
            actionInscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog message depends on the approved flag; both confirmations call
                    // doBind, and the dialogs cannot be dismissed by tapping outside or pressing
                    // back.
                    if(lecture.getApproved().equals("1")) {
                        new android.support.v7.app.AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.lecture_dismiss_dialog_title)
                                .setMessage(R.string.lecture_dismiss_dialog_message)
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        doBind();
                                    }
                                })
                                .setNegativeButton(R.string.buttonNo, null)
                                .setCancelable(false)
                                .create().show();
                    }else{
                        new android.support.v7.app.AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.lecture_dismiss_dialog_title)
                                .setMessage(R.string.lecture_pin_dialog_message)
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        doBind();
                                    }
                                })
                                .setNegativeButton(R.string.buttonNo, null)
                                .setCancelable(false)
                                .create().show();
                    }
                }
            });
        }

        // Each list is drawn from the data loaded in onCreateView; only when it is empty is a
        // download requested.
        loadSpeakers();
        loadSponsors();
    }

    // Can be called again after binding changes: it first makes every listed action visible, then
    // hides actions by rule, so a re-run undoes earlier hides before applying the new state. The
    // stream, share, reminder, edit, message and delay views are not reset here.
    public void configureActionViewsVisibility() {

        // Each reset is null-checked because these views come from the layout and may be absent in
        // it.
        if(layoutTracks != null){
            layoutTracks.setVisibility(View.VISIBLE);
        }

        if(groupActionStaff != null){
            groupActionStaff.setVisibility(View.VISIBLE);
        }

        if(groupActionAttendee != null){
            groupActionAttendee.setVisibility(View.VISIBLE);
        }

        if(actionDownloadMaterial != null){
            actionDownloadMaterial.setVisibility(View.VISIBLE);
        }

        if(actionSendFeedback != null){
            actionSendFeedback.setVisibility(View.VISIBLE);
        }

        if(actionMaterial != null){
            actionMaterial.setVisibility(View.VISIBLE);
        }

        if(actionSeeComments != null){
            actionSeeComments.setVisibility(View.VISIBLE);
        }

        if(actionSeeQuizzes != null){
            actionSeeQuizzes.setVisibility(View.VISIBLE);
        }

        if(actionAddCalendar != null){
            actionAddCalendar.setVisibility(View.VISIBLE);
        }

        if(actionSeeQuestions != null){
            actionSeeQuestions.setVisibility(View.VISIBLE);
        }

        if(actionInscribe != null){
            actionInscribe.setVisibility(View.VISIBLE);
        }

        if(actionSeePeople != null){
            actionSeePeople.setVisibility(View.VISIBLE);
        }

        //Tracks
        ViewGroup tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
        // Tags are drawn as chips into the tracks container; with no tags, or no container, the
        // whole tracks section is hidden.
        List<Tag> tags = lecture.getTags();
        if(tags != null && !tags.isEmpty() && tracks != null){
            tracks.removeAllViews();
            for (Tag tag : tags){
                View tagView = TagView.createTag(getActivity(), tag);
                tracks.addView(tagView);
            }
        }else{
            // This line assumes layoutTracks exists, although the reset above null-checks it.
            layoutTracks.setVisibility(View.GONE);
        }

        //Remove staff items
        //not logged in
        if(user == null) {
            // With nobody signed in, both action groups are hidden and the role checks below are
            // skipped.
            groupActionStaff.setVisibility(View.GONE);
            groupActionAttendee.setVisibility(View.GONE);
        }

        // Non-admins lose the staff group; admins keep it, lose the download-material action, and
        // see the questions button relabelled as manage questions.
        if(user != null && !user.isAdmin()) {
            groupActionStaff.setVisibility(View.GONE);

        }else if(user != null && user.isAdmin()) {
            actionDownloadMaterial.setVisibility(View.GONE);
            TextView questions = (TextView) rootView.findViewById(R.id.textSeeQuestions);
            questions.setText(R.string.buttonManageQuestions);
        }

        // When usersSchedule is set on the activity, most actions are hidden regardless of role or
        // tool switches.
        if(mainActivity.usersSchedule) {
            groupActionStaff.setVisibility(View.GONE);
            actionSendFeedback.setVisibility(View.GONE);
            actionMaterial.setVisibility(View.GONE);
            actionSeeComments.setVisibility(View.GONE);
            actionSeeQuizzes.setVisibility(View.GONE);
            actionAddCalendar.setVisibility(View.GONE);
            actionSeeQuestions.setVisibility(View.GONE);
            actionDownloadMaterial.setVisibility(View.GONE);
        }

        // Each rule below hides an action when its event tool is off, a lecture flag it needs is
        // false, or the approved flag is not "1"; rules only hide, so their order does not matter.
        if(!tool.isFeedback() || !lecture.isHasFeedback() || !lecture.getApproved().equals("1")) {
            actionSendFeedback.setVisibility(View.GONE);
        }

        if(!tool.isPresence() || !lecture.getApproved().equals("1")) {
            actionSeePeople.setVisibility(View.GONE);
        }

        if(!tool.isComment() || !lecture.getApproved().equals("1")) {
            actionSeeComments.setVisibility(View.GONE);
        }

        if(!tool.isQuestion() || !lecture.getApproved().equals("1")) {
            actionSeeQuestions.setVisibility(View.GONE);
        }

        if(!tool.isQuiz()  || !lecture.isHasQuiz() || !lecture.getApproved().equals("1")) {
            actionSeeQuizzes.setVisibility(View.GONE);
        }

        if(!tool.isMaterial() || !lecture.isHasMaterial() || !lecture.getApproved().equals("1")) {
            actionMaterial.setVisibility(View.GONE);
            actionDownloadMaterial.setVisibility(View.GONE);
        }

        // Binding is offered only when the event does not block the schedule and the lecture does
        // not lock operations; its icon and text then follow the approved flag.
        if(actionInscribe != null)  {
            if(tool.isBlockSchedule() || lecture.isLockOperations()){
                actionInscribe.setVisibility(View.GONE);

            }else if(textInscribe != null && iconInscribe != null) {
                actionInscribe.setVisibility(View.VISIBLE);
                Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
                handleInscribeView(iconInscribe, textInscribe, placeholder);
            }
        }

    }


    // Sets the bind button to match the approved flag: "1" gets the remove icon and the dismiss
    // label, any other value gets the add icon and the bind label. The default texts come from
    // string resources and are passed to the placeholder.
    public void handleInscribeView(TextView icon, TextView text, Placeholder placeholder){

        // Skipped when the fragment has no activity or the activity is finishing, since
        // getActivity is used for strings below.
        if (getActivity() == null || getActivity().isFinishing()) return;

        if(lecture.getApproved().equals("1")){
            icon.setText(R.string.md_remove_circle);
            String string = placeholder.getActivityDismissButton(getActivity().getString(R.string.action_pinned));
            text.setText(string);

        }else{
            icon.setText(R.string.md_add_circle);
            String string = placeholder.getActivityBindButton(getActivity().getString(R.string.action_pin));
            text.setText(string);
        }
    }

    // Runs the bind or unbind request through LectureBinder; the progress dialog and the screen
    // refresh are driven by its callbacks, and the empty callbacks leave those stages without
    // action.
    public void doBind(){
        LectureBinder.doBind(lecture, user, mainActivity, new LectureBinder.BindCallback() {
            @Override
            public void onInitBind() {

            }

            @Override
            public void startLoading() {

                // Each loading callback checks the activity first, since the request can finish
                // after the screen has gone.
                if (getActivity() == null || getActivity().isFinishing()) return;

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
            }

            @Override
            public void finishLoading() {

                if (getActivity() == null || getActivity().isFinishing()) return;

                // The progressDialog field may still be null when loading ends without having
                // started, hence the null check.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onRequestSucceed() {

            }

            // On success the approved flag is flipped ("1" becomes "0", anything else becomes
            // "1"), stored, and the button and action visibilities are redrawn to match.
            @Override
            public void onSuccess(Response<JsonResponse> response) {
                if(lecture.getApproved().equals("1")){
                    lecture.setApproved("0");
                }else{
                    lecture.setApproved("1");
                }
                lecture.saveToBD(mainActivity);
                Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
                handleInscribeView(iconInscribe, textInscribe, placeholder);
                configureActionViewsVisibility();
            }

            @Override
            public void onFail() {

            }
        });
    }

    // The EventBus subscription lasts only while the fragment is resumed; list results posted
    // while it is paused are not delivered to it.
    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /* =========================================================
     * SPEAKERS
     * ========================================================= */

    private boolean inflateSpeakers() {
        // Returns true only when there is at least one speaker; loadSpeakers uses false to trigger
        // a download.
        boolean ret = false;

        // A null speaker list is treated as empty.
        List<Speaker> list = (lecture.getSpeakers() != null) ? lecture.getSpeakers() : new ArrayList<Speaker>();
        this.speakerList = new HashSet<>(list);
        // The section is hidden first and shown again only if the list is non-empty, so a re-run
        // with no speakers hides a section shown earlier.
        layoutSpeakers.setVisibility(View.GONE);
        if (this.speakerList.size() > 0) {
            // The de-duplicated speakers are grouped by category before being handed to the
            // adapter.
            this.speakersAdapter = new SpeakerAdapter(SpeakerAdapter.mountSpeakersByCategory(new ArrayList<Speaker>(this.speakerList)), mainActivity);
            listSpeakers.setAdapter(this.speakersAdapter);
            layoutSpeakers.setVisibility(View.VISIBLE);
            ret = true;
        }
        return ret;
    }

    // Shows local speakers if there are any; otherwise, when a user is signed in, posts a request
    // with the user's token for the lecture's speakers.
    private void loadSpeakers() {

        // First, load the speakers visually
        if (!inflateSpeakers()) {
            // This means we couldn't find speakers for the lecture in the DB, so we have to download from server a new list
            if (this.globalContents.getAuthenticatedUser() != null) {
                EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(globalContents.getAuthenticatedUser().getTokenID(), lecture));
            }
        }
    }

    // Runs on a background EventBus thread, so the database writes here stay off the main thread;
    // drawing is handed back to the main thread through LoadSpeakersOnUiEvent.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSpeakerListLoadedEvent(SpeakerService.SpeakerListEvent e) {
        // A null body skips storage, but the UI event below is still posted, so the list is
        // redrawn from what the lecture already holds.
        if (e.response.body() != null) {
            List<Speaker> result = e.response.body();
            if (result != null) {
                // An empty result hides the section right away; the UI event below would hide it
                // too.
                if (result.isEmpty() && layoutSpeakers != null)
                    layoutSpeakers.setVisibility(View.GONE);
                List<Speaker> speakerList = new ArrayList<>();
                for (Speaker speaker : result) {
                    try {
                        // Each speaker is created or updated by the DAO; a SQL error for one
                        // speaker is ignored and the loop goes on.
                        this.speakerDao.createOrUpdate(speaker);
                    } catch (java.sql.SQLException e1) { }
                    // Links the speaker to this lecture before it is added to the list that
                    // replaces the lecture's speakers.
                    speaker.bindLecture(lecture, mainActivity);

                    speakerList.add(speaker);
                }
                // All returned speakers are set on the lecture once the loop ends.
                lecture.setSpeakers(speakerList);
            }
        }

        // Lastly, load the speaker list UI
        EventBus.getDefault().post(new LoadSpeakersOnUiEvent());
    }

    // Delivered on the main thread, so the adapter and visibility changes in inflateSpeakers are
    // made there.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSpeakersOnUiEvent(LoadSpeakersOnUiEvent e){
        inflateSpeakers();
    }


    /* =========================================================
     * SPONSORS
     * ========================================================= */
    private boolean inflateSponsors() {
        // Same pattern as inflateSpeakers: returns true only when at least one sponsor exists, and
        // hides the section otherwise.
        boolean ret = false;

        List<Sponsor> list = (lecture.getSponsors() != null) ? lecture.getSponsors() : new ArrayList<Sponsor>();
        // The HashSet collapses duplicate sponsors and drops the source order.
        this.sponsorList = new HashSet<>(list);

        layoutSponsors.setVisibility(View.GONE);
        if (this.sponsorList.size() > 0) {
            // A new adapter is set on every call; row clicks pass the section and row held in the
            // ViewHolder tag to the adapter.
            this.sponsorsAdapter = new SponsorsAdapter(new ArrayList<Sponsor>(this.sponsorList), mainActivity);
            listSponsors.setAdapter(this.sponsorsAdapter);
            sponsorsAdapter.notifyDataSetChanged();
            listSponsors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SponsorsAdapter.ViewHolder viewHolder = (SponsorsAdapter.ViewHolder) view.getTag();
                    sponsorsAdapter.onRowItemClick(parent, view, viewHolder.section, viewHolder.row, id);
                }
            });

            layoutSponsors.setVisibility(View.VISIBLE);
            ret = true;
        }
        return ret;
    }

    // Requests the lecture's sponsors only when none are stored locally and a user is signed in;
    // the request carries the user, the lecture and the current event.
    private void loadSponsors() {
        if (!inflateSponsors()) {
            if (this.globalContents.getAuthenticatedUser() != null) {
                EventBus.getDefault().post(new LectureService.LoadSponsorListEvent(globalContents.getAuthenticatedUser(), lecture, globalContents.getCurrentEvent()));
            }
        }
    }


    /**
     * Stores the categorised sponsors of this lecture and binds them to it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSponsorListLoadedEvent(LectureService.SponsorListLoadedEvent e) {
        // The body holds one entry per category, each with a name, an index and its sponsors;
        // everything is stored and collected into one list across categories before a main-thread
        // redraw is posted.
        if (e.reponse.body() != null) {
            List<JsonResponse> result = e.reponse.body();
            if (result != null) {
                if (result.isEmpty() && layoutSponsors != null)
                    layoutSponsors.setVisibility(View.GONE);
                List<Sponsor> sponsorList = new ArrayList<Sponsor>();
                for (JsonResponse jsonResponse : result) {
                    // The category name is lower-cased and its first letter upper-cased, so "GOLD"
                    // becomes "Gold".
                    String categoryName = jsonResponse.self.get("category").getAsString();// First letter cap
                    StringBuilder categoryNameSb = new StringBuilder(categoryName.toLowerCase());
                    categoryNameSb.setCharAt(0, Character.toUpperCase(categoryNameSb.charAt(0)));
                    categoryName = categoryNameSb.toString();

                    // The category is built from the reply's index and the normalised name, then
                    // created or updated; a SQL error is only printed and the sponsors are still
                    // stored.
                    int index = jsonResponse.self.get("index").getAsInt();
                    Category newCategory = new Category(index, categoryName);
                    try {
                        this.categoryDao.createOrUpdate(newCategory);
                    } catch (java.sql.SQLException ex) {
                        ex.printStackTrace();
                    }
                    // Each sponsor in the category's array is built from its JSON object, tagged
                    // with the category and stored.
                    JsonArray sponsors = jsonResponse.self.get("sponsors").getAsJsonArray();

                    for (JsonElement sponsor : sponsors) {
                        Sponsor sponsorObj = new Sponsor(sponsor.getAsJsonObject());
                        sponsorObj.setCategory(newCategory);
                        sponsorObj.saveToBD(getActivity());
                        // A link row ties each sponsor to this lecture; its failure is only
                        // printed, and the sponsor is still added to the list.
                        SponsorLecture sponsorLecture = new SponsorLecture(lecture, sponsorObj);
                        try {
                            this.sponsorLecturDao.createOrUpdate(sponsorLecture);
                        } catch (java.sql.SQLException ex) {
                            ex.printStackTrace();
                        }
                        sponsorList.add(sponsorObj);
                    }
                }
                // The sponsors of every category are set on the lecture once the loop ends.
                lecture.setSponsors(sponsorList);
            }
        }

        // Lastly, load the sponsor list UI
        EventBus.getDefault().post(new LoadSponsorsOnUiEvent());
    }


    // Main-thread redraw of the sponsors after onSponsorListLoadedEvent has stored them on the
    // lecture.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSponsorsOnUiEvent(LoadSponsorsOnUiEvent e){
        inflateSponsors();
    }



    // Returns early when the fragment is detached or its activity is finishing, since getActivity
    // is needed as the context.
    private void displayCalendar(){

        if (getActivity() == null || getActivity().isFinishing()) return;

        // Passes the lecture's free-text location, its begin and end strings, its name and its
        // description to the calendar helper; the place name chosen for display is not used.
        SaveTheDateHelper.saveToCalendar(getActivity(), lecture.getLocation(), lecture.getDateBegin(), lecture.getDateEnd(), lecture.getName(), lecture.getDescription());
    }

    // Must be called before the view is created for the listener to be told about the ScrollView.
    public void setLoadedScrollViewListener(LoadedScrollViewListener loadedScrollViewListener) {
        this.loadedScrollViewListener = loadedScrollViewListener;
    }
}
