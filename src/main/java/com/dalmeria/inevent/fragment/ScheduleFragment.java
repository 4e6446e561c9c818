/*
 * Shows an event's schedule as a swipeable pager with one page per event day, each page listing
 * that day's lectures and, for a signed-in user, meetings read from the local ORMLite database. A
 * floating button switches between the general and personal views unless the mode is fixed by the
 * tool setting, the arguments or saved state. Place and tag filters and a search box narrow what
 * the pages show. Refreshing runs over EventBus: refreshSchedule posts a load request,
 * onRefreshSchedule forwards a good response for saving, and onScheduleSaved re-populates the
 * pages before resetState clears the spinners and locks. modeLock and refreshLock keep a mode
 * switch and a refresh from overlapping, and bus events only reach the fragment between onResume
 * and onPause.
 */
package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.adapter.PlaceFilterAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LectureBinder;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import retrofit2.Response;

/**
 * Acts as a host tab through InEventTab: getType reports which schedule variant this instance
 * holds, and onTabReSelect scrolls the visible day back to the top.
 */
public class ScheduleFragment extends InEventFragment implements InEventTab {
    /**
     * Stays SCHEDULE when the mode can be toggled, and becomes MYSCHEDULE or GENERALSCHEDULE in
     * onCreate whenever the mode is fixed.
     */
    private Tab.Type tabType = Tab.Type.SCHEDULE;

    /**
     * Decides what a page queries: in PersonalCalendar with a signed-in user, only lectures with
     * approved "1" are loaded. It also picks the fab icon order and, when the mode is fixed, the
     * title.
     */
    public Mode mode = Mode.GeneralCalendar;
    /**
     * True when the tool, the arguments or saved state fix the mode. It then hides the fab,
     * disables the toggle, picks the mode-specific title, and is the only case in which
     * onSaveInstanceState stores the mode.
     */
    private boolean blockModeToggle = false;
    /**
     * Set only while a fab click switches modes. While it is set, further clicks are ignored and
     * resetState and onRefreshError take their fab branch instead of stopping a swipe spinner.
     */
    private boolean modeLock = false;
    /**
     * Set by Page.onRefresh before a refresh is posted and cleared by resetState or
     * onRefreshError. While set, it turns away further pull-to-refresh gestures and fab mode
     * switches.
     */
    private boolean refreshLock = false;
    /**
     * The swipe layout of the page whose pull started the latest refresh, so the spinner can be
     * stopped when results or errors arrive. It stays null until a first pull-to-refresh.
     */
    private RecyclerRefreshLayout refreshingLayout = null;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View layoutScheduleFilter, layoutFilterDetails, layoutFilterClose;

    /**
     * Read only by the SchedulePagerAdapter constructor. week builds one page per event day; year
     * builds seven pages that all carry today's date.
     */
    public EventTool.Duration duration = EventTool.Duration.week;

    private ToolbarActivity mainActivity;

    /**
     * -1 means no place filter. It is set together with selectedPlaceName by a click in the place
     * list and cleared by the reset button. The name becomes the filter label when the panel
     * closes.
     */
    private int selectedPlaceID = -1;
    private String selectedPlaceName = null;
    /**
     * Selected filter tags. The list is created lazily by setupTagsFilter and kept across rebuilds
     * of the chip row, so the selection survives reopening the panel. Membership is tested with
     * indexOf, which uses Tag.equals.
     */
    private List<Tag> tagList;

    private LayoutInflater layoutInflater;
    private Tool tool;
    private FabButton fab;
    public boolean filterMode;
    /**
     * The signed-in person, or null. Null hides the fab toggle, skips meetings entirely and drops
     * the approved-only lecture condition, even in PersonalCalendar.
     */
    private Person user;

    /**
     * Both DAOs stay null if getDbHelper throws in onCreate; that exception is only printed.
     */
    private Dao<Lecture,Integer> lectureDao;
    private Dao<Meeting,Integer> meetingDao;

    private SchedulePagerAdapter schedulePagerAdapter;
    /**
     * Restored from "savedDay" in onCreate and written back in onSaveInstanceState; no other
     * method in this class reads or changes it.
     */
    private Calendar currentSavedDay;
    /**
     * Kept so the next onCreateOptionsMenu can remove it before adding a new one; without that,
     * every menu rebuild would stack another page listener.
     */
    private ViewPager.OnPageChangeListener searchPageChangeListener;

    private Event currentEvent;
    private GlobalContents globalContents;

    /**
     * Handed to every ScheduleAdapter that Page.inflate creates. It comes from the arguments or
     * saved state and is saved again.
     */
    private boolean activitySelectorMode = false;
    /**
     * When non-empty, configureTitle shows it in place of every other title.
     */
    private String activityTitle = null;

    @Override
    public Tab.Type getType() { return tabType; }

    /**
     * getRecyclerView returns null for a page that has not been inflated yet, so that case is
     * skipped.
     */
    @Override
    public void onTabReSelect() {
        if(viewPager != null) {
            final PagerAdapter adapter = viewPager.getAdapter();
            if(adapter != null && adapter instanceof SchedulePagerAdapter) {
                final SchedulePagerAdapter schedulePagerAdapter = (SchedulePagerAdapter) adapter;
                final int position = viewPager.getCurrentItem();
                final Page page = schedulePagerAdapter.dataList.get(position);

                final RecyclerView recyclerView = page.getRecyclerView();

                if(recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * The host activity receives the tapped model on a row click or a right-button click only if
     * it implements this interface.
     */
    public interface OnScheduleItemSelected {
        void onItemSelected(SortableModel model);
    }

    /**
     * onCreate reads these argument keys only when there is no saved state: "mySchedule" and
     * "generalSchedule" (booleans, where mySchedule wins if both are set), "activitySelectorMode"
     * and "activityTitle".
     */
    public static ScheduleFragment newInstance(Bundle args) {
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        scheduleFragment.setArguments(args);
        return scheduleFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.globalContents = GlobalContents.getGlobalContents(getActivity());
        this.currentEvent = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();

        // Without a current event the fragment stops setting up here, leaving tool, the DAOs and
        // currentSavedDay null; onViewCreated and onResume then stop too.
        if(this.currentEvent == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        }

        mainActivity = (ToolbarActivity) getActivity();
        this.tool = GlobalContents.getTool(getActivity());

        // The block-schedule setting fixes general mode before the arguments are read, so a
        // "mySchedule" flag in the arguments or saved state still switches it to personal.
        if(tool.isBlockSchedule()) {
            mode = Mode.GeneralCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.GENERALSCHEDULE;
        }

        setHasOptionsMenu(true);

        // Failure is printed and setup continues, so the DAOs stay null for any later populate.
        try {
            this.lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            this.meetingDao = ContentHelper.getDbHelper(getActivity()).getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        currentSavedDay = new GregorianCalendar();

        boolean mySchedule = false, generalSchedule = false;

        // Saved state takes precedence over the arguments. A missing "savedDay" defaults to the
        // current time.
        if(savedInstanceState != null) {
            final long savedDay = savedInstanceState.getLong("savedDay", new Date().getTime());
            currentSavedDay.setTimeInMillis(savedDay);

            mySchedule = savedInstanceState.getBoolean("mySchedule", false);
            generalSchedule = savedInstanceState.getBoolean("generalSchedule", false);

            activitySelectorMode = savedInstanceState.getBoolean("activitySelectorMode", false);
            activityTitle = savedInstanceState.getString("activityTitle", null);
        } else {
            final Bundle arg = getArguments();
            if(arg != null) {
                mySchedule = arg.getBoolean("mySchedule", false);
                generalSchedule = arg.getBoolean("generalSchedule", false);

                activitySelectorMode = arg.getBoolean("activitySelectorMode", false);
                activityTitle = arg.getString("activityTitle", null);
            }
        }

        // mySchedule is checked first, so when both flags are true the personal calendar wins.
        if(mySchedule) {
            mode = Mode.PersonalCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.MYSCHEDULE;
        } else if(generalSchedule) {
            mode = Mode.GeneralCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.GENERALSCHEDULE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // tool is null only when onCreate stopped for lack of an event. Returning before
        // registering keeps this fragment off the bus entirely.
        if (tool == null) return;
        // Paired with the unregister in onPause; LectureService results posted while the fragment
        // is paused are not delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);

        this.mainActivity = (ToolbarActivity) getActivity();

        // Only these two host types expose a fab. With any other host, fab keeps its previous
        // value, which may be null, and the fab steps are skipped.
        if(mainActivity instanceof EventActivity) {
            final EventActivity eventActivity = (EventActivity) mainActivity;
            fab = eventActivity.fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            final ScheduleActivity scheduleActivity = (ScheduleActivity) mainActivity;
            fab = scheduleActivity.fabWheel;
        }

        if(fab != null) {
            fab.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.m_ic_action_bookmark), ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_navigation_close_inverted));
        }

        // The fab is shown unless a mode switch is running. configureScheduleFab below hides it
        // again when the toggle is not available.
        if (!modeLock && fab != null) {
            fab.setVisibility(View.VISIBLE);
        }

        configureScheduleFab();
        configureTitle();

        globalContents = GlobalContents.getGlobalContents(getActivity());

        this.mainActivity.setToolbarShadowVisibility(View.INVISIBLE);

        // Assumes the host is a ToolbarActivity with a non-null tracking object, and that
        // getCurrentEvent returns an event.
        mainActivity.tracking.track(new Tracking.Data(getCurrentEvent().getEventID(), "screen/schedule", 0, new Date().getTime()));

        // resetState clears any leftover locks and spinner. destroyLayoutFilter then closes the
        // filter panel and re-populates every page with the current filters.
        resetState();
        destroyLayoutFilter();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * The toggle is wired only for a signed-in user with an unfixed mode. In every other case the
     * fab is hidden.
     */
    private void configureScheduleFab() {
        if(mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if( user != null && !blockModeToggle) {
            if(this.fab != null) {
                if (mode == Mode.GeneralCalendar) {
                    this.fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
                } else {
                    this.fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
                }

                this.fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored while another switch is running or a refresh is in flight, so
                        // one click flips the mode exactly once.
                        if (!modeLock && !refreshLock) {
                            modeLock = true;

                            if (mode == Mode.PersonalCalendar) {
                                mode = Mode.GeneralCalendar;
                            } else {
                                mode = Mode.PersonalCalendar;
                            }

                            // Jumping to the current date keeps the same page and re-runs populate
                            // on each page in the new mode. Any exception is swallowed, so
                            // resetState is still reached and the icons and title follow the new
                            // mode.
                            try {
                                schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
                            } catch (Exception ex) {
                            }

                            resetState();
                            modeLock = false;
                        }
                    }
                });
            }
        } else {
            // With false, toggleFabWheel always hides the fab.
            toggleFabWheel(false);
        }
    }

    /**
     * Example: with the mode fixed and set to PersonalCalendar, the title is the tool's
     * "mySchedule" tab text, falling back to the myScheduleTitle string. A non-empty activityTitle
     * replaces either choice.
     */
    private void configureTitle() {
        String title = tool.getTabText("schedule", getString(R.string.scheduleTitle));

        if(blockModeToggle) {
            if (mode == Mode.PersonalCalendar) {
                title = tool.getTabText("mySchedule", getString(R.string.myScheduleTitle));
            } else {
                title = tool.getTabText("generalSchedule", getString(R.string.generalScheduleTitle));
            }
        }

        if(activityTitle != null && !activityTitle.isEmpty()) {
            title = activityTitle;
        }

        if(getActivity() instanceof ToolbarActivity) {
            final ActionBar actionBar = ((ToolbarActivity) getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("savedDay", currentSavedDay.getTimeInMillis());
        outState.putBoolean("activitySelectorMode", activitySelectorMode);
        outState.putString("activityTitle", activityTitle);

        if(blockModeToggle){
            if(mode == Mode.PersonalCalendar) {
                outState.putBoolean("mySchedule", true);
            } else {
                outState.putBoolean("generalSchedule", true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for later, because Page.inflate and refreshTabs inflate through it. This must run
        // before any page is built.
        this.layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_year_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an event, nothing is set up and the pager stays empty.
        if (tool == null) return;

        final ViewGroup rootView = (ViewGroup) view;

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The adapter constructor reads the current event's dates, so it depends on the event
        // check in onCreate having passed.
        schedulePagerAdapter = new SchedulePagerAdapter();
        viewPager.setAdapter(schedulePagerAdapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tablayout);
        // setupWithViewPager creates one tab per adapter page; refreshTabs later replaces the
        // content of those tabs.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundResource(R.color.tabStripColor);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));

        layoutScheduleFilter = rootView.findViewById(R.id.layoutScheduleFilter);
        layoutFilterDetails = rootView.findViewById(R.id.layoutFilterDetails);
        layoutFilterClose = rootView.findViewById(R.id.layoutFilterClose);

        // Unlocking before the first jump lets jumpToDate call refreshTabs, which gives each tab
        // its weekday and day-number view.
        schedulePagerAdapter.unlock();
        // Opens on today's page while the event is running, and on the first event day otherwise.
        schedulePagerAdapter.jumpToDate(nearEventDate());

        // When UpdateManager asks for it, a refresh is posted to this thread's Handler 250 ms
        // later rather than run inline.
        if(UpdateManager.shouldUpdate("schedule", getActivity())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSchedule();
                }
            }, 250);
        }

        // hasFilters short-circuits, so when places exist the tag chips are not built here.
        // buildLayoutFilter builds both sections when the panel is opened.
        if(hasFilters()) {
            layoutScheduleFilter.setVisibility(View.VISIBLE);
            layoutScheduleFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildLayoutFilter();
                }
            });

            layoutFilterClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });
        } else {
            layoutScheduleFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Both event dates come from timestamps read in UTC, while today uses the default time zone.
     * The loop steps forward one day at a time, starting the day after dateBegin. Example: for a
     * three-day event (days = 2) with today as the middle day, the first step matches and is
     * returned. With no match, including today being the first day, the result is dateBegin.
     */
    public LocalDate nearEventDate() {
        LocalDate dateBegin, dateEnd;

        dateBegin = new LocalDate(getCurrentEvent().getDateBeginTS(), DateTimeZone.UTC);
        dateEnd = new LocalDate(getCurrentEvent().getDateEndTS(), DateTimeZone.UTC);

        int days = Days.daysBetween(dateBegin, dateEnd).getDays();
        LocalDate today = LocalDate.now();

        LocalDate localDate = dateBegin.plusDays(0);

        for(int i = 0; i <= days; i++) {
            localDate = localDate.plusDays(1);
            if(today.equals(localDate)) {
                return localDate;
            }
        }

        return dateBegin;
    }

    /**
     * This is not a pure check: each setup call rebuilds its filter list and shows or hides its
     * section of the panel.
     */
    private boolean hasFilters() {
        return setupPlacesFilter() || setupTagsFilter();
    }

    private void buildLayoutFilter() {
        // Both sections are rebuilt on every open, which refreshes the place list, the tag chips
        // and their listeners.
        boolean availablePlaces = setupPlacesFilter();
        boolean availableTags = setupTagsFilter();

        if(!availablePlaces && !availableTags) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
        } else {
            // The fab is hidden while the panel is open; destroyLayoutFilter shows it again.
            toggleFabWheel(false);
            layoutFilterDetails.setVisibility(View.VISIBLE);

            // Assumes the fragment's view exists, which holds because this runs from a click
            // inside it.
            View showResult = getView().findViewById(R.id.showResult);

            showResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });

            // Inside EventActivity the panel gets the expanded toolbar and the bottom bar is
            // hidden. Inside ScheduleActivity only the show-result button loses its margins.
            if(mainActivity instanceof EventActivity) {
                ((EventActivity) mainActivity).appbar.expandToolbar();
                ((EventActivity) mainActivity).setBottomBarVisibility(View.GONE);
            } else if(mainActivity instanceof ScheduleActivity) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) showResult.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                showResult.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Staged filter choices take effect here, not when they are clicked. The label shows the
     * chosen place name, or the "all" string when no place is set, regardless of which tags are
     * selected.
     */
    private void destroyLayoutFilter() {
        toggleFabWheel(true);
        layoutFilterDetails.setVisibility(View.GONE);

        TextView filterName = (TextView) getView().findViewById(R.id.filterName);
        if(selectedPlaceName != null) {
            filterName.setText(selectedPlaceName);
        } else {
            filterName.setText(getString(R.string.schedule_filter_all));
        }

        // Re-populates every page with the chosen filters, while the pager stays on the current
        // day.
        applyFilters();

        if(mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).setBottomBarVisibility(View.VISIBLE);
        }
    }

    /**
     * jumpToDate with the current date keeps the visible page and re-runs each page's populate,
     * which reads selectedPlaceID and tagList.
     */
    private void applyFilters() {
        schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
    }

    /**
     * fab is re-read from the host first. Showing it needs all of: activated, an unfixed mode and
     * a signed-in user; anything else hides it.
     */
    private void toggleFabWheel(boolean activated) {
        if(mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if(mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if(fab != null) {
            if(activated && !blockModeToggle && user != null) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the place section is shown. A null or empty place list hides the section and
     * returns false.
     */
    private boolean setupPlacesFilter() {
        View rootView = getView();

        final View layoutFilterPlaces = rootView.findViewById(R.id.layoutFilterPlaces);
        ListView listPlaces = (ListView) rootView.findViewById(R.id.listPlaces);
        final PlaceFilterAdapter adapter = new PlaceFilterAdapter();
        List<PlaceFilterAdapter.Data> dataList = PlaceFilterAdapter.Data.buildDataList(mainActivity);

        if(dataList == null || dataList.size() == 0) {
            layoutFilterPlaces.setVisibility(View.GONE);
            return false;
        } else {
            layoutFilterPlaces.setVisibility(View.VISIBLE);
        }

        adapter.setDataList(dataList);
        listPlaces.setAdapter(adapter);
        listPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection only updates the staged fields; the pages stay unchanged until the
                // panel is closed.
                adapter.setSelectedItem(position);
                selectedPlaceID = ((PlaceFilterAdapter.Data) adapter.getItem(position)).placeID;
                selectedPlaceName = ((PlaceFilterAdapter.Data) adapter.getItem(position)).placeName;
            }
        });

        final View resetPlaces = rootView.findViewById(R.id.buttonResetPlaces);
        resetPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setSelectedItem(-1);
                selectedPlaceID = -1;
                selectedPlaceName = null;
            }
        });

        // A previously chosen place is highlighted again 250 ms later through a Handler on the
        // current thread, matching by ID rather than by list position.
        if(selectedPlaceID != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectedItemByID(selectedPlaceID);
                }
            }, 250);
        }

        return true;
    }

    /**
     * Returns whether the tag section is shown. It is false when the event has no lecture tags.
     */
    private boolean setupTagsFilter() {
        View rootView = getView();

        final RowLayout listTags = (RowLayout) rootView.findViewById(R.id.listTags);
        final View layoutFilterTags = rootView.findViewById(R.id.layoutFilterTags);
        final View resetTags = rootView.findViewById(R.id.buttonResetTags);

        if(tagList == null) {
            tagList = new ArrayList<>();
        }

        List<Tag> tags = Lecture.getTags(getCurrentEvent(), mainActivity);
        if(tags.size() == 0) {
            layoutFilterTags.setVisibility(View.GONE);
            return false;
        } else {
            layoutFilterTags.setVisibility(View.VISIBLE);
        }

        // The row is cleared first so rebuilding on every panel open does not add duplicate chips.
        listTags.removeAllViews();

        for(Tag tag : tags) {
            final NewTextView tagView = new NewTextView(getActivity(), 2, 12);
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            tagView.setHorizontallyScrolling(true);
            tagView.setEllipsize(TextUtils.TruncateAt.END);
            tagView.setSingleLine(true);
            tagView.setMaxLines(1);
            tagView.setLayoutParams(layoutParams);
            tagView.setText(tag.getName().toUpperCase());
            tagView.setBackgroundResource(R.drawable.tag_text);
            // mutate gives this chip its own background state, so the stroke and colour changes
            // below do not spread to other chips built from the same drawable resource.
            tagView.getBackground().mutate();
            tagView.setPadding(16, 8, 16, 8);

            // The initial chip style comes from the staged tagList: a selected tag is filled with
            // its colour and has white text, while an unselected one gets disabled text, a 1 px
            // stroke and a near-white fill.
            if(tagList.indexOf(tag) != -1) {
                tagView.setTextColor(Color.parseColor("#ffffff"));
                final GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                // Color.parseColor throws IllegalArgumentException on an unparsable string, so
                // each tag colour must be in a format it accepts.
                drawable.setStroke(0, Color.parseColor(tag.getColor()));
                drawable.setColor(Color.parseColor(tag.getColor()));
            } else {
                final int disabled = getResources().getColor(R.color.textDisabled);
                tagView.setTextColor(disabled);
                final GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                drawable.setStroke(1, disabled);
                drawable.setColor(Color.parseColor("#fefefe"));
            }

            tagView.setTag(tag);
            // A tap flips both the chip style and the tag's membership in tagList; the filter is
            // applied later by destroyLayoutFilter.
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tag tag = (Tag) view.getTag();
                    NewTextView tagView = (NewTextView) view;

                    if (tagList.indexOf(tag) == -1) {
                        tagView.setTextColor(Color.parseColor("#ffffff"));
                        final GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(0, Color.parseColor(tag.getColor()));
                        drawable.setColor(Color.parseColor(tag.getColor()));
                        tagList.add(tag);
                    } else {
                        final int disabled = getResources().getColor(R.color.textDisabled);
                        tagView.setTextColor(disabled);
                        final GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(1, disabled);
                        drawable.setColor(Color.parseColor("#fefefe"));
                        tagList.remove(tag);
                    }
                }
            });

            // The same reset listener is attached again for every tag, and the last one stays.
            // Reset greys every chip in the row and replaces tagList with a new empty list.
            resetTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int disabled = getResources().getColor(R.color.textDisabled);

                    for (int i = 0; i < listTags.getChildCount(); i++) {
                        final NewTextView tagView = (NewTextView) listTags.getChildAt(i);
                        final Tag tag = (Tag) tagView.getTag();

                        tagView.setTextColor(disabled);
                        final GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(1, disabled);
                        drawable.setColor(Color.parseColor("#fefefe"));
                    }

                    tagList = new ArrayList<>();
                }
            });

            listTags.addView(tagView);
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSchedule(LectureService.LectureMeetingListEvent ev) {
        if(ev.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            resetState();
        } else {
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response, true, user, getCurrentEvent(), getActivity().getApplicationContext()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        try {
            schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
        } catch (Exception ex) {

        }

        resetState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(LectureService.LectureErrorEvent ev) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        // Uses the same spinner-or-fab choice as resetState, and sets the icons to match the
        // current mode.
        if(!modeLock && refreshingLayout != null) {
            refreshingLayout.setRefreshing(false);
        } else {
            if(mainActivity instanceof EventActivity) {
                fab = ((EventActivity) mainActivity).fabWheel;
            } else if(mainActivity instanceof ScheduleActivity) {
                fab = ((ScheduleActivity) mainActivity).fabWheel;
            }
        }

        if(fab != null) {
            fab.showProgress(false);
            if(mode == Mode.GeneralCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
            configureTitle();
        }

        refreshLock = false;
        modeLock = false;
    }

    /**
     * Stops the swipe spinner when a pull started the refresh and no mode switch is running;
     * otherwise it re-reads the fab from the host. Then it stops the fab progress, sets the icon
     * pair for the current mode (bookmark first in GeneralCalendar), re-applies the title and
     * releases both locks.
     */
    private void resetState() {
        if(!modeLock && refreshingLayout != null) {
            refreshingLayout.setRefreshing(false);
        } else {
            if(mainActivity instanceof EventActivity) {
                fab = ((EventActivity) mainActivity).fabWheel;
            } else if(mainActivity instanceof ScheduleActivity) {
                fab = ((ScheduleActivity) mainActivity).fabWheel;
            }
        }

        if(fab != null) {
            fab.showProgress(false);

            if(mode == Mode.GeneralCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
        }

        configureTitle();
        refreshLock = false;
        modeLock = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing the menu first leaves only this fragment's search action in the menu.
        menu.clear();
        inflater.inflate(R.menu.search, menu);

        // The search view belongs to the host layout. Without it only the menu is inflated and
        // search is not wired.
        final MaterialSearchView searchView = (MaterialSearchView) ScheduleFragment.this.getActivity().findViewById(R.id.search_view);

        if(searchView != null) {
            MenuItem item = menu.findItem(R.id.action_search);
            searchView.setMenuItem(item);
            searchView.setHint(getString(R.string.action_search));
            searchView.closeSearch();

            searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    searchView.setVisibility(View.VISIBLE);

                    if (schedulePagerAdapter != null) {
                        List<Page> dataList = schedulePagerAdapter.dataList;

                        if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                            Page page = dataList.get(viewPager.getCurrentItem());

                            if (page != null) {
                                page.adapter.dataBackup = page.adapter.getDataList();
                            }
                        }
                    }
                }

                @Override
                public void onSearchViewClosed() {
                    if(viewPager != null) {
                        clearTextFilter(viewPager.getCurrentItem());
                    }
                }
            });

            searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting runs the same adapter filter as typing, on the page that is
                    // visible now.
                    if (schedulePagerAdapter != null) {
                        List<Page> dataList = schedulePagerAdapter.dataList;

                        if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                            Page page = dataList.get(viewPager.getCurrentItem());

                            if (page != null) {
                                final Filter filter = page.adapter.getFilter();
                                if (filter != null) {
                                    filter.filter(query);
                                }
                            }
                        }
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (schedulePagerAdapter != null) {
                        List<Page> dataList = schedulePagerAdapter.dataList;

                        if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                            Page page = dataList.get(viewPager.getCurrentItem());

                            if (page != null) {
                                final Filter filter = page.adapter.getFilter();
                                if (filter != null) {
                                    // An empty query with an empty backup takes a fresh snapshot,
                                    // which covers a page that was filtered without passing
                                    // through onSearchViewShown.
                                    if(page.adapter.dataBackup.isEmpty() && newText.isEmpty()) {
                                        page.adapter.dataBackup = page.adapter.getDataList();
                                    }

                                    filter.filter(newText);
                                }
                            }
                        }
                    }

                    return true;
                }
            });

            if(viewPager != null) {
                if(searchPageChangeListener != null) {
                    viewPager.removeOnPageChangeListener(searchPageChangeListener);
                }
                // lastPosition starts at -1, so the first scroll callback only records the
                // position.
                searchPageChangeListener = new ViewPager.OnPageChangeListener() {
                    int lastPosition = -1;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Any later scroll while search is open closes it and restores the list of
                        // the page that was filtered, so a filtered list never stays behind on a
                        // page the user left.
                        if(lastPosition != -1) {
                            if(searchView != null && searchView.isSearchOpen()) {
                                searchView.closeSearch();
                                clearTextFilter(lastPosition);
                            }
                        }

                        lastPosition = position;
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                viewPager.addOnPageChangeListener(searchPageChangeListener);
            }
        }
    }

    /**
     * position must be a valid page index. An empty or null backup means nothing was snapshotted,
     * and the list is left as it is.
     */
    public void clearTextFilter(int position) {
        if(schedulePagerAdapter != null) {
            List<Page> dataList = schedulePagerAdapter.dataList;
            if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                Page page = dataList.get(position);

                if(page != null) {
                    List<SortableModel> dataBackup = page.adapter.dataBackup;
                    if(dataBackup != null && !dataBackup.isEmpty()) {
                        page.adapter.setDataList(dataBackup);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item is consumed without action; the filter panel opens from the
        // layoutScheduleFilter bar instead.
        if(item.getItemId() == R.id.item_filter) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An open search is closed and the current page's full list restored before the load request
     * is posted. The reply arrives as LectureMeetingListEvent or LectureErrorEvent.
     */
    public void refreshSchedule() {
        final MaterialSearchView materialSearchView = getActivity() != null ? (MaterialSearchView) getActivity().findViewById(R.id.search_view) : null;
        if(materialSearchView != null && materialSearchView.isSearchOpen()) {
            materialSearchView.closeSearch();

            if(viewPager != null) {
                clearTextFilter(viewPager.getCurrentItem());
            }
        }

        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, getCurrentEvent(), false, false));
    }

    /**
     * PersonalCalendar adds the approved "1" condition for a signed-in user; GeneralCalendar also
     * makes the pager rebuild a page each time it is shown.
     */
    public enum Mode {
        PersonalCalendar, GeneralCalendar
    }

    /**
     * One day of the pager. Its view is inflated on first build, and its date sets the range that
     * populate queries. It also serves as that day's pull-to-refresh listener.
     */
    private class Page implements RecyclerRefreshLayout.OnRefreshListener {
        private LocalDate date;
        private View view = null;
        private RecyclerRefreshLayout swipeRefreshLayout;
        private ScheduleAdapter adapter;
        private RecyclerView recyclerView;
        private View layoutNoContent;
        private List<SortableModel> modelList;

        public Page(LocalDate date) {
            this.date = date;
        }

        /**
         * Relies on layoutInflater from onCreateView. Each inflate creates a fresh
         * ScheduleAdapter, so search backups and click locks from an earlier view are dropped.
         */
        private void inflate(ViewGroup container) {
            view = layoutInflater.inflate(R.layout.pager_year_schedule, container, false);
            swipeRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            RecyclerRefreshView.setRefreshViewForRecyclerView(swipeRefreshLayout);

            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            swipeRefreshLayout.setOnRefreshListener(this);

            adapter = new ScheduleAdapter(getActivity(), activitySelectorMode);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            layoutNoContent = view.findViewById(R.id.layoutNoContent);
        }

        /**
         * Does nothing until the page has been inflated, so jumpToDate can call it on every page
         * safely.
         */
        private void populate() {
            if(view != null) {
                final ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
                final TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
                final TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

                imagePlaceholder.setImageResource(R.drawable.ic_empty_state_agenda);

                // Chooses the empty-state title the same way as configureTitle, without the
                // activityTitle override.
                String title = tool.getTabText("schedule", getString(R.string.scheduleTitle));
                if(blockModeToggle) {
                    if (mode == Mode.PersonalCalendar) {
                        title = tool.getTabText("mySchedule", getString(R.string.myScheduleTitle));
                    } else {
                        title = tool.getTabText("generalSchedule", getString(R.string.generalScheduleTitle));
                    }
                }

                textTitle.setText(title);
                textMessage.setText(R.string.text_no_content_year_schedule_message);

                try {
                    adapter.setMode(mode);

                    QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao.queryBuilder();
                    Where<Lecture, Integer> lectureWhere = lectureBuilder.where();

                    // The day runs from midnight UTC of the page date to midnight UTC of the next
                    // day, compared as millisecond strings. Example: the two bounds are 86,400,000
                    // ms apart, and both the ge and the le are inclusive.
                    LocalDate nDate = date.plusDays(1);

                    String dateBegin = String.valueOf(date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
                    String dateEnd = String.valueOf(nDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());

                    lectureWhere.eq("eventID", String.valueOf(getCurrentEvent().getEventID())).and().ge("dateBegin", dateBegin).and().le("dateBegin", dateEnd);

                    // The tool is re-read from GlobalContents on every populate.
                    tool = GlobalContents.getTool(mainActivity);

                    if(user != null && mode == Mode.PersonalCalendar) {
                        lectureWhere.and().eq("approved", "1");
                    }

                    lectureBuilder.setWhere(lectureWhere);
                    lectureBuilder.orderBy("dateBegin", true);
                    lectureBuilder.orderBy("name", true);

                    List<Lecture> lectureListRaw = lectureBuilder.query();
                    List<Lecture> lectureList = new ArrayList<>();
                    List<Meeting> meetingList = new ArrayList<>();

                    // Place and tags together keep only lectures matching both. Either one alone
                    // filters by that condition. With neither, the query result is used as it is.
                    if(selectedPlaceID != -1 || (tagList != null && tagList.size() > 0)) {
                        if (selectedPlaceID != -1 && (tagList != null) && (tagList.size() > 0)) {
                            for(Lecture lecture : lectureListRaw) {
                                if(lecture.getPlaceID() == selectedPlaceID && lecture.hasAnyOfTags(tagList)) {
                                    lectureList.add(lecture);
                                }
                            }
                        } else if(selectedPlaceID != -1) {
                            for(Lecture lecture : lectureListRaw) {
                                if(lecture.getPlaceID() == selectedPlaceID) {
                                    lectureList.add(lecture);
                                }
                            }
                        } else if(tagList != null && tagList.size() > 0) {
                            for(Lecture lecture : lectureListRaw) {
                                if(lecture.hasAnyOfTags(tagList)) {
                                    lectureList.add(lecture);
                                }
                            }
                        }
                    } else {
                        lectureList = lectureListRaw;
                    }

                    // Meetings are loaded only for a signed-in user and must start on or after
                    // this day's start and end on or before the next day's start.
                    if (null != user) {
                        QueryBuilder<Meeting, Integer> meetingBuilder = meetingDao.queryBuilder();

                        meetingBuilder.orderBy("dateBegin", true);
                        meetingBuilder.where().eq("eventID", String.valueOf(getCurrentEvent().getEventID())).and().ge("dateBegin", dateBegin).and().le("dateEnd", dateEnd);

                        List<Meeting> meetingListToFilter = meetingBuilder.query();

                        // Processando reuniões
                        for (Meeting meeting: meetingListToFilter) {

                            try {
                                if (null != meeting.getPerson()) {
                                    // Meetings without a person are skipped. A meeting whose
                                    // status for the user is -1 is also dropped unless the user is
                                    // its person. Any exception while checking skips just that
                                    // meeting.
                                    if (-1 == meeting.getStatus(user) && !(meeting.getPerson().getPersonID() == user.getPersonID())) continue;
                                    meetingList.add(meeting);
                                }
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                    }

                    modelList = new ArrayList<>();

                    // Speakers are loaded for every lecture kept after filtering, before the list
                    // reaches the adapter.
                    for(int i = 0; i < lectureList.size(); i++) {
                        final Lecture currentData = lectureList.get(i);
                        currentData.populateSpeakers(ContentHelper.getDbHelper(getActivity()));
                    }

                    modelList.addAll(lectureList);
                    modelList.addAll(meetingList);

                    // Lectures and meetings are merged into one list and put in the natural order
                    // of SortableModel.
                    Collections.sort(modelList);

                    adapter.setDataList(modelList);

                    // A new listener is set on every populate, so its leftClickLock starts false
                    // again after each re-query.
                    adapter.setOnClickListener(new ScheduleAdapter.OnClickListener() {
                        // Blocks further left-button taps on this page while a bind request is
                        // running. It is set in onInitBind and cleared on onRequestSucceed or
                        // onFail.
                        private boolean leftClickLock = false;

                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                            SortableModel model = ((ScheduleAdapter.ViewHolder)viewHolder).object;

                            if(mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(model);
                            }

                            if(globalContents != null && model instanceof Lecture) {
                                globalContents.setCurrentLecture((Lecture) model);
                            }
                        }

                        @Override
                        public void onLeftButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                            if (!leftClickLock)  {
                                final ScheduleAdapter.ViewHolder holder = (ScheduleAdapter.ViewHolder) viewHolder;
                                SortableModel model = holder.object;
                                final Lecture lecture;
                                // The left button only acts on lectures; taps on meetings are
                                // ignored.
                                if (model instanceof Lecture) { final Lecture l = (Lecture)model; lecture = l;} else { return; }

                                // The approved value only selects the dialog text (dismiss or
                                // pin). Confirming either dialog runs the same doBindDismiss, and
                                // cancelling does nothing.
                                if (lecture.getApproved().equals("1")) {
                                    new AlertDialog.Builder(mainActivity).setTitle(R.string.lecture_dismiss_dialog_title).setMessage(R.string.lecture_dismiss_dialog_message).setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            doBindDismiss(holder, lecture);
                                        }
                                    }).setNegativeButton(R.string.buttonNo, null).setCancelable(false).create().show();
                                } else {
                                    new AlertDialog.Builder(mainActivity).setTitle(R.string.lecture_dismiss_dialog_title).setMessage(R.string.lecture_pin_dialog_message).setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            doBindDismiss(holder, lecture);
                                        }
                                    }).setNegativeButton(R.string.buttonNo, null).setCancelable(false).create().show();
                                }
                            }
                        }

                        @Override
                        public void onRightButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                            SortableModel model = ((ScheduleAdapter.ViewHolder)viewHolder).object;
                            if(mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(model);
                            }
                        }

                        // Maps the LectureBinder callbacks onto this row: the lock is set at
                        // start, the button spinner follows the loading state, and the result is
                        // written back into the list.
                        private void doBindDismiss(final ScheduleAdapter.ViewHolder holder, final Lecture lecture) {
                            LectureBinder.doBind(lecture, user, mainActivity, new LectureBinder.BindCallback() {
                                @Override
                                public void onInitBind() {
                                    leftClickLock = true;
                                }

                                @Override
                                public void startLoading() {
                                    holder.setLeftButtonLoading(true);
                                }

                                @Override
                                public void finishLoading() {
                                    holder.setLeftButtonLoading(false);
                                }

                                @Override
                                public void onRequestSucceed() {
                                    leftClickLock = false;
                                }

                                @Override
                                public void onSuccess(Response<JsonResponse> response) {
                                    if (response.body() != null) {
                                        // The returned lecture is saved to the database and
                                        // replaces its row, so the row shows the new approved
                                        // state without waiting for the refresh.
                                        Lecture data = new Lecture(response.body().self);
                                        data.saveToBD(mainActivity);

                                        adapter.setDataItem(data);

                                        // In personal mode the lecture that comes back no longer
                                        // approved is removed from this page's list.
                                        if (!data.getApproved().equals("1") && mode == Mode.PersonalCalendar) {
                                            adapter.removeFromDataList(data);
                                        }

                                    }

                                    // Starts a full refresh unless one is already running, in
                                    // which case this page's spinner is simply stopped.
                                    onRefresh();
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onFail() {
                                    leftClickLock = false;
                                }
                            });
                        }
                    });

                    if (modelList.size() == 0) {
                        layoutNoContent.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        layoutNoContent.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * force comes from GeneralCalendar, so in that mode the pager rebuilds and re-queries the
         * page every time it is instantiated. In personal mode an existing view is reused.
         */
        public View build(ViewGroup container, boolean force) {
            if(this.view == null || force) {
                inflate(container);
                populate();
            }

            container.addView(this.view);

            return this.view;
        }

        /**
         * Only detaches the view. The Page keeps it so a later build can add it again without
         * re-inflating.
         */
        private void destroy(ViewGroup container) {
            if(view != null) {
                container.removeView(view);
            }
        }

        @Override
        public void onRefresh() {
            if(!refreshLock) {
                refreshLock = true;
                refreshingLayout = swipeRefreshLayout;
                refreshSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * A new date triggers a re-query only when the page is already inflated.
         */
        public void setDate(LocalDate date) {
            this.date = date;
            if(view != null) {
                populate();
            }
        }

        public LocalDate getDate() {
            return date;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }

    /**
     * Owns the list of Pages. Their order matches the tabs, and refreshTabs labels each tab with
     * its page's date.
     */
    public class SchedulePagerAdapter extends PagerAdapter {
        /**
         * Starts true so jumps before onViewCreated calls unlock do not touch the tabs.
         */
        private boolean lock = true;

        private List<Page> dataList;

        /**
         * Example: an event whose begin and end dates are two days apart gives days = 2 and three
         * pages, from the begin date to the end date.
         */
        public SchedulePagerAdapter() {
            dataList = new ArrayList<>();

            if(duration == EventTool.Duration.year) {
                this.dataList.add(new Page(LocalDate.now()));
                this.dataList.add(new Page(LocalDate.now()));
                this.dataList.add(new Page(LocalDate.now()));
                this.dataList.add(new Page(LocalDate.now()));
                this.dataList.add(new Page(LocalDate.now()));
                this.dataList.add(new Page(LocalDate.now()));
                this.dataList.add(new Page(LocalDate.now()));
            } else {
                LocalDate dateBegin, dateEnd;

                dateBegin = new LocalDate(getCurrentEvent().getDateBeginTS(), DateTimeZone.UTC);
                dateEnd = new LocalDate(getCurrentEvent().getDateEndTS(), DateTimeZone.UTC);
                
                int days = Days.daysBetween(dateBegin, dateEnd).getDays();

                for(int i = 0; i <= days; i++, dateBegin = dateBegin.plusDays(1)) {
                    this.dataList.add(new Page(dateBegin));
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The returned key is the page view itself, which isViewFromObject matches by
            // identity.
            return (View) dataList.get(position).build(collection, mode == Mode.GeneralCalendar);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            dataList.get(position).destroy(collection);
        }

        @Override
        public int getCount() {
            return this.dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns null for any index outside the list, rather than throwing.
         */
        public Page getItem(int position) {
            return (this.dataList != null && position >= 0 && position < this.dataList.size() ? this.dataList.get(position) : null);
        }

        public void unlock() {
            this.lock = false;
        }

        private void setDate(LocalDate date, int position) {
            this.dataList.get(position).setDate(date);
        }

        /**
         * Positions at or past the end give null instead of throwing.
         */
        public LocalDate getDate(int position) {
            return ((position >= this.dataList.size()) ? null : this.dataList.get(position).getDate());
        }

        public LocalDate getCurrentDate() {
            return getDate(viewPager.getCurrentItem());
        }

        /**
         * The target day is found by date. Before the event it goes to page 0; after it, the last
         * page. Inside the event, the loop checks dateBegin plus 1 to days. Example: dateBegin
         * plus 2 matches at i = 1 and selects page 2. A date equal to dateBegin matches no step,
         * so the current item is kept.
         */
        public void jumpToDate(LocalDate date) {
            LocalDate dateBegin = getCurrentEvent().getDateBeginLD();
            LocalDate dateEnd = getCurrentEvent().getDateEndLD();

            if (dateBegin.isAfter(date)) {
                viewPager.setCurrentItem(0);
            } else if (!dateEnd.isBefore(date))  {
                int days = Days.daysBetween(dateBegin, dateEnd).getDays();
                LocalDate localDate = dateBegin.plusDays(0);

                for(int i = 0; i < days; i++) {
                    localDate = localDate.plusDays(1);

                    if(localDate.equals(date)) {
                        viewPager.setCurrentItem(i + 1);
                        break;
                    }
                }
            } else {
                viewPager.setCurrentItem(dataList.size() - 1);
            }

            // Every page is re-populated on every jump, which is how mode, filter and save changes
            // reach the lists. Pages not yet inflated skip the work.
            for(Page page : dataList) {
                page.populate();
            }


            if(!lock) {
                refreshTabs();
            }
        }

        /**
         * Gives each tab a custom view with the upper-cased weekday abbreviation and the two-digit
         * day of month, both formatted by Joda in the default locale. The loop stops at the first
         * tab that has no page date.
         */
        private void refreshTabs() {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                final TabLayout.Tab tab = tabLayout.getTabAt(i);
                final View tabView = layoutInflater.inflate(R.layout.adapter_schedule_title, null);
                final TextView dayText = (TextView) tabView.findViewById(R.id.dayText);
                final TextView dayNumber = (TextView) tabView.findViewById(R.id.dayNumber);
                final LocalDate date = getDate(i);

                if(date == null) { break; }

                dayText.setText(date.toString("EEE").toUpperCase());
                dayNumber.setText(date.toString("dd"));

                final View customView = tab.getCustomView();

                // The previous custom view is detached from its parent before a new one takes its
                // place.
                if (customView != null && customView.getParent() != null) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                }

                tab.setCustomView(tabView);
            }
        }
    }

    /**
     * Falls back to GlobalContents when the cached event is null, and can still return null if no
     * event is set there.
     */
    private Event getCurrentEvent() {
        if (currentEvent != null) return currentEvent;

        if (globalContents == null) { globalContents = GlobalContents.getGlobalContents(getActivity()); }
        currentEvent = globalContents.getCurrentEvent();

        return currentEvent;
    }
}
