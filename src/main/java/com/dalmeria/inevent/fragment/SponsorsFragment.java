/*
 * Shows the current event's sponsors grouped by category, first from the local database and then
 * refreshed from the server over the default EventBus. A refresh posts a load request. A reply
 * with a body is passed to a save handler on a background thread, which deletes the stored
 * sponsors and categories, writes the new ones, and posts a saved event that rebuilds the list on
 * the main thread. A missing body or an error event shows a network snackbar and stops the
 * spinner. The save step reuses the query builder and sponsor list set by the last database read,
 * so a read must come before a save. A toolbar search filters the shown list by company name
 * without touching stored data.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.view.HeaderListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As a tab it reports type SPONSOR and scrolls to the top when reselected; pull-to-refresh calls
 * onRefresh.
 */
public class SponsorsFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {

    private View rootView = null;

    private DatabaseHelper dh;
    private Dao<Sponsor, Integer> sponsorDao;
    private Dao<Category, Integer> categoryDao;
    /**
     * Set on each database read and reused by onSaveSponsors to iterate the categories it deletes.
     */
    private QueryBuilder<Category, Integer> categoryQueryBuilder;

    private GlobalContents globalContents;
    private Event event;
    private Person user;
    private ToolbarActivity mainActivity = null;

    /**
     * Sponsors of the current event as last read from the database; onSaveSponsors deletes exactly
     * these before writing new ones.
     */
    private List<Sponsor> sponsorList;
    /**
     * Full grouped data for the adapter; search builds filtered copies from it and never changes
     * it.
     */
    private List<SponsorsAdapter.Category> categoryList = new ArrayList<>();

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private HeaderListView listView;
    private View layoutNoContent;
    private SponsorsAdapter adapter;

    /**
     * Current search text; queryForSponsor overwrites it with its lower-case, accent-stripped
     * form.
     */
    private String query = new String("");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        dh = ContentHelper.getDbHelper(getActivity());

        globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        // The host must be a ToolbarActivity, or this cast throws.
        mainActivity = (ToolbarActivity)getActivity();

        // If either DAO cannot be obtained, the exception is only printed and that field stays
        // null.
        try{
            sponsorDao = dh.getSponsorDao();
            categoryDao = dh.getCategoryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sponsors, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Registers so we can get the events
        EventBusHelper.register(EventBus.getDefault(), this);

        // Changes titles
        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.SPONSOR, this.mainActivity);

        // Takes references of main elements
        listView = (HeaderListView) rootView.findViewWithTag("listView");

        // The empty-state view gets sponsor-specific image and texts here and is shown only when a
        // reload finds no sponsors.
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        ImageView imagePlaceholder = (ImageView)rootView.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView)rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView)rootView.findViewById(R.id.textMessage);
        imagePlaceholder.setBackgroundResource(R.drawable.sponsors_empty);
        textTitle.setText(R.string.text_no_content_sponsors_title);
        textMessage.setText(R.string.text_no_content_sponsors_message);

        //PullToRefresh stuff
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // Reads stored sponsors first so the list shows cached data before the server replies;
        // this also sets categoryQueryBuilder and sponsorList, which the save handler needs.
        buildSponsorsFromBD();

        adapter = new SponsorsAdapter(categoryList, mainActivity);
        listView.setAdapter(adapter);

        // Starts loading
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // With stored categories the refresh runs without the spinner; with none, the spinner
        // shows loading over the empty screen.
        if (categoryList.size() > 0) {
            refresh(false);
        } else {
            refresh(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the host so later snackbars and keyboard dismissal use the current activity.
        this.mainActivity = (ToolbarActivity)getActivity();
    }

    @Override
    public void onDestroyView() {
        // Registration happens in onViewCreated, so the fragment only receives bus events while
        // its view exists.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    /**
     * Rebuilds sponsorList and then categoryList from the database; any SQLException here is
     * swallowed without a message.
     */
    private void buildSponsorsFromBD() {

        sponsorList = new ArrayList<>();
        try {
            categoryQueryBuilder = categoryDao.queryBuilder();
            // Joins each sponsor to its category, sorts by category id then company name, both
            // ascending, and keeps only rows whose eventID equals the current event's.
            sponsorList = sponsorDao.queryBuilder().join(categoryQueryBuilder).orderBy("category_id",true).orderBy("companyName",true).where().eq("eventID", event.getEventID()).query();
            // The set removes any sponsor that appears more than once in the joined result.
            Set<Sponsor> sponsorSet = new LinkedHashSet<>(sponsorList);
            for (Sponsor sponsor : sponsorSet) {
                // Each sponsor's category is replaced with the row fetched from the category table
                // by that id.
                sponsor.setCategory(categoryDao.queryForId(sponsor.getCategory().getId()));
            }
            // Copying back from the LinkedHashSet keeps the query's sort order.
            sponsorList = new ArrayList<>(sponsorSet);
        } catch (SQLException e) {
        }

        // If the query throws, sponsorList is still the empty list from the start; if a later
        // category lookup throws, it is the query result without duplicate removal.
        if (sponsorList == null) {sponsorList = new ArrayList<>();}

        // Build categoryList
        categoryList = SponsorsAdapter.mountSponsorsByCategory(sponsorList);
    }

    /**
     * loud only decides whether the spinner shows first; the request is sent either way.
     */
    private void refresh(boolean loud){
        if(loud){
            mPullToRefreshLayout.setRefreshing(true);
        }
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Sends the user's token and the current event; the fragment listens for SponsorListEvent
        // and SponsorErrorEvent as the outcome.
        EventBus.getDefault().post(new SponsorService.LoadSponsorListEvent(user.getTokenID(), event));
    }


    /**
     * Triggered when the loading from Sponsors in server is done
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSponsors(SponsorService.SponsorListEvent event) {
        // The parameter shadows the event field. A reply without a body counts as a network error.
        if (event.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        } else {
            // Database writes are handed to onSaveSponsors, which EventBus runs off the main
            // thread.
            EventBus.getDefault().post(new SaveSponsorsEvent(event.response.body()));
        }
    }

    /**
     * Runs on a background thread. Old data goes first: every sponsor in sponsorList, then every
     * category the categoryQueryBuilder iterator returns; a SQLException stops the deletion and is
     * printed, but writing still proceeds.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveSponsors(SaveSponsorsEvent event){

        List<JsonResponse> jsonResponses = event.sponsorList;

        try {
            CloseableIterator<Category> categoryIt = categoryQueryBuilder.iterator();
            for (Sponsor sponsor : sponsorList) {
                sponsorDao.delete(sponsor);
            }
            while (categoryIt.hasNext()) {
                Category category = categoryIt.next();
                categoryDao.delete(category);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (JsonResponse jr : jsonResponses) {

            JsonArray categories = jr.self.get("sponsors").getAsJsonArray();

            for (int i = 0; i < categories.size(); i++) {
                // The category name comes from the response's "category" field and its index from
                // "index".
                String name = jr.self.get("category").getAsString();
                int categoryIndex = jr.self.get("index").getAsInt();

                Category category = new Category(categoryIndex, name);

                // createOrUpdate inserts the category or updates the row with the same id; a
                // failure is printed and its sponsors are still saved.
                try {
                    // Save category
                    categoryDao.createOrUpdate(category);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                JsonArray objects = jr.self.get("sponsors").getAsJsonArray();

                for(JsonElement object : objects) {
                    // Each sponsor is built from its JSON object, linked to this category and
                    // written through its own saveToBD.
                    Sponsor sponsor = new Sponsor(object.getAsJsonObject());
                    sponsor.setCategory(category);
                    sponsor.saveToBD(getActivity());
                }
            }
        }

        // Tells the main thread to reload the list from the database.
        EventBus.getDefault().post(new SponsorsSavedEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsSaved(SponsorsSavedEvent sponsorsSavedEvent){

        // Reloads from the database and hands the adapter the unfiltered list, so any active
        // search filter is replaced.
        buildSponsorsFromBD();

        // Show layout no content if there's no content to show
        int countSponsors = 0;
        // The empty state depends on the total sponsor count, not on categories: two categories
        // holding 0 and 0 sponsors give 0, so the placeholder shows and the list is hidden.
        for(SponsorsAdapter.Category cat : this.categoryList){
            countSponsors += cat.sponsorList.size();
        }
        if(countSponsors == 0){
            layoutNoContent.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else{
            layoutNoContent.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        adapter.setDataSet(categoryList);

        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsError(SponsorService.SponsorErrorEvent sponsorErrorEvent){
        // Same handling as a reply without a body: snackbar, then stop the spinner if the layout
        // exists.
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    // --------------------------------------
    // ---------- InEvent Tab Stuff ----------
    // --------------------------------------

    @Override
    public Tab.Type getType() {
        return Tab.Type.SPONSOR;
    }

    @Override
    public void onTabReSelect() {
        // Guards against reselection before the view or its inner list exists.
        if(this.listView != null && this.listView.getListView() != null){
            this.listView.getListView().smoothScrollToPosition(0);
        }
    }

    // -------------------------------------
    // ---------- MaterialSearch -----------
    // -------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search, menu);

        // The search view lives in the activity's layout, not in this fragment's view.
        MaterialSearchView searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);

        final MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        searchView.setHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String suggestion) {

                // Submit and every text change both filter; submit also hides the keyboard.
                // Returning true marks the event as handled.
                query = suggestion;
                queryForSponsor();
                GlobalContents.dismissKeyboard(mainActivity);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                query = s;
                queryForSponsor();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void queryForSponsor() {

        // Nothing to filter when no categories are loaded; the adapter keeps what it shows.
        if (categoryList == null) return;
        int len = categoryList.size();
        if (len <= 0) return;

        List<SponsorsAdapter.Category> curatedCategoryList = new ArrayList<>();

        // This only matches the sponsor company name
        // And we convert both name and query to lower-case to ignore case
        query = TextUtil.removeAccentuation(query.toLowerCase());
        // Example: query "AC" becomes "ac" and matches company "Acme", whose lower-case name
        // "acme" contains it. Each category is copied with only its matching sponsors; a category
        // with no match is still added with an empty list.
        for (SponsorsAdapter.Category category : categoryList) {

            SponsorsAdapter.Category cat = new SponsorsAdapter.Category();
            cat.name = category.name;
            cat.sponsorList = new ArrayList<>();

            for (Sponsor sponsor : category.sponsorList) {

                // Remove capital letters, form comparison
                String name = TextUtil.removeAccentuation(sponsor.getCompanyName().toLowerCase());

                if (name.contains(query)) {
                    cat.sponsorList.add(sponsor);
                }
            }

            curatedCategoryList.add(cat);
        }

        // Only the adapter gets the filtered copy; categoryList stays full, so every search starts
        // from all sponsors.
        adapter.setDataSet(curatedCategoryList);
    }

    // --------------------------------------
    // --------------- Events ---------------
    // --------------------------------------

    public class SponsorsSavedEvent {
    }

    /**
     * Carries the server's response list from onLoadSponsors to onSaveSponsors. As a non-static
     * inner class, each instance holds a reference to this fragment.
     */
    public class SaveSponsorsEvent {
        public List<JsonResponse> sponsorList;

        public SaveSponsorsEvent(List<JsonResponse> sponsorList) {
            this.sponsorList = sponsorList;
        }
    }
}
