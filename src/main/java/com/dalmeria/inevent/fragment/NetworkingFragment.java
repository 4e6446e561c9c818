/*
 * Shows the event's attendees in a RecyclerView, loaded a page of PAGE people at a time through
 * PersonService events on the default EventBus. load(offset) posts a request with the current
 * query. Offset 0 clears the list first, and scrolling to the last row asks for an offset equal to
 * the row count. The loading and lastPage flags stop scrolling from asking while a page is pending
 * or after a short page. Answers are kept only when they carry SOURCE and the current query, and
 * they are appended to the adapter.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendees of the event, to find people and get in touch. Shown as a tab of EventActivity or inside NetworkingActivity, which hands it its extras as
 * arguments. The approved attendees come a page at a time (PersonService.LoadPeopleListEvent);
 * a search asks the server again from the first page.
 */
public class NetworkingFragment extends InEventFragment implements InEventTab {

    /** Marks this screen's requests, so the other lists of people (preloads, presence) are not taken. */
    private static final int SOURCE = 13;
    /**
     * Page size. A page with fewer than 30 people marks the end of the list.
     */
    private static final int PAGE = 30;

    private PeopleAdapter adapter;
    private RecyclerView recyclerView;
    private View textEmpty;
    private Person user;
    private Event event;
    /**
     * The current search, where "" means no filter. It is matched against the query parameter of
     * each answer's request URL.
     */
    private String query = "";
    private boolean loading = false;
    private boolean lastPage = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        // User and event are read once. If either is null, load does nothing and the list stays
        // empty.
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        adapter = new PeopleAdapter(getActivity());
        textEmpty = view.findViewById(R.id.textEmpty);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The next page is asked for when the last row comes into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 30 rows shown and the last visible index at 29 (which is at least 30 - 1),
                // load(30) is called. onScrolled fires often, so the loading flag keeps it from
                // posting the same page again.
                if (!loading && !lastPage && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    load(adapter.getItemCount());
                }
            }
        });

        ((SearchView) view.findViewById(R.id.searchView)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // A submit always reloads from the first page, even when the query has not
                // changed.
                query = text.trim();
                load(0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // An emptied search shows everyone again.
                if (text.trim().isEmpty() && !query.isEmpty()) {
                    query = "";
                    load(0);
                }
                return true;
            }
        });

        // Registration comes before the first load so its answer can be delivered.
        EventBusHelper.register(EventBus.getDefault(), this);
        load(0);
    }

    private void load(int offset) {
        if (user == null || event == null) {
            return;
        }
        loading = true;
        if (offset == 0) {
            // The old rows are cleared at once, before the new page arrives.
            adapter.setDataList(new ArrayList<PeopleAdapter.Data>());
        }
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE, offset, SOURCE));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // A page asked for under an earlier search is dropped; the request's URL holds its query.
        if (ev.source != SOURCE || getView() == null || !query.equals(ev.response.raw().request().url().queryParameter("query"))) {
            return;
        }
        // Any matching answer, even a failed one, clears loading so scrolling can ask again.
        loading = false;
        // A non-200 answer gives null, so nothing is appended and lastPage keeps its value.
        List<Person> people = ev.response.code() == 200 ? ev.response.body() : null;
        if (people != null) {
            // A page of 30 leaves paging on; a page of 12 marks the last page.
            lastPage = people.size() < PAGE;
            List<PeopleAdapter.Data> rows = new ArrayList<>();
            for (Person person : people) {
                rows.add(new PeopleAdapter.Data(person.getPersonID(), person.getName(), person.getImage(), person.getHeadline(), false));
            }
            adapter.addToDataList(rows);
        }
        // The empty text reflects the adapter after each answer that is kept.
        textEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleError(PersonService.PersonErrorEvent ev) {
        // Error events are not checked for SOURCE, so any person error clears loading.
        loading = false;
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.NETWORKING, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.NETWORKING;
    }

    @Override
    public void onTabReSelect() {
        // recyclerView is null until onViewCreated has run.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
