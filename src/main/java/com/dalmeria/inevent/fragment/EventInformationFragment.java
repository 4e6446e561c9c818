/*
 * Shows the details of the app's current event inside a fragment and keeps them fresh. On every
 * resume it reloads the tool settings, global contents, authenticated user and current event, then
 * elaborateView binds them into the inflated layout and wires the handlers for enrollment,
 * sharing, maps, email, ticket link, calendar and feedback. A pull gesture, or an UpdateManager
 * decision, creates RefreshEventInformation. That class fetches the event again, stores it,
 * rebuilds the view, and then refreshes the user's tags and profile. The fragment is an EventBus
 * subscriber between onResume and onStop: elaborateView posts an ad request, and onAdFoundEvent
 * handles the reply.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventEnrollmentActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.SaveTheDateHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.AdvertisementService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The suppressions cover SimpleDateFormat patterns, API-level checks and deprecated calls such as
 * android.text.ClipboardManager and Html.fromHtml(String). Implementing OnRefreshListener is what
 * routes the pull gesture to onRefresh.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
@SuppressWarnings("deprecation")
public class EventInformationFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {
    // Assigned in elaborateView, so refresh(true) and the end of requestResults both rely on the
    // view having been built at least once.
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    // The host activity, cast in onResume and null before the first resume; it serves as context
    // for intents, toasts, snackbars and tracking.
    private ToolbarActivity mainActivity = null;
    // The TextView that was last long-pressed, recorded by onCreateContextMenu and read by the
    // copy action.
    private TextView forCopy = null;
    // May be null when nobody is authenticated; admin, feedback, interaction and refresh branches
    // all test it. refreshUser replaces it with a new Person.
    private Person user;
    // Replaced by the freshly parsed Event after each successful refresh, so the listeners created
    // in elaborateView read it at click time rather than capturing it.
    private Event currentEvent;
    private GlobalContents globalContents;
    private Tool tool;
    // Set once in onCreateView; every findViewById in this class goes through it.
    private View rootView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_event_info, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // State is re-read and the view fully rebuilt on each resume, so edits made while another
    // screen was on top, such as a new current event or user, show up here.
    public void onResume() {
        super.onResume();

        this.mainActivity = (ToolbarActivity) getActivity();

        // onResume can run again without an intervening onStop, and EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setHasOptionsMenu(true);

        this.tool = GlobalContents.getTool(getActivity());
        this.globalContents = GlobalContents.getGlobalContents(getActivity());
        this.user = this.globalContents.getAuthenticatedUser();
        this.currentEvent = this.globalContents.getCurrentEvent();
        this.mainActivity = (ToolbarActivity) getActivity();

        // Without a current event there is nothing to show, so the host activity is closed and no
        // view is bound.
        if (this.currentEvent == null) {
            this.mainActivity.finish();
        } else {
            if (mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setTitle(tool.getTabText("event", currentEvent.getName()));
            }
            mainActivity.getSupportActionBar().setDisplayUseLogoEnabled(true);

            elaborateView();

            // The "event" key asks UpdateManager whether a refresh is due; refresh(false) fetches
            // without showing the spinner.
            boolean shouldUpdate = UpdateManager.shouldUpdate("event", mainActivity);
            if (shouldUpdate) {
                this.refresh(false);
            }

            if (tool.isQuickPreview()) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Logs a screen view for this event with 0 as the numeric value and the current time
            // in milliseconds.
            mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/event", 0, new Date().getTime()));
        }
    }

    // Called on every resume and after each successful refresh. Listeners are therefore replaced
    // rather than added, and most views get their visibility set on both branches.
    private void elaborateView() {
        this.mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        this.mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(this.mPullToRefreshLayout);

        final TextView eventDateBegin = (TextView) this.rootView.findViewById(R.id.eventDateBegin);
        final TextView eventDateEnd = (TextView) this.rootView.findViewById(R.id.eventDateEnd);
        final TextView eventLocation = (TextView) this.rootView.findViewById(R.id.eventLocation);
        final TextView eventDescription = (TextView) this.rootView.findViewById(R.id.eventDescription);
        final View layoutDescription = this.rootView.findViewById(R.id.layoutDescription);
        final TextView eventWifi = (TextView) this.rootView.findViewById(R.id.eventWifi);
        final View layoutInteractions = this.rootView.findViewById(R.id.layoutInteractions);
        final View layoutWifi = this.rootView.findViewById(R.id.layoutWifi);

        // Lets these four text views open a context menu on long press; onCreateContextMenu
        // records which one was pressed so it can be copied.
        this.mainActivity.registerForContextMenu(eventLocation);
        this.mainActivity.registerForContextMenu(eventDescription);
        this.mainActivity.registerForContextMenu(eventDateBegin);
        this.mainActivity.registerForContextMenu(eventWifi);

        // This local tool shadows the field and is fetched again from GlobalContents.
        Tool tool = GlobalContents.getTool(getActivity());
        final TextView eventFugleman = (TextView) this.rootView.findViewById(R.id.eventFugleman);
        final TextView eventURL = (TextView) this.rootView.findViewById(R.id.eventURL);
        final TextView eventEmail = (TextView) this.rootView.findViewById(R.id.eventEmail);
        final TextView eventRegister = (TextView) this.rootView.findViewById(R.id.eventRegister);
        final ImageView eventCover = (ImageView) this.rootView.findViewById(R.id.eventCover);
        final View actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
        final View actionSaveToCalendar = rootView.findViewById(R.id.actionSaveToCalendar);
        final View actionShare = rootView.findViewById(R.id.actionShare);
        final View actionAlert = rootView.findViewById(R.id.actionAlert);
        final View extViewRegister = rootView.findViewById(R.id.extViewRegister);

        // The registration bar stays hidden once the event reports itself approved.
        if (currentEvent.isApproved()) {
            extViewRegister.setVisibility(View.GONE);
        } else {
            extViewRegister.setVisibility(View.VISIBLE);
        }

        final View actionRegister = this.rootView.findViewById(R.id.actionRegister);
        final View layoutURL = this.rootView.findViewById(R.id.layoutURL);
        final View layoutEmail = this.rootView.findViewById(R.id.layoutEmail);

        if (this.currentEvent == null) {
            this.currentEvent = this.globalContents.getCurrentEvent();
        }

        actionSaveToCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToCalendar();
            }
        });

        // Sharing is offered only when the tool does not block it.
        if (tool.isBlockSharing()) {
            actionShare.setVisibility(View.GONE);
        } else {
            actionShare.setVisibility(View.VISIBLE);
        }

        // The alert action, which composes a message to the event, is shown only to an
        // authenticated admin.
        if (this.user != null && this.user.isAdmin()) {
            actionAlert.setVisibility(View.VISIBLE);
        }
        else {
            actionAlert.setVisibility(View.GONE);
        }

        actionAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is started from the activity, so the FOR_SEND_MESSAGE result is
                // delivered to the activity and not to this fragment.
                Intent intent = new Intent(mainActivity, SendMessageActivity.class);
                intent.putExtra("TARGET", Constants.MESSAGE_EVENT);
                mainActivity.startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                mainActivity.overridePendingTransition(
                        R.animator.schedule_selector_transition,
                        R.animator.schedule_selector_transition_back
                );
            }
        });

        actionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/share/event", 0, new Date().getTime()));
                // Fills event_share_text with the event name and a hashtag made from the nickname;
                // for example, nickname "conf" becomes "#conf". The text is handed off over
                // EventBus with a null second argument.
                String text = String.format(getString(R.string.event_share_text), currentEvent.getName(), "#" + currentEvent.getNickname());
                EventBus.getDefault().post(new InEvent.ShareIntentEvent(text, null, mainActivity));
            }
        });

        // Sign-up is closed outside the enrollment period or after access has ended
        Long timestamp = Calendar.getInstance().getTimeInMillis();
        // The event bounds are epoch seconds held as strings and are scaled to milliseconds to
        // compare with now. For example, an enrollmentBegin of "1700000000" becomes 1700000000000.
        // Unlike the date block further down, a NumberFormatException here is not caught and
        // leaves elaborateView.
        boolean accessEnded = timestamp < (Long.parseLong(this.currentEvent.getEnrollmentBegin()) * 1000) ||
                timestamp > (Long.parseLong(this.currentEvent.getEnrollmentEnd()) * 1000) ||
                timestamp > (Long.parseLong(this.currentEvent.getAccessEnd()) * 1000);

        // When closed, the label changes and no click listener is attached, so tapping does
        // nothing. A listener set by an earlier build of the view is removed.
        if (accessEnded) {
            eventRegister.setText(R.string.buttonSignUpClosed);
            actionRegister.setOnClickListener(null);
        } else {
            actionRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the enrollment screen starts, the host activity finishes, so Back does
                    // not lead here.
                    Intent intent = new Intent(getActivity(), EventEnrollmentActivity.class);
                    intent.putExtra("eventID", currentEvent.getEventID());
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        }

        // The bundled cover is set first, so a rebuilt view never keeps an earlier image. A remote
        // load is made only when the cover path differs from the fixed default path.
        eventCover.setImageResource(R.drawable.event_cover);
        if (!this.currentEvent.getCover().equals("images/512-InEvent-iOS.png"))
            this.globalContents.getImageLoader(this.currentEvent.getCover(), eventCover);

        // The static map is centred and marked at "lat,lng"; for example, latitude -23.5 and
        // longitude -46.6 give "-23.5,-46.6".
        String latlng = this.currentEvent.getLatitude() + "," + this.currentEvent.getLongitude();
        ImageView imageMap = (ImageView) rootView.findViewById(R.id.imageMap);
        this.globalContents.getImageLoader("https://maps.googleapis.com/maps/api/staticmap?center=" + latlng + "&markers=color:red|" + latlng + "&zoom=17&size=640x360&key=YOUR_GOOGLE_MAPS_API_KEY", imageMap);
        imageMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a maps query for "address, city - state", URI-encoded, at zoom 15.
                // Locale.ENGLISH keeps the %d zoom value in ASCII digits whatever the device
                // language.
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d", Uri.encode(currentEvent.getAddress() + ", " + currentEvent.getCity() + " - " + currentEvent.getState()), 15);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                mainActivity.startActivity(intent);
            }
        });

        // The organizer text is hidden when it is blank after trimming. Otherwise it is rendered
        // as HTML with LinkMovementMethod so its anchors respond to taps.
        if (this.currentEvent.getFugleman().trim().equals("")) {
            eventFugleman.setVisibility(View.GONE);
        } else {
            eventFugleman.setVisibility(View.VISIBLE);
            eventFugleman.setText(Html.fromHtml(this.currentEvent.getFugleman()));
            eventFugleman.setMovementMethod(LinkMovementMethod.getInstance());
            eventFugleman.setLinksClickable(true);
        }

        // Begin and end are epoch seconds scaled to milliseconds. Portuguese devices get a 24-hour
        // "dd 'de' MMMM" pattern and others get "MMMM, dd 'at' hh:mm a", for example "March, 05 at
        // 02:30 PM". Any exception here leaves both date views with their previous text.
        try {
            Calendar dateBeginC = Calendar.getInstance();
            dateBeginC.setTimeInMillis(Long.parseLong(this.currentEvent.getDateBegin()) * 1000);

            Calendar dateEndC = Calendar.getInstance();
            dateEndC.setTimeInMillis(Long.parseLong(this.currentEvent.getDateEnd()) * 1000);

            SimpleDateFormat formatterDateTime;
            if (getResources().getConfiguration().locale.getLanguage().equals("pt")) {
                formatterDateTime = UTCDate.format("dd 'de' MMMM 'às' HH:mm");
            } else {
                formatterDateTime = UTCDate.format("MMMM, dd 'at' hh:mm a");
            }

            // The full-length underline marks the dates as tappable; their touch listeners below
            // save the event to the calendar.
            SpannableString dateBegin = new SpannableString(formatterDateTime.format(dateBeginC.getTime()));
            dateBegin.setSpan(new UnderlineSpan(), 0, dateBegin.length(), 0);

            SpannableString dateEnd = new SpannableString(formatterDateTime.format(dateEndC.getTime()));
            dateEnd.setSpan(new UnderlineSpan(), 0, dateEnd.length(), 0);

            eventDateBegin.setText(dateBegin);
            eventDateEnd.setText(dateEnd);
        } catch (Exception ignored) {
        }

        // Only an exactly empty string hides the Wi-Fi row; unlike the organizer check there is no
        // trim, so whitespace-only values still show.
        if (this.currentEvent.getWireless().equals("")) {
            layoutWifi.setVisibility(View.GONE);
        } else {
            layoutWifi.setVisibility(View.VISIBLE);
            eventWifi.setText(currentEvent.getWireless());
        }

        // The description is rendered as HTML, but the whole block is hidden when the raw string
        // is empty.
        eventDescription.setText(Html.fromHtml(currentEvent.getDescription()));
        eventDescription.setMovementMethod(LinkMovementMethod.getInstance());
        eventDescription.setLinksClickable(true);

        if (this.currentEvent.getDescription().equals(""))
            layoutDescription.setVisibility(View.GONE);
        else
            layoutDescription.setVisibility(View.VISIBLE);

        // The label reads "address - city, state", which is ordered differently from the "address,
        // city - state" string used in the maps queries.
        SpannableString address = new SpannableString(this.currentEvent.getAddress() + " - " + this.currentEvent.getCity() + ", " + this.currentEvent.getState());
        address.setSpan(new UnderlineSpan(), 0, address.length(), 0);
        eventLocation.setText(address);

        SpannableString url = new SpannableString(this.currentEvent.getTicketURL());
        url.setSpan(new UnderlineSpan(), 0, url.length(), 0);
        eventURL.setText(url);

        // An empty ticket URL hides its row, but the text and touch listener are still set on the
        // hidden view.
        if (this.currentEvent.getTicketURL().length() == 0)
            layoutURL.setVisibility(View.GONE);
        else
            layoutURL.setVisibility(View.VISIBLE);
        // Acts only on ACTION_UP and returns true only then. Returning false for the other actions
        // lets the TextView's own touch handling process them.
        eventURL.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean responded = false;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // No app may handle the ticket URL, so ActivityNotFoundException is turned
                    // into a toast instead of escaping the handler.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(currentEvent.getTicketURL()));

                    try {
                        mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
                    }

                    responded = true;
                }

                return responded;
            }
        });

        SpannableString email = new SpannableString(this.currentEvent.getEmail());
        email.setSpan(new UnderlineSpan(), 0, email.length(), 0);
        eventEmail.setText(email);
        if (this.currentEvent.getEmail().length() == 0)
            layoutEmail.setVisibility(View.GONE);
        else
            layoutEmail.setVisibility(View.VISIBLE);
        eventEmail.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean responded = false;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                    intent.setData(Uri.parse("mailto:"));
                    intent.setType("text/plain");
                    // EXTRA_EMAIL expects an array, so the single event address is wrapped in a
                    // one-element array. createChooser lets the user pick the mail app each time.
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{currentEvent.getEmail()});
                    mainActivity.startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));

                    responded = true;
                }

                return responded;
            }
        });

        // Same ACTION_UP pattern as the ticket link. Because false is returned for ACTION_DOWN,
        // the view's own handling, including the long-press context menu registered above, still
        // receives the gesture.
        eventLocation.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean responded = false;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d", Uri.encode(currentEvent.getAddress() + ", " + currentEvent.getCity() + " - " + currentEvent.getState()), 15);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    mainActivity.startActivity(intent);
                    responded = true;
                }

                return responded;
            }
        });

        // Tapping either date saves the event to the calendar, just like the calendar action
        // button.
        eventDateBegin.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean responded = false;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    saveToCalendar();

                    responded = true;
                }

                return responded;
            }
        });

        eventDateEnd.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean responded = false;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    saveToCalendar();

                    responded = true;
                }

                return responded;
            }
        });
        // Records the feedback screen for this event and opens FeedbackActivity with the event ID.
        actionSendFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/event/feedback", 0, new Date().getTime()));
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                intent.putExtra("eventID", currentEvent.getEventID());
                startActivity(intent);
            }
        });

        // Feedback needs both an authenticated user and the tool's feedback option.
        if (user != null && tool.isFeedback()) {
            actionSendFeedback.setVisibility(View.VISIBLE);
        }
        else {
            actionSendFeedback.setVisibility(View.GONE);
        }

        // The interactions block is hidden only when there is no user and materials are off; this
        // method never sets it back to visible.
        if (user == null && !tool.isMaterial()) {
            layoutInteractions.setVisibility(View.GONE);
        }

        // Both containers are null-checked, so the layout can omit them without a crash.
        View locationContainer = rootView.findViewById(R.id.locationContainer);
        View onlineContainer = rootView.findViewById(R.id.onlineContainer);

        // Non-presential events swap the physical location section for the online section, with a
        // public link built from the event nickname.
        if (!this.currentEvent.isPresential()) {
            if (locationContainer != null) {
                locationContainer.setVisibility(View.GONE);
            }
            if (onlineContainer != null) {
                onlineContainer.setVisibility(View.VISIBLE);
            }

            TextView link = (TextView) rootView.findViewById(R.id.link);
            if (link != null) {
                link.setText("https://events.example/" + this.currentEvent.getNickname());
            }
        }
        else {
            if (locationContainer != null) {
                locationContainer.setVisibility(View.VISIBLE);
            }
            if (onlineContainer != null) {
                onlineContainer.setVisibility(View.GONE);
            }
        }

        // Asks the advertisement service for ads for this event; the reply is handled in
        // onAdFoundEvent.
        EventBus.getDefault().post(new AdvertisementService.AdFindEvent(currentEvent));
    }

    // Passes the raw date strings to SaveTheDateHelper without parsing them, along with an
    // "address - city, state" location string, the event name and the description.
    public void saveToCalendar()
    {
        String location = this.currentEvent.getAddress() + " - " + this.currentEvent.getCity() + ", " + this.currentEvent.getState();
        String dateBegin = this.currentEvent.getDateBegin();
        String dateEnd = this.currentEvent.getDateEnd();
        String title = this.currentEvent.getName();
        String description = this.currentEvent.getDescription();

        SaveTheDateHelper.saveToCalendar(getActivity(), location, dateBegin, dateEnd, title, description);
    }

    // MAIN thread mode guarantees the view updates below run on the UI thread whichever thread
    // posted the event. Only the first entry of "data" whose "main" is "1" is used: its image is
    // shown, its link is made clickable when not empty, and an ad impression is tracked with its
    // adID. If no entry matches, the ad layout's visibility is left as it was.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFoundEvent(AdvertisementService.AdFoundEvent event) {
        final View layoutMainAd = rootView.findViewById(R.id.layoutMainAd);
        final ImageView mainAd = (ImageView) rootView.findViewById(R.id.mainAd);

        // A missing response or body means there is nothing to show, so the method returns before
        // any view changes.
        if (event.response == null || event.response.body() == null) {
            return;
        }

        JsonArray jsonArray = event.response.body().getAsJsonArray("data");
        for (int i = 0; i < jsonArray.size(); i++) {
            final JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

            String main = jsonObject.get("main").getAsString();
            if (!main.isEmpty() && main.equals("1")) {
                layoutMainAd.setVisibility(View.VISIBLE);

                String image = jsonObject.get("image").getAsString();
                globalContents.getImageLoader(image, mainAd);

                final String link = jsonObject.get("link").getAsString();
                if (!link.equals("")) {
                    mainAd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                        }
                    });
                }

                int adID = jsonObject.get("adID").getAsInt();
                mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "passive/ad/event", adID, new Date().getTime()));

                break;
            }
        }
    }

    // Pairs with the registration in onResume. After a stop the guard there finds the fragment
    // unregistered and registers it again.
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    // The loud variant shows the spinner first, which requires mPullToRefreshLayout to exist. Both
    // variants start the same request through onRefresh.
    private void refresh(boolean loud) {
        if (loud)
            this.mPullToRefreshLayout.setRefreshing(true);
        this.onRefresh();
    }

    // new Handler() binds to the calling thread's Looper, so the loud refresh runs on that thread
    // 250 ms later.
    public void refreshWithDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                refresh(true);
            }
        }, 250);
    }

    // The delegate's constructor issues the request, so creating it starts the refresh; the
    // instance is not kept.
    public void onRefresh() {
        new RefreshEventInformation();
    }

    // Identifies this tab as the event tab to the tab system.
    public Tab.Type getType() {
        return Tab.Type.EVENT;
    }

    public void onTabReSelect() {
    }

    // The menu is cleared before copy_share is inflated so repeated opens do not stack entries.
    // The cast holds because every view registered above is a TextView.
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        mainActivity.getMenuInflater().inflate(R.menu.copy_share, menu);

        this.forCopy = (TextView) view;
    }

    // Copy puts the pressed view's text on the clipboard and shows a toast. Every item, copy
    // included, is then passed to the superclass, whose result is returned.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(this.forCopy.getText());
                ToastHelper.make(R.string.toastTextCopied, mainActivity);
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    // The constructor sends the event request, with the user's token when one exists and without
    // it otherwise. requestResults applies the reply, and getContext supplies the host activity to
    // the network layer.
    class RefreshEventInformation extends Delegate {
        public RefreshEventInformation() {
            if (user != null) {
                currentEvent.refresh(user.getTokenID(), new DefAPI(this));
            } else {
                currentEvent.refresh(new DefAPI(this));
            }
        }

        /**
         * On HTTP 200 the first element of "data" becomes the new Event, which is saved to the
         * database, set in both the fragment and GlobalContents, and stored for the session. The
         * view is then rebuilt, and tags and user are refreshed in that order. Any other status, a
         * JSON error or no connection shows the network-error snackbar.
         */
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        try {
                            JSONObject obj = result.getJSONArray("data").getJSONObject(0);
                            Event event = new Event(obj);
                            event.saveToBD(mainActivity);

                            EventInformationFragment.this.currentEvent = event;
                            EventInformationFragment.this.globalContents.setCurrentEvent(event);
                            EventInformationFragment.this.globalContents.storeCurrentEventForSession();

                            // elaborateView calls getResources and getString, which throw
                            // IllegalStateException once the fragment is detached. In that case
                            // the method returns here, before the spinner is stopped at the end.
                            try {
                                EventInformationFragment.this.elaborateView();
                                this.refreshTags();

                                this.refreshUser();
                            } catch (IllegalStateException ignored) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SnackbarHelper.make(EventInformationFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                        break;
                    default:
                        SnackbarHelper.make(EventInformationFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        break;
                }
            } else
                SnackbarHelper.make(EventInformationFragment.this.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

            // Runs after every other branch, so the spinner from a loud refresh is stopped whether
            // the request succeeded or failed.
            EventInformationFragment.this.mPullToRefreshLayout.setRefreshing(false);
        }

        public Context getContext() {
            return EventInformationFragment.this.mainActivity;
        }

        /**
         * Fetches the authenticated user's record for the current event. An empty "data" array
         * means the user is not enrolled and only shows a toast. Otherwise the stored tokenID is
         * copied into the JSON, each tag gets the event ID, is bound to the existing user and
         * saved, and then a new Person built from the JSON replaces the user globally and in this
         * fragment.
         */
        private void refreshUser() {
            if (EventInformationFragment.this.user != null) {
                EventInformationFragment.this.user.refresh(String.valueOf(EventInformationFragment.this.currentEvent.getEventID()), new DefAPI(new Delegate() {
                    public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
                        if (hasInternet) {
                            if (response.code() == 200) {
                                try {
                                    if (result.getJSONArray("data").length() == 0) {
                                        ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());
                                    } else {
                                        JSONObject userJson = result.getJSONArray("data").getJSONObject(0);
                                        userJson.put("tokenID", user.getTokenID());

                                        JSONArray tags = userJson.getJSONArray("tags");
                                        for (int i = 0; i < tags.length(); i++) {
                                            JSONObject tagJson = tags.getJSONObject(i);
                                            // The eventID is added to each tag before the Tag is
                                            // built; for example, event 42 stamps "eventID": 42 on
                                            // every entry.
                                            tagJson.put("eventID", currentEvent.getEventID());

                                            Tag tag = new Tag(tagJson);

                                            user.bindTag(tag, mainActivity);
                                            tag.saveToBD(mainActivity);
                                        }

                                        Person newUser = new Person(userJson);
                                        // The token is set again on the new Person so later
                                        // authenticated calls keep using the same token.
                                        newUser.setTokenID(user.getTokenID());
                                        globalContents.setAuthenticatedUser(newUser);
                                        user = newUser;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    }

                    public Context getContext() {
                        return EventInformationFragment.this.mainActivity;
                    }
                }));
            }
        }

        /**
         * Downloads the event's tags with the user's token and saves each one to the database.
         * Unlike refreshUser, it does not add an eventID and does not bind the tags to the user.
         */
        private void refreshTags() {
            if (EventInformationFragment.this.user != null) {
                EventInformationFragment.this.currentEvent.getTags(EventInformationFragment.this.user.getTokenID(), new DefAPI(new Delegate() {
                    public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
                        if (hasInternet) {
                            if (response.code() == 200) {
                                try {
                                    JSONArray tags = result.getJSONArray("data");
                                    for (int i = 0; i < tags.length(); i++) {
                                        Tag tag = new Tag(tags.getJSONObject(i));
                                        tag.saveToBD(mainActivity);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    }

                    public Context getContext() {
                        return EventInformationFragment.this.mainActivity;
                    }
                }));
            }
        }
    }
}
