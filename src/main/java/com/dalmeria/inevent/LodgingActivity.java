/*
 * Lodging screen of the current event, opened from a lodging push (a room the user was added or
 * invited to, or a confirmation or refusal) with no extras, where it shows each of the user's
 * lodgings, or from the lodging list with the extra lodgingID, where it shows that one.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LodgingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingActivity extends ToolbarActivity {

    /**
     * -1 when no extra was given, meaning each of the user's lodgings is shown; otherwise only the
     * one with this id.
     */
    private int lodgingID;
    /**
     * Set in onCreate; load and answer read the user and event from it on each call.
     */
    private GlobalContents globalContents;
    private ViewGroup layoutLodgings;
    /**
     * Shown when the user or event is missing, or when a reply leaves no rows.
     */
    private View layoutNoContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lodging);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.lodgingTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lodgingID = getIntent().getIntExtra("lodgingID", -1);
        globalContents = GlobalContents.getGlobalContents(this);
        layoutLodgings = (ViewGroup) findViewById(R.id.layoutLodgings);
        layoutNoContent = findViewById(R.id.layoutNoContent);
        // Without a user or an event there is nothing to ask for, so the screen stops here and
        // never registers or loads.
        if (globalContents.getAuthenticatedUser() == null || globalContents.getCurrentEvent() == null) {
            layoutNoContent.setVisibility(View.VISIBLE);
            return;
        }
        // Registered before the first load so the list reply finds this subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        load();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    private void load() {
        EventBus.getDefault().post(new LodgingService.LoadLodgingsEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgings(LodgingService.LodgingListEvent ev) {
        // Cleared on every reply, failed ones included, so a failed reload ends with the empty
        // view showing.
        layoutLodgings.removeAllViews();
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            for (final Lodging lodging : ev.response.body()) {
                // Worked: with lodgingID 7 and a reply of lodgings 3, 7 and 9, only 7 gets a row;
                // with -1 all three do.
                if (lodgingID != -1 && lodging.getLodgingID() != lodgingID) {
                    continue;
                }
                View row = lodgingView(getLayoutInflater(), layoutLodgings, lodging);
                // The accept and refuse buttons are visible only while the status equals
                // Lodging.INVITED.
                row.findViewById(R.id.layoutInvitation).setVisibility(Lodging.INVITED.equals(lodging.getStatus()) ? View.VISIBLE : View.GONE);
                // Each listener captures this row's lodging, so a button answers for its own
                // lodging only.
                row.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(lodging, true);
                    }
                });
                row.findViewById(R.id.buttonRefuse).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(lodging, false);
                    }
                });
                layoutLodgings.addView(row);
            }
        }
        // Also covers a lodgingID that is not in the reply: no row is added and the empty view
        // appears.
        layoutNoContent.setVisibility(layoutLodgings.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing on screen changes here; the result comes back as InvitationAnsweredEvent.
     */
    private void answer(Lodging lodging, boolean accept) {
        EventBus.getDefault().post(new LodgingService.AnswerInvitationEvent(globalContents.getAuthenticatedUser(), lodging.getLodgingID(), accept));
    }

    /**
     * The answer is shown as the next load of the lodgings shows it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvitationAnswered(LodgingService.InvitationAnsweredEvent ev) {
        // Whether or not the answer succeeded, the list is loaded again, so the rows show the
        // status the server now holds.
        if (!ev.response.isSuccessful()) {
            ToastHelper.make(R.string.toastCantSynchronize, this);
        }
        load();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingError(LodgingService.LodgingErrorEvent ev) {
        // Only a toast; rows drawn before stay as they were.
        ToastHelper.make(R.string.toastCantSynchronize, this);
    }

    /**
     * A row with the lodging's name, address, the user's room, roommates and status in it.
     */
    public static View lodgingView(LayoutInflater inflater, ViewGroup parent, Lodging lodging) {
        // Inflated without attaching; the caller adds the row to its parent.
        View row = inflater.inflate(R.layout.adapter_lodging, parent, false);
        ((TextView) row.findViewById(R.id.lodgingName)).setText(lodging.getName());
        ((TextView) row.findViewById(R.id.lodgingAddress)).setText(lodging.getAddress());
        ((TextView) row.findViewById(R.id.lodgingRoom)).setText(row.getContext().getString(R.string.lodging_room, lodging.getRoom()));
        TextView roommates = (TextView) row.findViewById(R.id.lodgingRoommates);
        roommates.setText(row.getContext().getString(R.string.lodging_roommates, lodging.getRoommates()));
        // getRoommates must be non-null, as isEmpty is called on it; an empty value hides the
        // line.
        roommates.setVisibility(lodging.getRoommates().isEmpty() ? View.GONE : View.VISIBLE);
        int status;
        // Switching on a String needs a non-null status. Any value other than invited, confirmed
        // or rejected is shown as added, for example a room the user was placed in directly.
        switch (lodging.getStatus()) {
            case Lodging.INVITED:
                status = R.string.lodging_status_invited;
                break;
            case "confirmed":
                status = R.string.lodging_status_confirmed;
                break;
            case "rejected":
                status = R.string.lodging_status_rejected;
                break;
            default:
                status = R.string.lodging_status_added;
        }
        ((TextView) row.findViewById(R.id.lodgingStatus)).setText(status);
        return row;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up from the toolbar behaves as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
