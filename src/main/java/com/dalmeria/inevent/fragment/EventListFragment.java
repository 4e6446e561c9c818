/*
 * Shows the paged list of events and takes a tapped event through sign-in, ticket, passcode and
 * enrollment checks until the event screen opens. The list is first filled from the local ORMLite
 * store, then refreshed through EventBus requests whose answers arrive in onEventList; pages of
 * PAGE_SIZE items are appended while scrolling, filtered by search text and a date range. A tap
 * goes either straight to doJumpDirectlyToEvent or through loadEventFlow and flowNext, ending in
 * doJumpDirectlyToEvent (which waits for toolLoaded) or refreshEvent (which waits for
 * onRefreshedEvent). Ticket, filter and sign-in screens report back through onActivityResult by
 * request code, while lastEventClickedID, ebToken, accessCode and selectedEvent carry state
 * between the steps.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventEnrollmentActivity;
import com.dalmeria.inevent.EventListFilterActivity;
import com.dalmeria.inevent.EventbriteActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implements OnRefreshListener so the pull gesture calls onRefresh. It must be hosted by a
 * MainActivity, since onCreate casts the host and later code reads its user, tool, tracking and
 * coordinatorLayout.
 */
public class EventListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    protected static final String TAG = "$EventListFragment";

    /**
     * Page size sent with every list request; onLoadMore also uses it to judge whether another
     * page can exist, and offset*PAGE_SIZE gives the item offset of a page.
     */
    protected static final int PAGE_SIZE = 5;

    /**
     * Index of the last page asked for, not an item count: onRefresh resets it to 0 and onLoadMore
     * bumps it before asking for item offset offset*PAGE_SIZE, so the second page starts at 1*5 =
     * 5.
     */
    public int offset = 0;
    /**
     * Lowercased search text, or null when the box is empty; sent with every list request, both
     * refreshes and later pages.
     */
    public String query = null;
    /**
     * Bounds of the date filter in whole seconds since the epoch, rebuilt by setupDateBeginDateEnd
     * before each request; null means no bound on that side.
     */
    private Long dateBegin = null;
    private Long dateEnd = null;

    /**
     * Event ID of the last tap or of the eventID argument. The sign-in, ticket and code-16 results
     * reload the event from the database by this ID, so it must still name the event the user
     * picked when they return.
     */
    private int lastEventClickedID = 0;
    /** An event to open once the list has stored it (after sign-in the stored events are cleared). */
    private int eventToOpen = 0;

    /**
     * Ticket token kept from the check that follows the EventbriteActivity auth result; reused by
     * loadEventFlow and by the buy result (request 405), and set back to null on a 406 answer.
     */
    private String ebToken = null;

    private View rootView;
    private RecyclerView recyclerView;
    private EventsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private View layoutLogin;
    private Button buttonLogin;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mSwipeRefreshLayout;
    private MaterialSearchView searchView;

    /**
     * Host activity, cast once in onCreate and read throughout for its user, tool, tracking and
     * coordinatorLayout.
     */
    private MainActivity activity;
    private GlobalContents globalContents;
    private DatabaseHelper dh;
    /**
     * Stays null if the lookup in onCreate fails; loadEventFlow then asks the helper for it again,
     * while the onActivityResult branches use it as is.
     */
    private Dao<Event, Integer> eventDao;

    private View layoutNoContent;
    /**
     * Last list loaded, from the database in onResume or from a list response. After an appended
     * page it holds only that page, not everything the adapter shows.
     */
    private List<Event> events = null;
    private EventListFilterActivity.Type filterType = EventListFilterActivity.Type.ALL_EVENTS;
    /**
     * A chosen day in milliseconds, or -1 when unset; when set it takes precedence over filterType
     * in setupDateBeginDateEnd.
     */
    private long filterDate = -1;

    /**
     * Shared by doJumpDirectlyToEvent and refreshEvent and dismissed by their result handlers;
     * doJumpDirectlyToEvent reuses an existing one, refreshEvent always replaces it.
     */
    private ProgressDialog progressDialog;

    /**
     * Passcode accepted in the passcode dialog; handed to EventEnrollmentActivity when the event
     * is not approved.
     */
    private String accessCode = null;

    /**
     * Event waiting for its tool to load. toolLoaded opens it and toolError clears it; while it is
     * null, a tool load started by onRefresh only dismisses the dialog.
     */
    private Event selectedEvent = null;

    /**
     * Static, so it is shared by every instance of this fragment in the process: once the first
     * event has been opened automatically, a new instance will not do it again until the sign-in
     * branch of checkMultiEvents resets it.
     */
    private static boolean checkedMultiEvents;

    /**
     * Resolves the database helper, event DAO and global contents before any view exists. The
     * eventID comes from the arguments first and from saved state only when no arguments were
     * given; 0 means there is nothing to open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        dh = ContentHelper.getDbHelper(activity);
        try {
            eventDao = dh.getEventDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        globalContents = GlobalContents.getGlobalContents(activity);

        if (getArguments() != null) {
            lastEventClickedID = getArguments().getInt("eventID", 0);
        } else if (savedInstanceState != null) {
            lastEventClickedID = savedInstanceState.getInt("eventID", 0);
        }
    }

    /**
     * Registers for bus events, then installs a fresh adapter. When no list is held (first start,
     * or after onStop emptied it) the stored events are read off the main thread and shown;
     * otherwise the held list is shown at once and a forced refresh follows.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("EventListFragment", "Registered to bus");
        EventBusHelper
                .register(EventBus.getDefault(), this);
        // configureAdapter needs recyclerView, so onViewCreated must have run before this point.
        configureAdapter();

        if (events == null || events.size() == 0 || adapter == null) {
            // The placeholder marks this load: if a list response replaces events before the query
            // finishes, the identity check in onPostExecute keeps that newer response instead of
            // overwriting it with stored rows.
            final List<Event> placeholder = new ArrayList<>();
            events = placeholder;
            new AsyncTask<String, String, String>() {
                private List<Event> stored;

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // Runs off the main thread. The stored list is handed to events in
                        // onPostExecute on the main thread.
                        Dao<Event, Integer> dao = dh.getEventDao();
                        QueryBuilder<Event, Integer> query = dao.queryBuilder();
                        // Rows come back in ascending pos order, which is the order the list shows
                        // them.
                        query.orderBy("pos", true);
                        stored = dao.query(query.prepare());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
    
                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (events == placeholder && stored != null) {
                        events = stored;
                    }
                    // Skips all UI work when recyclerView was never set, so only the events field
                    // is updated then.
                    if (recyclerView != null) {
                        if(adapter == null) {
                            adapter = new EventsAdapter(activity);
                            recyclerView.setAdapter(adapter);
                        }
                        if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
                        adapter.setDataList(events);
                        layoutNoContent.setVisibility(View.GONE);
                        // An empty store forces a network refresh; with stored rows UpdateManager
                        // decides whether one is due.
                        if (events == null || events.size() == 0) {
                            verifyAndRefresh(true);
                        } else {
                            verifyAndRefresh(false);
                        }
                        // Safe to call on every load, since setupEndlessScroll removes the old
                        // scroll listeners before adding its own.
                        setupEndlessScroll();
                    }
                }
            }.execute();
        } else {
            // The held list is shown as it stands, with the empty view only when it has no items,
            // and a refresh is always forced afterwards.
            adapter.setDataList(events);
            if(events.size() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
            }
    
            setupEndlessScroll();
            verifyAndRefresh(true);
        }
    }
    
    /**
     * Queues onRefresh 250 ms later when force is set or UpdateManager.shouldUpdate reports that
     * events are due. The Handler is bound to the calling thread's looper; every caller in this
     * class runs on the main thread, so the refresh does too.
     */
    public void verifyAndRefresh(boolean force) {
        // Verificar se devemos carregar todos os eventos
        boolean shouldUpdate = UpdateManager.shouldUpdate("events", getActivity());
        if (shouldUpdate || force) {
            // atualizar após um breve atraso
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);
        }
    }

    /**
     * Pairs with the register in onResume: list, tool and event results that arrive while paused
     * are not delivered to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper
                .unregister(EventBus.getDefault(), this);
    }

    /**
     * Empties the held list in place and detaches the adapter, so the next onResume takes the
     * reload path and reads the stored events again.
     */
    @Override
    public void onStop() {
        if(events != null) {
            events.clear();
        }
        if(adapter != null) {
            adapter.setDataList(null);
        }
        if (recyclerView != null) recyclerView.setAdapter(null);
        
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only inflates the layout; all view lookups happen in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_list, container, false);
    }

    /**
     * Wires the list, the pull-to-refresh layout and the empty-state texts. For a signed-out user
     * the login banner stays visible and its button starts sign-in with request 6 and no event.
     * When an eventID was handed in, that event's flow starts at once; otherwise a forced refresh
     * is queued.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        setHasOptionsMenu(true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutLogin = view.findViewById(R.id.layoutLogin);
        buttonLogin = (Button) view.findViewById(R.id.buttonLogin);

        layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        mSwipeRefreshLayout.setScrollView(recyclerView);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mSwipeRefreshLayout);

        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        imageBig.setText(R.string.md_view_agenda);
        imageSmall.setText(R.string.md_event);
        textTitle.setText(R.string.text_no_content_events_title);
        textMessage.setText(R.string.text_no_content_events_message);

        layoutNoContent.setVisibility(View.GONE);

        if(activity.user != null) {
            layoutLogin.setVisibility(View.GONE);
        } else {
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSignInActivityForResult(activity, 6, 0);
                }
            });
        }

        // If the event is not stored yet, loadEventFlow keeps its ID in eventToOpen and it opens
        // after a later list response has been saved.
        if (lastEventClickedID != 0) {
            loadEventFlow(lastEventClickedID);
        } else {
            verifyAndRefresh(true);
        }
    }

    /**
     * Creates a new adapter on every call and gives it any held list. The click handler chooses
     * the path for a tapped event.
     */
    private void configureAdapter() {
        adapter = new EventsAdapter(activity);
        recyclerView.setAdapter(adapter);
        if (events != null) {
            adapter.setDataList(events);
        }
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<EventsAdapter.ViewHolder>() {

            @Override
            public void onItemClick(View view, EventsAdapter.ViewHolder holder) {
                final Event event = holder.event;

                // When both checkLevel tests pass, the ticket, passcode and enrollment checks are
                // skipped and the event's tool is loaded straight away.
                if(Person.checkLevel(event.getSystemLevel(), 8) && Person.checkLevel(event.getCompanyLevel(), 4)) {
                    // se o usuario for organizador
                    doJumpDirectlyToEvent(event);
                } else {
                    // Stored before sign-in so the sign-in result and later ticket results can
                    // find this event; the ID also travels to SignInActivity as an extra.
                    lastEventClickedID = event.getEventID();
                    if(activity.user == null) {
                        startSignInActivityForResult(activity, 6, event.getEventID());
                    } else {
                        // se o usuario nao for organizador
                        loadEventFlow(lastEventClickedID);
                    }
                }
            }
        });
    }

    /**
     * Restarts paging from the first page: the spinner shows, offset goes back to 0 and the date
     * bounds are rebuilt from the current filter. A tool reload is posted first; if the fragment
     * is detached, getActivity() is null and the exception is swallowed so the list request still
     * goes out. The list request carries a null offset, and its answer arrives in onEventList.
     */
    @Override
    public void onRefresh() {
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        offset = 0;

        setupDateBeginDateEnd();

        try {
            EventBus.getDefault()
                    .post(new CompanyService.LoadToolEvent(getActivity().getApplicationContext()));
        } catch (Exception e) {
        }

        EventBus.getDefault()
                .post(new EventService.LoadEventsEvent(activity.user, query, dateBegin, dateEnd, PAGE_SIZE, null));
    }

    /**
     * Returns the start of the current day in GMT: a calendar at the current instant with hour,
     * minute, second and millisecond set to their minimums, all 0. Called at 15:30 GMT it yields
     * 00:00:00.000 GMT of that day, not local midnight.
     */
    public Calendar getFreshCalendar() {
        final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(
                "GMT"));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

        return cal;
    }

    /**
     * Turns the filter into second-based bounds for the list request. Both bounds are cleared
     * first, so a value from an earlier filter never leaks into the next request.
     */
    public void setupDateBeginDateEnd() {
        dateBegin = null;
        dateEnd = null;

        // A chosen date wins over the type. setTimeInMillis replaces the zeroed time, so dateBegin
        // is filterDate/1000 with the fraction dropped (86_400_500 gives 86400) and dateEnd stays
        // null.
        if (filterDate != -1) {
            Calendar calendar = getFreshCalendar();
            calendar.setTimeInMillis(filterDate);

            dateBegin = calendar.getTimeInMillis() / 1000;
        } else {
            Calendar calendar = getFreshCalendar();

            // With D as today's GMT midnight in seconds: TODAY is D to D+86400, TOMORROW is
            // D+86400 to D+172800, NEXT_EVENTS has only the lower bound D and PAST_EVENTS only the
            // upper bound D; ALL_EVENTS sends neither.
            switch (filterType) {
                case ALL_EVENTS:
                    dateBegin = null;
                    dateEnd = null;
                    break;
                case TODAY:
                    dateBegin = calendar.getTimeInMillis() / 1000;
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    dateEnd = calendar.getTimeInMillis() / 1000;
                    break;
                case TOMORROW:
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    dateBegin = calendar.getTimeInMillis() / 1000;
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    dateEnd = calendar.getTimeInMillis() / 1000;
                    break;
                case NEXT_EVENTS:
                    dateBegin = calendar.getTimeInMillis() / 1000;
                    break;
                case PAST_EVENTS:
                    dateEnd = calendar.getTimeInMillis() / 1000;
                    break;
            }
        }
    }

    /**
     * Handles every list response, first page or later. A null body leads to the error paths
     * below; a body replaces events and is either shown as a new list or appended. Afterwards the
     * received events are written to the database on a later main-thread turn, and only then are
     * checkMultiEvents and any pending eventToOpen run, so loadEventFlow can find the saved rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventList(final EventService.EventListEvent ev) {
        // body() is null for a failed or non-successful response; offset tells whether the failure
        // was for the first page or a later one.
        if(ev.response.body() == null) {
            if(offset == 0) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                layoutNoContent.setVisibility(View.VISIBLE);
            } else {
                if(events != null && events.size() > ((offset+1)*PAGE_SIZE) && adapter.getItemCount() <= (offset*PAGE_SIZE)) {
                    // On a failed page load, re-shows the slice of the current list for this page
                    // instead of new data, and only when the list already holds more than
                    // (offset+1)*PAGE_SIZE items and the adapter does not show them yet. With
                    // offset 2 and PAGE_SIZE 5 that is items 10 to 14, which needs at least 16 items.
                    List<Event> page = new ArrayList<>(events.subList((offset*PAGE_SIZE), ((offset+1)*PAGE_SIZE)));
                    int oldSize = adapter.getItemCount();
                    adapter.appendToDataList(page);
                    adapter.notifyItemRangeInserted(oldSize, page.size());
                } else {
                    SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                    layoutNoContent.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // events now holds only this response's items, which the checks below show or append.
            events = ev.response.body();

            // A refresh asks for its page with no offset. Its answer can come after a next page was asked for, when the
            // list already shows that page (the list opens with two refreshes), and then the list stays as it is.
            boolean firstPage = ev.response.raw().request().url().queryParameter("offset") == null;
            if (firstPage && offset == 0) {
                adapter.setDataList(events);
                if(events.size() == 0) {
                    layoutNoContent.setVisibility(View.VISIBLE);
                } else {
                    layoutNoContent.setVisibility(View.GONE);
                }
            } else if (!firstPage) {
                // Items are added after what is shown and only the new range is announced: with 5
                // shown and a page of 5, positions 5 to 9 are inserted.
                int oldSize = adapter.getItemCount();
                adapter.appendToDataList(events);
                adapter.notifyItemRangeInserted(oldSize, events.size());
            }
        }
        // The spinner stops for every outcome, success or failure.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);

        // Posted to the main looper (the subscriber runs on MAIN), so saving runs after this
        // handler returns; the inner post then runs the follow-up steps only after every event of
        // the response has been saved.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Stops when the fragment has been detached or the request failed; nothing is
                // saved then.
                if (getActivity() == null || ev.response.body() == null) {
                    return;
                }

                List<Event> eventList = ev.response.body();
                for (Event event : eventList) {
                    event.saveToBD(getActivity());
                }

                new Handler(getActivity().getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                checkMultiEvents();
                                if (eventToOpen != 0) {
                                    int eventID = eventToOpen;
                                    eventToOpen = 0;
                                    loadEventFlow(eventID);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Replaces any scroll listeners with one that asks for the next page near the end of the list.
     * A total that is not a multiple of PAGE_SIZE means the last page came back short, so nothing
     * more is asked for: 10 items go on, 12 items stop.
     */
    public void setupEndlessScroll() {
        if (recyclerView != null) {
            recyclerView
                    .clearOnScrollListeners();
            recyclerView
                    .addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            if (totalItemsCount % PAGE_SIZE != 0) {
                                return;
                            }

                            // The null check holds back requests until onViewCreated has set the
                            // refresh layout; the bounds are rebuilt so a later page uses the same
                            // filter as the first.
                            if (mSwipeRefreshLayout != null) {
                                setupDateBeginDateEnd();

                                // ++offset runs before the multiply: from offset 0 the request
                                // asks for items starting at 5, and offset stays 1 for the next
                                // call.
                                EventBus.getDefault().post(new EventService.LoadEventsEvent(activity.user, query, dateBegin, dateEnd, PAGE_SIZE, ++offset*PAGE_SIZE));
                                mSwipeRefreshLayout.setRefreshing(true);
                            }
                        }
                    });
        }
    }
    
    /**
     * Routes every screen result by request code: voice search, code 16, the filter (11), code 1,
     * sign-in (6 or 8), ticket auth (402) and ticket purchase (405). Branches that reload an event
     * use lastEventClickedID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Only the first recognizer match is used, and it is placed in the search box without
            // submitting it.
            if ((matches != null) && (matches.size() > 0)) {
                String searchWrd = matches.get(0);

                if (!TextUtils.isEmpty(searchWrd)) {
                    if(searchView != null) {
                        searchView.setQuery(searchWrd, false);
                    }
                }
            }
        } else if (requestCode == 16) {
            // Only result 16 opens the event, and it goes straight to the tool load, skipping the
            // ticket and passcode checks.
            if (resultCode == 16) {
                Event event = null;
                try {
                    event = eventDao.queryForId(lastEventClickedID);
                } catch (SQLException e) {
                    return;
                }

                doJumpDirectlyToEvent(event);
            }
        } else if (requestCode == 11) {
            // Result 111 carries the new filter. Invalidating the menu makes onCreateOptionsMenu
            // pick the active or inactive filter menu, and onRefresh restarts from the first page
            // with the new bounds.
            if(resultCode == 111) {
                filterDate = data.getExtras().getLong("date", -1);
                filterType = (EventListFilterActivity.Type) data.getExtras().get("type");

                activity.invalidateOptionsMenu();
                onRefresh();
            }
        } else if (requestCode == 1) {
            // caso a sessao tenha sido invalidada
            if(resultCode == 100) {
                // Result 100 posts an UnauthorizedEvent for other subscribers and rebuilds the
                // menu.
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                activity.invalidateOptionsMenu();
            }
        } else if (requestCode == 6 || requestCode == 8) {
            // Any result other than 106 brings back the login banner and its button, even if it
            // was hidden before.
            if(resultCode != 106) {
                layoutLogin.setVisibility(View.VISIBLE);
                buttonLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSignInActivityForResult(activity, 6, 0);
                    }
                });
            } else {
                // On 106 the signed-in user is read back, the list is refreshed for that user, the
                // banner is hidden and the host's tabs are rebuilt once a user is present.
                activity.user = globalContents.getAuthenticatedUser();
                activity.invalidateOptionsMenu();

                onRefresh();

                if(layoutLogin != null) layoutLogin.setVisibility(View.GONE);
                activity.user = globalContents.getAuthenticatedUser();

                if(activity.user != null)
                    activity.refreshTabs();
            }
        } else if (requestCode == 402) {
            // 402 follows the auth step offered by loadEventFlow's dialog: a cancelled result
            // shows a toast, anything else sends the returned code to the ticket check.
            if(resultCode == Activity.RESULT_CANCELED) {
                ToastHelper
                        .make(R.string.toastSigninEventbrite, activity);
            } else {
                String code = data.getStringExtra("code");

                try {
                    final Event event = eventDao.queryForId(lastEventClickedID);
                    if(event != null) {
                        final ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        // The code goes in with false as the third argument, unlike the other
                        // ticket checks here, which pass true. A 200 is read from data[0]: status
                        // placed continues to flowNext, anything else keeps data[0].ebToken and
                        // opens the buy screen under request 405; 406 drops the token; other codes
                        // and no connection show the network error.
                        event.ticket(activity.user.getTokenID(), code, false, new DefAPI(new Delegate() {
                            @Override
                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String responseBody) {
                                progressDialog.dismiss();

                                if(hasInternet) {

                                    switch (response.code()) {
                                        case 200:
                                            boolean boughtTicket = false;
                                            try {
                                                JSONArray data = jsonObject.getJSONArray("data");
                                                // If data, status or ebToken is missing, the
                                                // JSONException skips the remaining assignments, so
                                                // boughtTicket may stay false and ebToken keeps its
                                                // previous value.
                                                boughtTicket = data.getJSONObject(0).getString("status").equals("placed");
                                                ebToken = data.getJSONObject(0).getString("ebToken");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if(boughtTicket) {
                                                flowNext(event);
                                            } else {
                                                Intent intent = new Intent(activity, EventbriteActivity.class);
                                                intent.putExtra("type", "buy");
                                                intent.putExtra("eventID", event.getEventID());
                                                startActivityForResult(intent, 405);
                                                activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                                            }
                                            break;
                                        case 406:
                                            ebToken = null;
                                            ToastHelper.make(R.string.toastTicketAlreadyInUse, activity);
                                            break;
                                        default:
                                            SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                            break;
                                    }
                                } else {
                                    SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                }
                            }

                            @Override
                            public Context getContext() {
                                return null;
                            }
                        }));
                    }
                } catch (SQLException e) { }
            }
        } else if (requestCode == 405) {
            // 405 follows the buy screen. The event is read before the result is checked, and only
            // RESULT_OK goes on; the ticket check is then repeated with the token kept from the
            // 402 step.
            final Event event;
            try {
                event = eventDao.queryForId(lastEventClickedID);
                if(resultCode != Activity.RESULT_OK) {
                    return;
                }
            } catch (SQLException e) {
                return;
            }

            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            event.ticket(activity.user.getTokenID(), ebToken, true, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String responseBody) {
                    progressDialog.dismiss();

                    if(hasInternet) {
                        switch (response.code()) {
                            case 200:
                                boolean boughtTicket = false;
                                try {
                                    JSONArray data = jsonObject.getJSONArray("data");
                                    boughtTicket = data.getJSONObject(0).getString("status").equals("placed");
                                } catch (JSONException e) {
                                }
                                // Here a status other than placed shows an error instead of
                                // opening the buy screen again.
                                if(boughtTicket) {
                                    flowNext(event);
                                } else {
                                    SnackbarHelper.error(rootView, R.string.snackbar_text_network_error);
                                }
                                break;
                            case 406:
                                ebToken = null;
                                ToastHelper.make(R.string.toastTicketAlreadyInUse, activity);
                                break;
                            default:
                                SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                break;
                        }
                    } else {
                        SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                    }
                }

                @Override
                public Context getContext() {
                    return null;
                }
            }));
        }
    }

    /**
     * Inflates the filter menu whose look reflects whether any filter is set, then binds the
     * host's search view to the menu's search item. Typed text is lowercased into query and a
     * refresh is debounced; clearing the box drops the query and refreshes at once; submitting
     * hides the keyboard, cancels the pending refresh and refreshes now.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (filterDate == -1 && filterType == EventListFilterActivity.Type.ALL_EVENTS) {
            inflater.inflate(R.menu.filter_inactive, menu);
        } else {
            inflater.inflate(R.menu.filter_active, menu);
        }

        searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        MenuItem item = menu.findItem(R.id.search);
        searchView.setMenuItem(item);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            // lastTimestamp, handler and runnable belong to this listener, so they are replaced
            // each time the menu is rebuilt.
            private long lastTimestamp = 0;
            private Handler handler = new Handler(Looper.getMainLooper());
            private Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // On the first run lastTimestamp is 0, so it records the time and runs again a
                    // second later; that run sees a gap of about 1000 ms, over 2 ms, and
                    // refreshes. lastTimestamp is not reset, so later text changes refresh on the
                    // first run, one second after the last keystroke.
                    long currentTimestamp = (new Date()).getTime();

                    if (lastTimestamp != 0 && ((currentTimestamp - lastTimestamp) > 2)) {
                        onRefresh();
                    } else {
                        lastTimestamp = currentTimestamp;

                        handler.postDelayed(this, 1000);
                    }
                }
            };

            @Override
            public boolean onQueryTextSubmit(String query) {
                GlobalContents.dismissKeyboard(getActivity());

                handler.removeCallbacks(runnable);
                onRefresh();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    query = newText.toLowerCase();

                    // Each keystroke cancels the pending run and schedules a new one, so typing
                    // quickly sends only one request.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1000);
                } else {
                    query = null;
                    onRefresh();
                }

                return true;
            }
        });
        searchView.setVoiceSearch(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both need onCreateOptionsMenu to have run first, since searchView is only set there.
     */
    public boolean isSearchOpen() {
        return searchView.isSearchOpen();
    }

    public void closeSearch() {
        searchView.closeSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the filter item is handled here; it opens the filter screen with the current date
        // and type, and the choice comes back through request 11.
        switch (item.getItemId()) {
            case R.id.filter:
                Intent intent = new Intent(getActivity(), EventListFilterActivity.class);
                intent.putExtra("date", filterDate);
                intent.putExtra("type", filterType);
                startActivityForResult(intent, 11);

                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Acts only when the host's tool says the app is not multi-event. Without a signed-in user it
     * starts sign-in and resets the shared flag; with a user and a non-empty list it opens the
     * first event once, the static flag stopping repeats across list responses and fragment
     * instances. Called after each successful list response has been saved.
     */
    public void checkMultiEvents() {
        // redirecionar se tool=multieventos=0 e usuario=null
        if (activity == null) {
            // Re-reads the host when the field is unset; if the fragment is detached both stay
            // null and nothing happens.
            activity = (MainActivity) getActivity();
        }

        if (activity != null && activity.tool != null) {
            if (!activity.tool.isMultipleEvents() && activity.user == null) {
                startSignInActivityForResult(activity, 6, 0);
                checkedMultiEvents = false;
            } else if (!activity.tool.isMultipleEvents() && events != null && events.size() > 0 && !checkedMultiEvents) {
                loadEventFlow(events.get(0).getEventID());
                checkedMultiEvents = true;
            }
        }
    }

    /**
     * Starts SignInActivity from the fragment so the result comes back to this onActivityResult
     * under requestCode; eventID 0 means no event goes along. The parameter shadows the activity
     * field.
     */
    private void startSignInActivityForResult(MainActivity activity, int requestCode, int eventID) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("eventID", eventID);
        startActivityForResult(intent, requestCode);

        GlobalContents.slideTransitionBegin(activity);
    }

    /**
     * Reads the event from the database and picks the first step of opening it. A ticketed event
     * that is not approved needs a placed ticket before flowNext; every other stored event goes to
     * flowNext directly. The ticket path reads activity.user's token, so it expects a signed-in
     * user.
     */
    private void loadEventFlow(int eventID) {
        try {
            if(eventDao == null) {
                eventDao = dh.getEventDao();
            }
            final Event event = eventDao.queryForId(eventID);
            if(event != null) {
                lastEventClickedID = eventID;

                // Approval is the string "1"; any other value counts as not approved.
                if(event.isRequiresTicket() && !event.getApproved().equals("1")) {
                    // With no kept token the check is sent with an empty code. Only a 200 whose
                    // data[0].status is placed goes on to flowNext; any other code, a parse error
                    // or no connection leads to the dialog that offers the auth step under request
                    // 402.
                    if(ebToken == null) {
                        final ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        event.ticket(activity.user.getTokenID(), "", true, new DefAPI(new Delegate() {
                            @Override
                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String responseBody) {
                                progressDialog.dismiss();
                                
                                boolean authorizeWithEventbrite = true;

                                if(hasInternet) {
                                    switch (response.code()) {
                                        case 200:
                                            boolean boughtTicket = false;
                                            try {
                                                JSONArray data = jsonObject.getJSONArray("data");
                                                boughtTicket = data.getJSONObject(0).getString("status").equals("placed");
                                            } catch (JSONException e) {
                                            }
                                            if(boughtTicket) {
                                                authorizeWithEventbrite = false;
                                            }
                                            break;
                                    }
                                }
                                if (authorizeWithEventbrite) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.eventbriteDialogTitle)
                                            .setMessage(R.string.eventbriteDialogMessage)
                                            .setPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(activity, EventbriteActivity.class);
                                                    intent.putExtra("type", "auth");
                                                    intent.putExtra("eventID", event.getEventID());
                                                    startActivityForResult(intent, 402);
                                                    activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                                                }
                                            })
                                            .setNegativeButton(R.string.buttonCancel, null)
                                            .create().show();
                                    return;
                                } else {
                                    flowNext(event);
                                    return;
                                }
                            }

                            @Override
                            public Context getContext() {
                                return null;
                            }
                        }));
                    } else {
                        // With a token from an earlier auth step the check is repeated with it: a
                        // 200 without placed opens the buy screen under request 405, and 406 drops
                        // the token so the next tap starts over with the empty-code check.
                        final ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(getString(R.string.progress_looking_for_ticket));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        event.ticket(activity.user.getTokenID(), ebToken, true, new DefAPI(new Delegate() {
                            @Override
                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String responseBody) {
                                progressDialog.dismiss();

                                if(hasInternet) {
                                    switch (response.code()) {
                                        case 200:
                                            boolean boughtTicket = false;
                                            try {
                                                JSONArray data = jsonObject.getJSONArray("data");
                                                boughtTicket = data.getJSONObject(0).getString("status").equals("placed");
                                            } catch (JSONException e) {
                                            }
                                            if(boughtTicket) {
                                                flowNext(event);
                                            } else {
                                                Intent intent = new Intent(activity, EventbriteActivity.class);
                                                intent.putExtra("type", "buy");
                                                intent.putExtra("eventID", event.getEventID());
                                                startActivityForResult(intent, 405);
                                                activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                                            }
                                            break;
                                        case 406:
                                            ebToken = null;
                                            ToastHelper.make(R.string.toastTicketAlreadyInUse, activity);
                                            break;
                                        default:
                                            SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                            break;
                                    }
                                } else {
                                    SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                }
                            }

                            @Override
                            public Context getContext() {
                                return null;
                            }
                        }));
                    }
                } else {
                    flowNext(event);
                }
            } else {
                // Only a missing row sets eventToOpen; a database error ends in the empty catch
                // with nothing opened or queued.
                eventToOpen = eventID;
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Handles the passcode and approval step. A private event that is not approved asks for its
     * passcode, unless enrollment has ended or five wrong tries are stored. A public or approved
     * event opens at once when approved and filled, after setting the user's level from the event;
     * otherwise refreshEvent fetches the latest copy to decide. A non-numeric enrollment end ends
     * flowNext through the outer catch; a non-numeric level falls back to 0.
     */
    private void flowNext(final Event event) {
        try {
            if (!event.isPublic() && !event.getApproved().equals("1")) {
                // Reset for each attempt, so the dismiss listener refreshes only after this
                // dialog's own check succeeds.
                accessCodeGiven = false;

                Calendar dateEnd = new GregorianCalendar();
                final Calendar now = new GregorianCalendar();

                // Check if the enrollment period has ended
                dateEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
                // Setting the zone after the instant does not move it, and the comparison uses
                // epoch milliseconds, so the zone does not change the result; an end of "120"
                // becomes 120000 ms.
                dateEnd.setTimeZone(TimeZone.getDefault());
                now.setTimeZone(TimeZone.getDefault());
                if (now.getTimeInMillis() >= dateEnd.getTimeInMillis()) {
                    SnackbarHelper.make(rootView, R.string.toastEnrollmentEnd);
                } else {
                    activity.tracking.track(new Tracking.Data(event.getEventID(), "screen/passcode", 0, new Date().getTime()));

                    final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_password, null);

                    // OK gets a null listener here and a real one in onShow; replacing the
                    // button's click listener after the dialog is shown keeps it open on a wrong
                    // or empty passcode.
                    final AlertDialog askPassword = new AlertDialog.Builder(activity)
                            .setTitle(R.string.passwordDialogTitle)
                            .setView(layout)
                            .setPositiveButton("OK", null)
                            .setNegativeButton(getString(R.string.buttonCancel), null)
                            .setCancelable(false)
                            .create();

                    final AlertDialog blocked = new AlertDialog.Builder(activity)
                            .setTitle(R.string.passwordBlocked)
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .create();

                    final MaterialEditText password = (MaterialEditText) layout.findViewById(R.id.editPassword);
                    final Button requestPassword = (Button) layout.findViewById(R.id.buttonRequestPassword);

                    final ContentHelper contentHelper = ContentHelper.getContentHelper(activity);

                    askPassword.setOnShowListener(new DialogInterface.OnShowListener() {

                        // Read when the listener is created, then counted up on each 403 and saved
                        // back, so the count survives closing the dialog.
                        int tries = contentHelper.getTriesForPassword(activity, event);

                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button positive = askPassword.getButton(AlertDialog.BUTTON_POSITIVE);
                            Button negative = askPassword.getButton(AlertDialog.BUTTON_NEGATIVE);

                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Spaces at the ends and every dot are removed: " 12.34 " is
                                    // sent as "1234".
                                    final String passwordGiven = password.getText().toString().trim().replace(".", "");

                                    if (passwordGiven.length() == 0) {
                                        password.setError(getString(R.string.errTextTooShort));
                                    } else {
                                        ProgressDialog progressDialog = new ProgressDialog(activity);
                                        progressDialog.setMessage(getString(R.string.progress_please_wait));
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();

                                        Delegate delegate = new Delegate() {
                                            @Override
                                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String responseBody) {
                                                progressDialog.dismiss();
                                                if (hasInternet) {
                                                    switch (response.code()) {
                                                        case 200:
                                                            // accessCodeGiven and the stored correct-password
                                                            // mark must both be set for the dismiss listener to
                                                            // refresh the event; accessCode is kept for the
                                                            // enrollment screen.
                                                            accessCodeGiven = true;
                                                            contentHelper.setHasGivenCorrectPassword(activity, event);
                                                            askPassword.dismiss();
                                                            accessCode = passwordGiven;
                                                            break;
                                                        case 403:
                                                            password.setError(getString(R.string.passwordIncorrect));

                                                            // With 3 stored tries, two more wrong answers reach
                                                            // 5, which closes the dialog and shows the blocked
                                                            // one; the next flowNext finds 5 and shows it again.
                                                            tries++;
                                                            contentHelper.setTriesForPassword(activity, event, tries);
                                                            // After a wrong passcode the button to request one
                                                            // by e-mail appears.
                                                            requestPassword.setVisibility(View.VISIBLE);

                                                            if (tries == 5) {
                                                                askPassword.dismiss();
                                                                blocked.show();
                                                            }

                                                            break;
                                                        // Any other code, or no connection below, closes the
                                                        // dialog with a network error; accessCodeGiven stays
                                                        // false, so nothing follows.
                                                        default:
                                                            SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                                            askPassword.dismiss();
                                                            break;
                                                    }
                                                } else {
                                                    SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
                                                    askPassword.dismiss();
                                                }
                                            }

                                            @Override
                                            public Context getContext() {
                                                return activity;
                                            }
                                        };
                                        DefAPI defAPI = new DefAPI(delegate);
                                        event.checkAccessCode(activity.user.getTokenID(), passwordGiven, defAPI);
                                    }
                                }
                            });

                            negative.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    askPassword.dismiss();
                                }
                            });

                            requestPassword.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens a chooser for a message to the event's address, with
                                    // subject and body built from the event name.
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setData(Uri.parse("mailto:"));
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{event.getEmail()});
                                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.subjectRequestPassword), event.getName()));
                                    intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.messageRequestPassword), event.getName()));
                                    startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
                                }
                            });
                        }
                    });

                    askPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs on every dismiss, including cancel, blocked and errors; only a
                            // success in this dialog passes both checks and triggers refreshEvent.
                            if (globalContents.hasGivenCorrectPassword(event) && accessCodeGiven == true) {
                                refreshEvent(event);
                            }
                        }
                    });

                    // Checked again here so a stored count of 5 or more shows the blocked dialog
                    // without offering the passcode box.
                    int tries = contentHelper.getTriesForPassword(activity, event);
                    if (tries >= 5) {
                        blocked.show();
                    } else {
                        askPassword.show();
                    }
                }
            } else {
                if (event.getApproved().equals("1") && event.isFilled()) {
                    // Approved and filled events skip enrollment: the user is refreshed for the
                    // event and given its level before the tool load.
                    activity.user.refresh(event, activity);

                    try {
                        activity.user.setLevel(Integer.parseInt(event.getLevel()));
                    } catch (Exception e) {
                        activity.user.setLevel(0);
                    }

                    doJumpDirectlyToEvent(event);
                } else {
                    // Not approved, or approved but not filled: the server copy decides in
                    // onRefreshedEvent between enrollment and opening.
                    refreshEvent(event);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts loading the event's tool and remembers the event in selectedEvent; the wait ends in
     * toolLoaded, which opens it, or toolError, which forgets it. The progress dialog is created
     * once and reused by later calls.
     */
    private void doJumpDirectlyToEvent(Event event) {
        selectedEvent = event;

        // carregar tool do evento
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Tool.refreshTool(event.getEventID(), activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolLoaded(CompanyService.ToolLoadedEvent ev) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (selectedEvent != null) {
            // pre-carregar speakers
            preloadSpeakers(selectedEvent);

            // pre-carregar palestras
            preloadSchedule(selectedEvent);

            // pre-carregar networking
            preloadNetworking(selectedEvent);

            // ir para a activity do evento
            globalContents.setCurrentEvent(selectedEvent);
            globalContents.storeCurrentEventForSession();
            Intent intent = new Intent(activity, EventActivity.class);
            activity.startActivity(intent);
            // Finishing the host ends this screen, so the list is gone once the event screen is
            // up.
            activity.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolError(CompanyService.CompanyErrorEvent ev) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        selectedEvent = null;

        SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Set only when the passcode check returns 200 and reset at the start of each flowNext; read
     * by the passcode dialog's dismiss listener.
     */
    private boolean accessCodeGiven;

    /**
     * Fetches the latest copy of one event; the answer comes to onRefreshedEvent or
     * onRefreshedEventError. It needs the view, since it starts the pull-to-refresh spinner, and
     * it replaces progressDialog with a new dialog that those handlers dismiss.
     */
    public void refreshEvent(Event event) {
        mSwipeRefreshLayout.setRefreshing(true);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault()
                .post(new EventService.LoadEvent(activity.user, event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedEvent(EventService.EventLoaded ev) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Event event = ev.response.body();

        if (event == null) {
            SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
        } else {
            event.saveToBD(activity);

            if (event.getApproved().equals("1") && event.isFilled()) {
                doJumpDirectlyToEvent(event);
            } else {
                Calendar dateEnd = new GregorianCalendar();
                final Calendar now = new GregorianCalendar();

                // Check if the enrollment period has ended
                dateEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
                dateEnd.setTimeZone(TimeZone.getDefault());
                now.setTimeZone(TimeZone.getDefault());
                // The !approved test means an approved event is never stopped by the end date,
                // even when it has passed.
                if (now.getTimeInMillis() >= dateEnd.getTimeInMillis() && !event.getApproved().equals("1")) {
                    SnackbarHelper.make(rootView, R.string.toastEnrollmentEnd);
                } else {
                    GlobalContents.dismissKeyboard(activity);
                    Intent intent = new Intent(activity, EventEnrollmentActivity.class);
                    intent.putExtra("eventID", event.getEventID());
                    // Not approved: the accepted passcode goes along, null if none was given here.
                    // Approved but not filled: the enrollment screen is told to skip enrollment.
                    if (!event.getApproved().equals("1")) {
                        intent.putExtra("accessCode", accessCode);
                    } else {
                        intent.putExtra("skipEnrollment", true);
                    }
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedEventError(EventService.EventErrorEvent ev) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        SnackbarHelper.make(rootView, R.string.snackbar_text_network_error);
    }

    /**
     * Posts a people list load for the event with the current user; no handler in this class
     * receives its result.
     */
    private void preloadNetworking(Event event) {
        EventBus.getDefault()
                .post(new PersonService.LoadPeopleListEvent(activity.user, event, null, 200, 0, 0));
    }

    /**
     * Unlike the other preloads, this one sends the user's token rather than the user object.
     */
    private void preloadSpeakers(Event event) {
        EventBus.getDefault()
                .post(new SpeakerService.LoadSpeakerListEvent(activity.user.getTokenID(), event));
    }

    /**
     * Posted with the other preloads before EventActivity starts, so these loads are already under
     * way while it opens.
     */
    private void preloadSchedule(final Event event) {
        EventBus.getDefault()
                .post(new LectureService.LoadLectureListEvent(activity.user, event, false));
    }
}
