/*
 * Shows another attendee's profile by hosting a PersonFragment, which reads currentPerson. The
 * person comes from the "personID" extra: the local database answers first; a person not stored
 * yet is asked from the server (event.person.get) for the current event and saved. When neither
 * knows the person the screen closes with a toast.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PersonFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;

/**
 * The screen subscribes to the bus only while a server lookup is pending. waitingForPerson and TAG
 * together make sure the first reply or error meant for this screen is the only one handled.
 */
public class PersonActivity extends ToolbarActivity {

    /**
     * The full class name serves as the request tag. Replies and errors whose tag differs belong
     * to other screens and are skipped.
     */
    private static final String TAG = PersonActivity.class.getName();

    /**
     * Set before PersonFragment is added, because the fragment reads it from this activity.
     */
    public Person currentPerson;

    private int personID = 0;
    /**
     * True only between posting the lookup and the first matching reply or error.
     */
    private boolean waitingForPerson = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.Profile);
        }

        // After recreation, the saved ID wins over the intent extra; it is the same value, written
        // by onSaveInstanceState.
        personID = (savedInstanceState != null)
                ? savedInstanceState.getInt("personID", 0)
                : getIntent().getIntExtra("personID", 0);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        final Person user = globalContents.getAuthenticatedUser();
        final Event event = globalContents.getCurrentEvent();

        // The fragment checks the signed-in user's role, so a profile is shown only to a user.
        if (user == null || personID == 0) {
            ToastHelper.make(R.string.toastPersonNotFound, this);
            finish();
            return;
        }

        // A database error is logged inside loadPerson and counts as "not stored", which leads to
        // the server lookup.
        currentPerson = loadPerson(personID);

        if (currentPerson != null) {
            // On a fresh start the fragment is added. After recreation the fragment manager has
            // already restored it, so it is only looked up; adding it again would stack a second
            // profile.
            if (savedInstanceState == null) {
                showPerson();
            } else {
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            }
        } else if (event != null) {
            // The progress view shows, and the screen registers before posting, so the matching
            // reply can reach onPersonLoaded.
            waitingForPerson = true;
            findViewById(R.id.progressPerson).setVisibility(View.VISIBLE);
            EventBusHelper.register(EventBus.getDefault(), this);
            EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID, TAG));
        } else {
            // With no stored person and no current event, there is nothing to ask the server
            // about, so the screen closes.
            ToastHelper.make(R.string.toastPersonNotFound, this);
            finish();
        }
    }

    private Person loadPerson(int id) {
        try {
            return ContentHelper.getDbHelper(this).getPersonDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showPerson() {
        findViewById(R.id.progressPerson).setVisibility(View.GONE);
        currentFragment = new PersonFragment();
        // commitAllowingStateLoss lets a reply that arrives after the state was saved still add
        // the fragment instead of throwing.
        getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonLoaded(PersonService.PersonEvent ev) {
        // Replies meant for other screens carry another tag.
        if (!waitingForPerson || !TAG.equals(ev.tag)) {
            return;
        }

        // The flag is cleared and the screen unregisters on the first matching reply, so later
        // events are ignored.
        waitingForPerson = false;
        EventBusHelper.unregister(EventBus.getDefault(), this);

        // A screen already closing shows nothing and saves nothing.
        if (isFinishing()) {
            return;
        }

        // Only a 200 answer with a body counts as found. The person is saved so the next open
        // finds them locally.
        if (ev.response != null && ev.response.code() == 200 && ev.response.body() != null) {
            currentPerson = ev.response.body();
            currentPerson.saveToBD(this);
            showPerson();
        } else {
            ToastHelper.make(R.string.toastPersonNotFound, this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        // The same guards as onPersonLoaded: only the pending lookup for this screen's tag is
        // handled, and only once.
        if (!waitingForPerson || !TAG.equals(ev.tag)) {
            return;
        }

        waitingForPerson = false;
        EventBusHelper.unregister(EventBus.getDefault(), this);

        // A network failure closes the screen with a toast unless it is already closing.
        if (!isFinishing()) {
            ToastHelper.make(R.string.toastNetworkError, this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the recreated screen in onCreate shows the same person, even if the intent
        // differs.
        outState.putInt("personID", personID);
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
