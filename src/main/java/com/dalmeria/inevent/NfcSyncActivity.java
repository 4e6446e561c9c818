/*
 * Lets staff search attendees by name and pick one, then scan an NFC tag for that attendee.
 * Searches go out as LoadPeopleListEvent tagged with SOURCE, and only answers with that tag
 * replace the list. While the screen is resumed, NFC foreground dispatch sends tag intents to
 * onNewIntent. There the tag's id is written to the picked person, saved locally, and posted to
 * the server as the person's "nfc" field. Bus registration and foreground dispatch both start in
 * onResume and stop in onPause, so answers and taps that arrive while paused are not received.
 */
package com.dalmeria.inevent;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Staff screen opened from the access-control menu (AccessControllerFragment), with no extras: staff
 * find and pick an attendee, then hold a tag to the device; the tag's id (NFC foreground dispatch while
 * the screen shows) becomes the attendee's "nfc" in the current event.
 */
public class NfcSyncActivity extends ToolbarActivity {

    /** Tells this screen's search answers from the other people lists (the event's preload is source 0). */
    private static final int SOURCE = 14;

    /**
     * The signed-in user and the current event, read once in onCreate; every search and every NFC
     * update posted later uses them.
     */
    private Person user;
    private Event event;
    /**
     * Replaced by each search answer; the list view's rows are built from it in the same order, so
     * a row position indexes straight into it.
     */
    private List<Person> people = new ArrayList<>();
    /**
     * Null until a row is tapped; a tag scanned before then is refused.
     */
    private Person selected;
    /**
     * Null on a device without NFC; dispatch is then never enabled, and no tag reaches
     * onNewIntent.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_sync);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_nfc_sync);
        }

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Tag reads come back to this screen through onNewIntent.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Each search asks for the first page only: offset 0, up to API_LIMIT people. The query
        // text is sent as typed, even when empty.
        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = ((EditText) findViewById(R.id.editSearch)).getText().toString();
                EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, Constants.API_LIMIT, 0, SOURCE));
            }
        });
        ((ListView) findViewById(R.id.listPeople)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches people because the adapter in onPeopleList is built from
                // that same list, in the same order.
                selected = people.get(position);
                ((TextView) findViewById(R.id.textSelected)).setText(getString(R.string.nfc_sync_hold_tag, selected.getName()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        if (nfcAdapter != null) {
            // Null filters and tech lists mean every discovered tag is dispatched to this activity
            // while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            // Android requires foreground dispatch to be disabled before the activity finishes
            // pausing, so this runs before super.onPause.
            nfcAdapter.disableForegroundDispatch(this);
        }
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // All three discovery actions are handled the same way, whatever kind of tag was scanned.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Without a picked attendee the tag is ignored, and nothing is saved or sent.
            if (selected == null) {
                SnackbarHelper.error(coordinatorLayout, R.string.nfc_sync_pick_attendee);
                return;
            }
            // Kept on the stored attendee too, as the kiosk keeps it, for the scanner's lookup offline.
            String id = NfcHelper.getId(tag);
            // The local save happens before, and whatever the outcome of, the server call, so the
            // stored attendee keeps the id even when the post fails.
            selected.setNfc(id);
            selected.saveToBD(this);
            // The same id goes to the server as the person's "nfc" field in the current event; the
            // answer comes back in onNfcSync or onNfcSyncError.
            EventBus.getDefault().post(new PersonService.EventPersonOperate(user.getTokenID(), event.getEventID(),
                    selected.getPersonID(), "nfc", id));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // Answers to other screens' searches (other sources) and empty answers are ignored; the
        // current list stays.
        if (ev.source != SOURCE || ev.response == null || ev.response.body() == null) {
            return;
        }
        // The new list replaces the old one; a person picked before stays picked even when they
        // are no longer listed.
        people = ev.response.body();
        List<String> names = new ArrayList<>();
        for (Person person : people) {
            names.add(person.getName());
        }
        ((ListView) findViewById(R.id.listPeople)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSync(PersonService.EventPersonOperateSuccess ev) {
        // Any HTTP answer reaches this handler; only a successful one counts as synced.
        if (ev.response.isSuccessful()) {
            SnackbarHelper.success(coordinatorLayout, R.string.nfc_sync_success);
        } else {
            SnackbarHelper.error(coordinatorLayout, R.string.toastCantSynchronize);
        }
    }

    /**
     * The tag did not reach the server; the request is kept and sent again when online.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSyncError(PersonService.PersonErrorEvent ev) {
        SnackbarHelper.make(coordinatorLayout, R.string.nfc_sync_background);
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
