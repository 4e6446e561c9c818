/*
 * Shows a paged, searchable list of people for the current event or the current lecture and lets
 * the user check each person in or out. Requests go out as EventBus events to the service classes.
 * Replies come back on the main thread through the @Subscribe handlers, which fill the adapter,
 * advance the paging offset and update presence flags. Paging state (offset, counter, reachedEnd)
 * and the search query are shared by load, flush and handlePersonResponse, so every refresh or new
 * search resets them through flush before calling load. The fragment listens for events only
 * between onResume and onPause, and when the network fails it shows enrollments stored in the
 * local database instead.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PresenceAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.DelayedQueryTextListener;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PersonActivityLoader;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Acts as its own pull-to-refresh listener, so a swipe calls onRefresh, which drops any open
 * search and reloads from offset zero.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PresenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String PRESENCE_TITLE = "presenceTitle";
    /**
     * Argument key for a serialized PresenceFor value; if it is missing or null, presenceFor
     * becomes UNDEFINED and the hosting activity is finished.
     */
    public static final String PRESENCE_FOR = "presenceFor";
    /**
     * Page size sent with every request, the item count that must be reached before endless
     * scrolling asks for more, and the step by which offset advances.
     */
    public static final int LIMIT = 100;

    private PresenceAdapter adapter;
    private SwipeRefreshLayout mPullToRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SearchView searchView;

    private PresenceFor presenceFor = PresenceFor.UNDEFINED;

    /**
     * Index of the first person asked for by the next load; it is reset to 0 by flush.
     */
    private int offset = 0;
    /**
     * Pages handled since the last flush, used to compute the next offset.
     */
    private int counter = 0;
    /**
     * Set once the server returns an empty page, which stops endless scrolling until the next
     * flush.
     */
    private boolean reachedEnd = false;
    /**
     * Current search text; an empty string means the list is not filtered.
     */
    private String query = "";

    /**
     * Recreated on every resume and its bus registration is undone in onPause.
     */
    private PersonActivityLoader personActivityLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read which presence list to show from the arguments
        Bundle arguments = getArguments();
        if(arguments != null) {
            presenceFor = (PresenceFor) arguments.getSerializable(PRESENCE_FOR);
            if(presenceFor == null) presenceFor = PresenceFor.UNDEFINED;
        }
        // finish() does not end this method, so the view is still inflated and returned even when
        // the fragment is closing.
        if(presenceFor == PresenceFor.UNDEFINED) {
            // Close if no given object
            if(getActivity() != null) {
                getActivity().finish();
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_presence, container, false);

        // Vertical and not reversed; the same manager is handed to the endless scroll listener so
        // it can detect the last visible row.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        // Must run after recyclerView and layoutManager are assigned, because it attaches the
        // adapter and scroll listener to them.
        configureScrollListener();

        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        return rootView;
    }

    public void configureScrollListener() {

        // Each row's toggle passes its person and a status string straight to togglePresence.
        adapter = new PresenceAdapter(GlobalContents.getGlobalContents(getActivity()),
            new PresenceAdapter.OnToggleClick() {
                @Override
                public void click(final Person person, final String status) {
                    togglePresence(person, status);
                }
            });
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // For example, a first page of 40 people gives totalItemsCount 40 < 100, so no
                // more requests are made; a full page of 100 triggers a load at the offset already
                // advanced by handlePersonResponse.
                if(totalItemsCount >= LIMIT && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    load();
                }
            }
        });

    }

    /**
     * Asks for confirmation and then posts the matching check-in or check-out event; status "1"
     * means check-in and any other value, including null, means check-out.
     */
    public void togglePresence(final Person person, final String status) {

        if(getActivity() == null) return;

        final boolean checkin;
        if(status != null && status.equals("1"))
            checkin = true;
        else
            checkin = false;
        final String action = checkin ? "check-in" : "check-out";

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        final Person authenticatedUser = globalContents.getAuthenticatedUser();

        StringBuilder message = new StringBuilder(getString(R.string.are_you_sure) +
            " " + action + " " + person.getName() + "?");

        List<Person> guestList = person.getGuests();
        // If getGuests returns null, the exception is caught and the dialog shows only the main
        // question.
        try {
            // One guest uses the singular heading; several use the plural format string with the
            // guest count.
            if(guestList.size() == 1) {
                message.append("\n").append("\n");
                message.append(getString(R.string.presence_extra)).append(":\n");
                message.append("- ").append(guestList.get(0).getName());
            } else if(guestList.size() > 1) {
                message.append("\n").append("\n");
                message.append(String.format(getString(R.string.presence_extras), guestList.size())).append(":\n");
                for(Person guest : guestList) {
                    message.append("- ").append(guest.getName()).append("\n");
                }
            }
        } catch (Exception e) {
            // Ignore a missing guest list
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message.toString())
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    // The target is looked up when OK is pressed, not when the dialog opens, so it
                    // reflects the lecture or event that is current at that moment.
                    Integer targetId = getTargetId();
                    if(targetId == null || authenticatedUser == null) {
                        presenceError();
                        return;
                    }
                    // Lecture requests also carry the lecture's event id, parsed with 0 as the
                    // fallback; every other mode uses the event endpoints.
                    if(presenceFor == PresenceFor.LECTURE) {
                        Lecture currentLecture = globalContents.getCurrentLecture();
                        if(checkin) {
                            EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(
                                authenticatedUser.getTokenID(),
                                AbstractModel.parseInt(currentLecture.getEventID(), 0),
                                targetId,
                                person.getPersonID(),
                                String.valueOf(new Date().getTime() / 1000)));
                        } else {
                            EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(
                                authenticatedUser.getTokenID(),
                                AbstractModel.parseInt(currentLecture.getEventID(), 0),
                                targetId,
                                person.getPersonID(),
                                String.valueOf(new Date().getTime() / 1000)));
                        }
                    } else {
                        if(checkin) {
                            EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(
                                authenticatedUser.getTokenID(),
                                targetId,
                                person.getPersonID(),
                                String.valueOf(new Date().getTime() / 1000)));
                        } else {
                            EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(
                                authenticatedUser.getTokenID(),
                                targetId,
                                person.getPersonID(),
                                String.valueOf(new Date().getTime() / 1000)));
                        }
                    }
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
    }

    /**
     * Resets paging before a new load; passing false keeps the search text so search() can rerun
     * the current query.
     */
    private void flush(boolean flushQuery) {
        offset = 0;
        reachedEnd = false;
        counter = 0;
        if(flushQuery)
            query = "";
        // Empties the visible list at once so old rows don't stay beside the new first page.
        adapter.setDataList(new ArrayList<Person>());
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        // Collapses an open search view so the refreshed list matches the cleared query.
        if(searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }
        flush(true);
        load();
    }

    /**
     * Requests one page of LIMIT people starting at offset, filtered by query; nothing is posted
     * when the current event or lecture, or the signed-in user, is missing.
     */
    public void load() {
        // Every mode other than EVENT takes the lecture path.
        if(presenceFor == PresenceFor.EVENT) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event currentEvent = globalContents.getCurrentEvent();
            Person authenticatedUser = globalContents.getAuthenticatedUser();
            if(currentEvent != null && authenticatedUser != null) {
                EventBus.getDefault().post(new PersonService.LoadAllPeopleListEvent(authenticatedUser,
                    currentEvent, query, LIMIT, offset, 0));
            }
        } else {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Lecture currentLecture = globalContents.getCurrentLecture();
            Person authenticatedUser = globalContents.getAuthenticatedUser();
            if(currentLecture != null && authenticatedUser != null) {
                EventBus.getDefault().post(new LectureService.LoadActivityPersonFindEvent(
                    authenticatedUser.getTokenID(),
                    currentLecture.getActivityID(),
                    "all",
                    "",
                    query,
                    LIMIT,
                    offset
                ));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and paired with the unregister in onPause, so replies that
        // arrive while paused are not delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);

        personActivityLoader = new PersonActivityLoader(getActivity());
        personActivityLoader.registerBus();

        // Starts each visit with an empty list and a fresh first-page request.
        flush(true);
        onRefresh();
    }

    /**
     * Fallback used on network errors; it loads stored enrollments for this target and mode, then
     * reapplies the search text through the adapter's filter because this list comes unfiltered
     * from the database.
     */
    private void loadFromBD() {
        final Integer targetId = getTargetId();
        try {
            List<Person> personList = Enrollment.loadEnrolledPersonFromBD(getActivity(), targetId, presenceFor);
            if(adapter != null) {
                adapter.setDataList(personList);
                if(isFilteringList()) {
                    applyFilter();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);

        if(personActivityLoader != null)
            personActivityLoader.unregisterBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotActivityPersonFindEvent(final LectureService.GotActivityPersonFindEvent event) {
        Response<List<Person>> response = event.response;
        handlePersonResponse(response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadActivityPersonFindEventError(final LectureService.LoadActivityPersonFindEventError event) {
        // Stops the spinner before falling back to the stored list, so the error snackbar appears
        // over cached data.
        mPullToRefreshLayout.setRefreshing(false);
        loadFromBD();
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadDownloadedPeopleListEvent(final PersonService.PeopleListEvent event) {
        Response<List<Person>> response = event.response;
        handlePersonResponse(response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(final PersonService.PersonErrorEvent event) {
        mPullToRefreshLayout.setRefreshing(false);
        loadFromBD();
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }

    /**
     * Only a 200 reply with a body is used; any other reply shows a network error but keeps the
     * current list, and every path turns the spinner off.
     */
    public void handlePersonResponse(Response<List<Person>> response) {
        // If response works
        if (response != null && response.body() != null && response.code() == 200) {
            List<Person> people = response.body();
            if (!people.isEmpty()) {
                Integer targetID = getTargetId();
                // On the first unfiltered page, the list is cleared and the stored enrollments for
                // this presenceFor and target are deleted, so the cache is rebuilt from fresh
                // data.
                if (offset == 0 && !isFilteringList()) {
                    // Counts this first page, so the offset computed below becomes LIMIT and not
                    // 0.
                    counter++;
                    adapter.setDataList(new ArrayList<Person>());
                    if(targetID != null) {
                        try {
                            Dao<Enrollment, Integer> enrollmentDao = ContentHelper.getDbHelper(getActivity()).getEnrollmentDao();
                            DeleteBuilder<Enrollment, Integer> deleteBuilder = enrollmentDao.deleteBuilder();
                            deleteBuilder.setWhere(deleteBuilder.where().eq("presenceFor", presenceFor).and().eq("targetId", targetID));
                            deleteBuilder.delete();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (offset == 0 && isFilteringList()) {
                    counter++;
                    adapter.setDataList(new ArrayList<Person>());
                }
                if(adapter != null) {
                    adapter.justAddToDataList(people);
                }
                // Trace: after flush, counter is 0. The first page sets counter to 1, then offset
                // = 100 and counter = 2. The second page sets offset = 200 and counter = 3.
                // Filtered lists advance offset the same way.
                offset = counter * LIMIT;
                counter++;
            } else {
                // An empty page marks the end, which blocks further endless-scroll loads.
                reachedEnd = true;
            }
        } else {
            SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
        }
        mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * True for any non-empty query, which stops the first page from deleting stored
     * enrollments.
     */
    public boolean isFilteringList() {
        return query != null && !query.isEmpty();
    }

    public void applyFilter() {
        Filter filter = adapter.getFilter();
        if(filter != null) {
            filter.filter(query);
        }
    }

    /**
     * Returns the activity id for LECTURE, the event id for EVENT, and null for UNDEFINED or when
     * the current lecture or event is missing.
     */
    public Integer getTargetId() {
        Integer output = null;
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        if(presenceFor == PresenceFor.LECTURE) {
            Lecture currentLecture = globalContents.getCurrentLecture();
            if (currentLecture != null)
                output = currentLecture.getActivityID();
        } else if (presenceFor == PresenceFor.EVENT) {
            Event currentEvent = globalContents.getCurrentEvent();
            if (currentEvent != null)
                output = currentEvent.getEventID();
        }
        return output;
    }

    /**
     * Uses the "present" field of the reply as the success marker; a missing or JSON-null value
     * shows the error snackbar. With no parsed reply at all, the row is still updated from the
     * event's own values before the error is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityPersonOperateSuccess(final CheckInOutService.CheckInOutSuccessEvent event) {
        if(event.jsonResponse == null || event.jsonResponse.self == null) {
            if(event.personID != null && event.value != null && adapter != null && adapter.getDataList() != null) {
                handleOperateResponse(event.personID, event.value);
            }
            presenceError(); return;
        }
        JsonElement code = event.jsonResponse.self.get("code");
        JsonElement present = event.jsonResponse.self.get("present");
        if(present == null || present.isJsonNull()) {
            // Not successful
            if (code == null || code.isJsonNull() || code.getAsString().equals("200")) {
                presenceError();
                return;
            }
            presenceError();
            return;
        }
        if(event.personID != null && event.value != null && adapter != null && adapter.getDataList() != null) {
            handleOperateResponse(event.personID, event.value);
        }
    }

    public void presenceError() {
        SnackbarHelper.make(getView(), getString(R.string.set_presence_error));
    }

    /**
     * Sets the present flag on every row whose person id matches, so duplicate rows all change;
     * value "1" means present, anything else absent, and then the whole adapter is redrawn.
     */
    public void handleOperateResponse(Integer personID, String value) {
        List<Person> dataList = adapter.getDataList();
        for(int i = 0; i < dataList.size(); i++) {
            Person person = dataList.get(i);
            if(person != null && personID.equals(person.getPersonID())) {
                if(value.equals("1")) {
                    person.setPresent(true);
                } else {
                    person.setPresent(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflation when the menu already holds items, so the search item and its listeners
        // are not added twice.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.presence, menu);

            final MenuItem searchItem = menu.findItem(R.id.item_search);
            searchView = (SearchView) searchItem.getActionView();

            // The delayed listener stores non-empty text in query and calls back into search or
            // clearSearch; beginSearch empties the list as soon as typing starts.
            searchView.setOnQueryTextListener(new DelayedQueryTextListener(getActivity(),
                new DelayedQueryTextListener.Callbacks() {
                    @Override
                    public void search() { PresenceFragment.this.search(); }
                    @Override
                    public void beginSearch() { if(adapter != null) { adapter.setDataList(new ArrayList<Person>()); } }
                    @Override
                    public void clearSearch() { PresenceFragment.this.clearSearch(); }
                    @Override
                    public void nonZeroTextQuery(String s) { query = s; }
                }));

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    clearSearch();
                    // Returning false lets the SearchView carry out its default close after the
                    // list is reset.
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Keeps the current query while resetting paging, so results start again at offset 0.
     */
    public void search() {
        mPullToRefreshLayout.setRefreshing(true);
        flush(false);
        load();
    }

    /**
     * Drops the query and reloads the full, unfiltered list from the first page.
     */
    public void clearSearch() {
        mPullToRefreshLayout.setRefreshing(true);
        flush(true);
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response;
        switch(item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                response = true;
                break;

            // Consumed here; the SearchView bound to this item handles the search itself.
            case R.id.item_search:
                response = true;
                break;

            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }
}
