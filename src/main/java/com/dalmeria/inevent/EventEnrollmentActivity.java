/*
 * Runs a step-by-step enrollment of the signed-in user into one event, then opens EventActivity.
 * Requests go out as EventBus posts, and replies come back to the @Subscribe methods on the main
 * thread, so each step moves forward only when its reply arrives. The ENROLL step looks the user
 * up at the event and enrolls them if needed. The flow then continues when a
 * CompanyService.ToolLoadedEvent and then an EventLoaded reply arrive. After that, either the
 * HEADLINE, PRIVACY and TAGS steps run through nextScreen, or the app jumps straight to the event.
 * The Next button is passed to whichever fragment currently implements OnNextListener, and one
 * shared ProgressDialog covers every pending request.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.TagsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonParser;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventEnrollmentActivity extends ToolbarActivity {
    /**
     * Request code for FeedbackActivity; onActivityResult moves on to the event for it whatever
     * result code comes back.
     */
    private static final int REQ_FEEDBACK_REGISTRATION = 102;

    /**
     * Current step, written only by loadScreen and read by nextScreen to choose the step that
     * follows.
     */
    private SCREEN screen;
    /**
     * Fragment that receives Next clicks; it stays null until a fragment step loads, and steps
     * that load no fragment leave the old value in place.
     */
    private OnNextListener currentFragment;
    /**
     * Created lazily by setLoading and reused for every request; onDestroy dismisses it so no
     * dialog outlives the window.
     */
    private ProgressDialog progressDialog = null;
    private GlobalContents globalContents;
    private Tool tool;
    private Person user;
    private Event event;
    /**
     * Passed unchanged to the enroll request; it comes from the intent or from the restored
     * bundle.
     */
    private String accessCode;
    /**
     * When true, onEventLoaded skips the profile steps and goes straight to the event.
     */
    private boolean filled;

    /**
     * Back and the toolbar home button both open MainActivity and finish, instead of popping this
     * activity off the stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_enrollment);

        // A missing or unreadable event ends the activity before any other field is set up.
        if (!doLoadEvent(savedInstanceState)) {
            finish();
            return;
        }

        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);
        user = globalContents.getAuthenticatedUser();

        // Always starts at ENROLL, even after the activity is recreated, because
        // onSaveInstanceState stores only the event id, access code and flag, not the step.
        screen = SCREEN.ENROLL;
        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != null)
                    currentFragment.onNext();
            }
        });

        getSupportActionBar().setTitle(R.string.enrollmentTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel_light);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones doLoadEvent reads when restoring.
        outState.putInt("eventID", event.getEventID());
        outState.putString("accessCode", accessCode);
        outState.putBoolean("filled", filled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the current step again on every resume: ENROLL re-sends its lookup, and a fragment
        // step is replaced by a fresh fragment instance.
        loadScreen(screen);
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While unregistered, this activity does not receive replies posted during the pause.
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Fragment steps fall through to the transaction below, while ENROLL and FEEDBACK start work
     * and return early. TAGS deliberately falls into FEEDBACK when the event has no tags.
     */
    private void loadScreen(SCREEN screen) {
        this.screen = screen;
        Fragment fragment = null;
        switch (screen) {
            case HEADLINE:
                fragment = new HeadlineFragment();
                break;
            case ENROLL:
                verifyEnrollmentAtEvent();
                return;
            case PRIVACY:
                fragment = new PrivacyFragment();
                break;
            case TAGS:
                if(event.isHasTag()) {
                    fragment = new TagsFragment();
                    break;
                }
                // no tags: continue with the feedback step
            case FEEDBACK:
                // The feedback form opens only when both the event and the current tool enable
                // forms; otherwise the user goes straight to the event.
                if (event.isHasForm() && tool.isForm()) {
                    Intent intent = new Intent(this, FeedbackActivity.class);
                    intent.putExtra("eventID", event.getEventID());
                    intent.putExtra("fullscreen", true);
                    intent.putExtra("enrollment", true);
                    startActivityForResult(intent, REQ_FEEDBACK_REGISTRATION);
                    return;
                } else {
                    jumpToEvent();
                    return;
                }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();

        // Safe to cast only because every fragment this switch creates implements OnNextListener.
        currentFragment = (OnNextListener) fragment;
    }

    /**
     * Builds the dialog once and then only shows or hides it; a touch outside the dialog does not
     * close it.
     */
    public void setLoading(boolean loading) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if (loading)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    /**
     * Step order: ENROLL, HEADLINE, PRIVACY, TAGS, FEEDBACK. When the tool blocks the profile,
     * ENROLL and HEADLINE both jump to TAGS, so the order becomes ENROLL, TAGS, FEEDBACK. FEEDBACK
     * has no case, so a call while on it does nothing. The tool is read again from GlobalContents
     * here, not from the field.
     */
    public void nextScreen() {
        switch (screen) {
            case ENROLL:
                if (GlobalContents.getTool(this).isBlockProfile())
                    loadScreen(SCREEN.TAGS);
                else
                    loadScreen(SCREEN.HEADLINE);
                break;
            case HEADLINE:
                if (GlobalContents.getTool(this).isBlockProfile())
                    loadScreen(SCREEN.TAGS);
                else
                    loadScreen(SCREEN.PRIVACY);
                break;
            case PRIVACY:
                loadScreen(SCREEN.TAGS);
                break;
            case TAGS:
                loadScreen(SCREEN.FEEDBACK);
                break;
        }
    }

    private void verifyEnrollmentAtEvent() {
        // The dialog stays up until toolLoaded, onEventLoaded or an error path dismisses it.
        setLoading(true);
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event));
    }

    private void processEnrollmentAtEvent() {
        EventBus.getDefault().post(new EventService.EnrollPersonEvent(user, event, accessCode));
    }

    private void loadEventTool(Person user) {
        // Copies the current token onto the Person the server returned before storing it as the
        // signed-in user, so the session token is kept.
        user.setTokenID(this.user.getTokenID());
        globalContents.setAuthenticatedUser(user);
        this.user = user;
        Tool.refreshTool(event.getEventID(), getApplicationContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRequested(PersonService.PersonEvent ev) {
        if (ev.response.code() == 200) {
            if (ev.response.body() == null) {
                processEnrollmentAtEvent();
            } else {
                loadEventTool(ev.response.body());
            }
        } else {
            processEnrollmentAtEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEnrolled(EventService.PersonEnrolledEvent ev) {
        if (ev.response.code() == 200) {
            if (ev.response.body() == null) {
                setLoading(false);
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                finish();
            } else {
                loadEventTool(ev.response.body());
            }
        } else if (ev.response.code() == 403) {
            EventBus.getDefault().post(new InEvent.OnExitEvent());
        } else if (ev.response.code() == 406) {
            String err;

            // If the body is missing, is not JSON, or lacks the error.message path, the generic
            // event-closed text is shown instead.
            try {
                err = new JsonParser()
                        .parse(ev.response.errorBody().string())
                        .getAsJsonObject() // {"error":{"message":"..."}}
                        .get("error")
                        .getAsJsonObject()
                        .get("message")
                        .getAsString();
            } catch (Exception e) {
                err = getText(R.string.event_access_closed).toString();
                e.printStackTrace();
            }

            ToastHelper.make(err, this);
            goBackToMainActivity();
        } else {
            ToastHelper.make(R.string.snackbar_text_network_error, this);
            goBackToMainActivity();
        }
    }

    private void prepareJumpToEvent() {
        // The preloads are sent without waiting for them; only the event reload below is awaited,
        // through onEventLoaded.
        preloadStuff();
        EventBus.getDefault().post(new EventService.LoadEvent(user, event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolLoaded(CompanyService.ToolLoadedEvent ev) {
        setLoading(false);
        tool = GlobalContents.getTool(this);
        prepareJumpToEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLoaded(EventService.EventLoaded ev) {
        setLoading(false);
        // The server copy of the event replaces the local one and is saved. The profile steps run
        // only if neither the intent flag nor the event's own flag is set and the user is not a
        // check-in controller. For example, with false, false and false, nextScreen runs from
        // ENROLL and opens HEADLINE, or TAGS if the profile is blocked.
        if (ev.response.body() != null) {
            event = ev.response.body();
            event.saveToBD(this);
            if (!filled && event.isFilled()==false && user.isCheckInController()==false)
                nextScreen();
            else
                jumpToEvent();
        } else {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            goBackToMainActivity();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventError(EventService.EventErrorEvent ev) {
        setLoading(false);
        ToastHelper.make(R.string.toastNetworkError, this);
        goBackToMainActivity();
    }

    /**
     * Marks the event filled and stores it as the session's current event before EventActivity
     * starts, so the activity that opens finds it.
     */
    private void jumpToEvent() {
        event.setFilled(true);
        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();
        Intent intent = new Intent(this, EventActivity.class);
        startActivity(intent);
        finish();
    }

    private void goBackToMainActivity() {
        setLoading(false);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void preloadStuff() {
        preloadNetworking(event);
        preloadSpeakers(event);
        preloadSchedule(event);
    }

    /**
     * Reads its values from the intent on a fresh start and from the bundle on a restore. A
     * missing id defaults to -1, and ORMLite's queryForId returns null when no row matches, which
     * makes onCreate finish.
     */
    private boolean doLoadEvent(Bundle savedInstanceState) {
        int eventID;
        if (savedInstanceState == null) {
            eventID = getIntent().getIntExtra("eventID", -1);
            accessCode = getIntent().getStringExtra("accessCode");
            filled = getIntent().getBooleanExtra("filled", false);
        } else {
            eventID = savedInstanceState.getInt("eventID", -1);
            accessCode = savedInstanceState.getString("accessCode", null);
            filled = savedInstanceState.getBoolean("filled", false);
        }

        try {
            event = ContentHelper.getDbHelper(this).getEventDao().queryForId(eventID);
        } catch (SQLException e) {
            e.printStackTrace();
            event = null;
        }

        return event != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code and data are ignored, so a cancelled feedback form also continues to the
        // event.
        switch (requestCode) {
            case REQ_FEEDBACK_REGISTRATION:
                jumpToEvent();
                break;
        }
    }

    private void preloadNetworking(Event event) {
        // Fire-and-forget preload; no handler in this activity subscribes to its reply.
        EventBus.getDefault().post(
                new PersonService.LoadPeopleListEvent(user, event, null, 200, 0, 0));
    }

    private void preloadSpeakers(Event event) {
        EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(user.getTokenID(), event));
    }

    private void preloadSchedule(Event event) {
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, event, true));
    }

    /**
     * The declaration order does not decide the flow; nextScreen does.
     */
    private enum SCREEN {
        HEADLINE,
        ENROLL,
        PRIVACY,
        TAGS,
        FEEDBACK
    }

    public static interface OnNextListener {
        public void onNext();
    }

    /**
     * Loads the event's tags on each resume and lists only the person-type ones. The user must
     * pick at least one, the picks are bound to their profile, and then the flow advances. With no
     * person tags at all, the step is skipped.
     */
    public static class TagsFragment extends Fragment implements OnNextListener {
        private ListView listView;
        private TextView errorText;
        private EventEnrollmentActivity activity;
        private List<Integer> selectedTags = null;
        private List<TagsAdapter.Data> tagList;
        private TagsAdapter tagsAdapter;

        public TagsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Assumes the host is EventEnrollmentActivity, because its user, event and
            // globalContents fields are read directly.
            activity = (EventEnrollmentActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_enrollment_tags, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            listView = (ListView) view.findViewById(R.id.list);
            errorText = (TextView) view.findViewById(R.id.error);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registers before posting the tag request so the reply can reach onTagsLoaded.
            EventBusHelper.register(EventBus.getDefault(), this);
            activity.setLoading(true);
            // Hides the keyboard, which an earlier step's text field may have left open.
            SoftKeyboardHelper.hideKeyboardEditText(errorText, activity);
            EventBus.getDefault().post(new EventService.LoadTagsEvent(activity.user, activity.event));
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        @Override
        public void onNext() {
            // getCheckedItemPositions returns null while the list is not in a choice mode, that
            // is, before the tags have loaded. So Next at that point advances without binding any
            // tags.
            SparseBooleanArray checked = listView.getCheckedItemPositions();

            if (selectedTags == null)
                selectedTags = new ArrayList<>();

            selectedTags.clear();

            if (checked == null) {
                activity.nextScreen();
                return;
            }

            // The array can hold positions whose value is false, so only true entries count. For
            // example, {0:true, 2:false, 3:true} collects the ids of items 0 and 3.
            for (int i = 0; i < checked.size(); i++) {
                int position = checked.keyAt(i);
                if (checked.valueAt(i)) {
                    selectedTags.add((int) tagsAdapter.getItemId(position));
                }
            }

            if (selectedTags.size() < 1) {
                errorText.setVisibility(View.VISIBLE);
            } else {
                errorText.setVisibility(View.GONE);
                activity.setLoading(true);
                EventBus.getDefault().post(new PersonService.PersonBindTagsEvent(activity.user, selectedTags));
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTagsLoaded(EventService.TagListEvent ev) {
            activity.setLoading(false);
            if (ev.response.body() == null) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                activity.finish();
            } else {
                if (ev.response.body().size() == 0) {
                    activity.nextScreen();
                    return;
                }
                tagList = new ArrayList<>();
                for (Tag tag : ev.response.body()) {
                    if (tag.getType() == Tag.TYPE.person) {
                        TagsAdapter.Data data = new TagsAdapter.Data();
                        data.tagID = tag.getId();
                        data.name = tag.getName();
                        try {
                            // A colour string that Color.parseColor rejects falls back to black.
                            data.color = Color.parseColor(tag.getColor());
                        } catch (Exception e) {
                            data.color = Color.parseColor("#000000");
                        }
                        tagList.add(data);
                    }
                    tag.saveToBD(activity);
                }

                if (tagList.size() == 0) {
                    activity.nextScreen();
                    return;
                }

                tagsAdapter = new TagsAdapter(activity, tagList);
                // Multiple choice must be set here for onNext to get non-null checked positions.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(tagsAdapter);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTagsBound(PersonService.PersonTagBound ev) {
            activity.setLoading(false);
            if (!ev.response.isSuccessful()) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                activity.nextScreen();
            }
        }
    }

    /**
     * Asks whether the user's profile is public at this event, sends the choice as the "private"
     * field, and advances once the updated Person comes back.
     */
    public static class PrivacyFragment extends Fragment implements OnNextListener {
        private SwitchCompat switchPrivate;
        private ProgressBar loadPrivate;
        private EventEnrollmentActivity activity;

        public PrivacyFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (EventEnrollmentActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_enrollment_privacy, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            switchPrivate = (SwitchCompat) view.findViewById(R.id.switchPrivate);
            loadPrivate = (ProgressBar) view.findViewById(R.id.loadPrivate);

            switchPrivate.setVisibility(View.VISIBLE);
            loadPrivate.setVisibility(View.GONE);

            // The switch always starts on (public), whatever the user's current setting is.
            switchPrivate.setChecked(true);

            TextView txtVIew = (TextView) view.findViewById(R.id.txtView);
            if ((txtVIew != null) && (getActivity() != null)) {
                SoftKeyboardHelper.hideKeyboardEditText(txtVIew, getActivity());
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            EventBusHelper.register(EventBus.getDefault(), this);
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        @Override
        public void onNext() {
            // Checked means public, which is sent as private "0"; unchecked sends "1".
            boolean isPublic = switchPrivate.isChecked();

            activity.setLoading(true);
            EventBus.getDefault().post(
                    new PersonService.PersonEventEditEvent(activity.user, activity.event, "private", isPublic ? "0" : "1"));
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonEdited(PersonService.PersonEditedEvent ev) {
            activity.setLoading(false);
            if (ev.response.body() == null) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                Person user = ev.response.body();
                user.setTokenID(activity.user.getTokenID());
                user.saveToBD(activity);
                activity.globalContents.setAuthenticatedUser(user);
                activity.nextScreen();
            }
        }
    }

    /**
     * Collects name, role and company, each at least three characters, and saves them to the
     * user's profile for this event before advancing.
     */
    public static class HeadlineFragment extends Fragment implements OnNextListener {
        private MaterialEditText editName;
        private MaterialEditText editRole;
        private MaterialEditText editCompany;
        private EventEnrollmentActivity activity;

        public HeadlineFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (EventEnrollmentActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_enrollment_headline, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            editName = (MaterialEditText) view.findViewById(R.id.editName);
            editRole = (MaterialEditText) view.findViewById(R.id.editRole);
            editCompany = (MaterialEditText) view.findViewById(R.id.editCompany);

            editName.setText(activity.user.getName());
            editRole.setText(activity.user.getRole());
            editCompany.setText(activity.user.getCompany());

            // When the profile has a blank name, a name kept from sign-up fills the field once,
            // and its key is then removed.
            if (activity.user.getName() == null || activity.user.getName().trim().isEmpty()) {
                String name = ContentHelper.getKey(getActivity(), "signUp.name");
                if (name != null) {
                    editName.setText(name);
                    ContentHelper.removeKey(getActivity(), "signUp.name");
                }
            }

            // Pressing Done on the last field acts like Next; returning false still lets the
            // default IME action run.
            editCompany.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                        onNext();
                    return false;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            EventBusHelper.register(EventBus.getDefault(), this);
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        /**
         * Each field needs at least three characters, counted without trimming. If both name and
         * role fail, role's requestFocus runs last and keeps the focus; company takes focus only
         * if neither earlier field failed.
         */
        @Override
        public void onNext() {
            boolean err = false;

            if (editName.getText().toString().length() < 3) {
                editName.setError(String.format(getString(R.string.errTextTooShortX), 3));
                editName.requestFocus();
                err = true;
            }
            if (editRole.getText().toString().length() < 3) {
                editRole.setError(String.format(getString(R.string.errTextTooShortX), 3));
                editRole.requestFocus();
                err = true;
            }
            if (editCompany.getText().toString().length() < 3) {
                editCompany.setError(String.format(getString(R.string.errTextTooShortX), 3));
                if (!err)
                    editCompany.requestFocus();
                err = true;
            }

            if (!err) {
                activity.setLoading(true);
                // The three keys pair with the three values by position.
                EventBus.getDefault().post(
                        new PersonService.PersonEventEditEvent(activity.user, activity.event,
                                Arrays.asList("name", "role", "company"),
                                Arrays.asList(editName.getText().toString(),
                                        editRole.getText().toString(),
                                        editCompany.getText().toString())));
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonEdited(PersonService.PersonEditedEvent ev) {
            activity.setLoading(false);
            if (ev.response.body() == null) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                Person user = ev.response.body();
                user.setTokenID(activity.user.getTokenID());
                user.saveToBD(activity);
                activity.globalContents.setAuthenticatedUser(user);
                activity.nextScreen();
            }
        }
    }
}
