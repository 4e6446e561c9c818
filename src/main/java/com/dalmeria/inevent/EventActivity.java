/*
 * Runs the screen for one event: it hosts one fragment at a time in the container and switches
 * between them through a bottom navigation bar built from the cached Tool's tab list. It talks to
 * services only through EventBus, posting request events and taking their replies in the
 * @Subscribe methods on the main thread. onCreate first checks that the cached Tool belongs to the
 * current event; if not, it shows a progress dialog, asks for a new Tool, and toolLoaded restarts
 * the activity once it arrives. Otherwise it builds the layout, reads badges and the EventTool
 * from the database, loads the first tab and sends requests for badges, person, placeholder and
 * tool. onResume registers on EventBus again (onStop unregisters), rebuilds the bottom bar and
 * sends controller users to the scanner or access control. currentFragment, currentEvent,
 * progressDialog and the shouldExitApp and restartRequired flags are shared by the methods below.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.FlightFragment;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.fragment.LodgingIntroductionFragment;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.fragment.VoucherFragment;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.BottomNavigationViewHelper;
import com.dalmeria.inevent.helper.BundleBuilder;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FileProviderHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.ControllableAppBarLayout;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.j256.ormlite.dao.Dao;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Also acts as the ScheduleFragment item listener and, through ActionPermission, hands fragments
 * the single PermissionsManager declared below.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public class EventActivity extends ToolbarActivity
        implements EventActivityDrawerFragment.NavigationDrawerCallbacks,
        ActionPermission, ScheduleFragment.OnScheduleItemSelected {

    // Used both as the log tag and as the extra attached to the person refresh request, so
    // onPersonRefresh handles only replies to this activity's own request.
    public static final String TAG = "EventActivity";
    // Request code checked in onActivityResult, where it starts BeaconService whatever the result
    // code is.
    public static final int BLUETOOTH_ENABLER_CODE = 230;

    // Taken from GlobalContents in onCreate and replaced when onRefreshEvent gets a body;
    // refreshTool, refreshPlaceholder and checkAccessEndDate read it without a null check, so they
    // assume onCreate found an event.
    public Event currentEvent = null;
    // The person signed in when the activity was created, null for a visitor; onPersonRefresh
    // replaces it after a successful refresh.
    public Person user = null;
    // Read from the database by event id in onCreate; it stays null if the query throws or finds
    // no row.
    public EventTool eventTool;
    private FrameLayout containerToolbar;
    public ControllableAppBarLayout appbar;
    // Created on the thread that builds the activity, so the advert reload posted from onResume
    // runs on the main thread.
    private Handler handler = new Handler();

    public ShareDialog shareDialog;
    public View rsvpLayout;
    private MaterialSearchView searchView;
    private BTCheckInHelper btCheckInHelper;

    // Each badge starts as a zeroed placeholder so the fields are never null; onCreate replaces
    // them with stored rows and onBadgeList with the server's list, matching on the target string.
    public Badge badgeEvent;
    public Badge badgeFlow;
    public Badge badgeSchedule;
    public Badge badgeNetworking;

    // Shared by the tool reload in onCreate and by refreshEvent(); toolLoaded, onRefreshEvent and
    // onRefreshEventError dismiss whichever dialog was stored last.
    private ProgressDialog progressDialog;
    // Second half of the two-press exit in onBackPressed; every loadFragment call sets it back to
    // false.
    private boolean shouldExitApp;

    // True from onCreate until the next onPause or onStop.
    private boolean displayAd = false;
    private GlobalContents globalContents;
    // Set only when onCreate finds a Tool for another event; toolLoaded and toolError clear it
    // before acting, so a later tool reply just rebuilds the bottom bar.
    private boolean restartRequired = false;
    // Tab chosen in onCreate; configureBottomTab selects its item once and then clears it, so
    // later menu rebuilds keep the user's own selection.
    public Tab firstTabToShow;

    @Override
    public void onBackPressed() {
        // A web page gets the first chance at the back press: a full-screen custom view is closed
        // first, then the page history is walked back, and only with neither does the press go on.
        if (currentFragment instanceof WebLinkFragment) {
            WebLinkFragment webLinkFragment = (WebLinkFragment) currentFragment;
            if (webLinkFragment.webChromeFullScreenClient.mCustomViewContainer != null) {
                webLinkFragment.webChromeFullScreenClient.onHideCustomView();
                return;
            } else {
                if (webLinkFragment.webview.canGoBack()) {
                    webLinkFragment.webview.goBack();
                    return;
                }
            }
        }

        // With the schedule's filter details showing, back returns to the general calendar and
        // reloads the schedule tab instead of popping the back stack; this needs the bottom bar,
        // and fabWheel is used without a null check.
        if (currentFragment != null && currentFragment instanceof ScheduleFragment) {
            ScheduleFragment scheduleFragment = (ScheduleFragment) currentFragment;
            View layoutFilterDetails = findViewById(R.id.layoutFilterDetails);
            if (layoutFilterDetails != null && layoutFilterDetails.getVisibility() == View.VISIBLE) {
                if (bottomBarNav != null) {
                    scheduleFragment.mode = ScheduleFragment.Mode.GeneralCalendar;
                    scheduleFragment.refreshSchedule();
                    bottomBarNav.setVisibility(View.VISIBLE);
                    fabWheel.setIndeterminate(false);
                    fabWheel.showProgress(false);
                    prepareToLoadFragment();
                    loadFragment(Tab.Type.SCHEDULE);
                    return;
                }
            }
        }

        // Chrome is reset before popping so the fragment that comes back starts from the same
        // hidden tab layout, fab and RSVP bar as a new load.
        prepareToLoadFragment();
        FragmentManager manager = getSupportFragmentManager();
        // Pending commits are applied first so the pop acts on the real stack; popBackStack itself
        // is asynchronous, so the second executePendingTransactions applies it before the
        // container is read for currentFragment.
        manager.executePendingTransactions();
        manager.popBackStack();
        // Counts only non-null entries, because the fragment list can hold null slots.
        int fragCount = 0;
        for (int i = 0; i < manager.getFragments().size(); i++) {
            if (manager.getFragments().get(i) != null)
                fragCount++;
        }
        manager.executePendingTransactions();
        currentFragment = manager.findFragmentById(R.id.container);
        // Example: with one fragment left, the first press shows the toast and sets shouldExitApp,
        // the second finishes; a fragment load in between resets the flag, so two presses are
        // needed again.
        if (fragCount == 1 && !shouldExitApp) {
            shouldExitApp = true;
            ToastHelper.make(R.string.press_back_one_more_time, this);
        } else if (fragCount == 1 && shouldExitApp) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before the ShareDialog is built from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);

        tracking = Tracking.getInstance(this);
        globalContents = GlobalContents.getGlobalContents(this);
        displayAd = true;
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        // Without a current event nothing else is set up; the user goes back to the event list and
        // this activity ends.
        if (currentEvent == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            // Registering before any request is posted lets every reply, including the tool reply
            // below, reach this activity's subscribers.
            EventBusHelper.register(EventBus.getDefault(), this);

            Tool tool = GlobalContents.getTool(this);

            // Example: the cached Tool is for event 7 but event 9 is current; no layout is set,
            // and toolLoaded restarts the activity once event 9's Tool has been stored.
            if (tool.getEventID() != currentEvent.getEventID()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                restartRequired = true;
                refreshTool();
            } else {
                setContentView(R.layout.activity_with_fragment_and_bottom_tab);

                containerToolbar = (FrameLayout) findViewById(R.id.container_toolbar);
                rsvpLayout = findViewById(R.id.rsvpLayout);
                fab = (FloatingActionButton) findViewById(R.id.fab);
                fabWheel = (FabButton) findViewById(R.id.fab2);
                layoutEmpty = findViewById(R.id.layoutEmpty);
                textEmptyText = (TextView) findViewById(R.id.textEmptyText);
                layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
                appbar = (ControllableAppBarLayout) findViewById(R.id.appbar);


                // Assumes the toolbar background is a plain colour; the app bar and RSVP bar take
                // that colour and the RSVP texts take ColorUtil's contrasting colour so they stay
                // readable on it.
                ColorDrawable background = (ColorDrawable)getToolbar().getBackground();
                if (background != null) {
                    appbar.setBackground(background);
                    rsvpLayout.setBackground(background);
                    int toolbarBackgroundColor = background.getColor();
                    int contrastColor = ColorUtil.getBestContrastForColor(this, toolbarBackgroundColor);

                    TextView rsvpIcon = (TextView) findViewById(R.id.rsvpIcon);
                    if (rsvpIcon != null)
                        rsvpIcon.setTextColor(contrastColor);
                    TextView rsvpMsg = (TextView) findViewById(R.id.rsvpMsg);
                    if(rsvpMsg != null)
                        rsvpMsg.setTextColor(contrastColor);
                    TextView actionDeclineRsvp = (TextView) findViewById(R.id.actionDeclineRsvp);
                    if(actionDeclineRsvp != null)
                        actionDeclineRsvp.setTextColor(contrastColor);
                    TextView actionAcceptRsvp = (TextView) findViewById(R.id.actionAcceptRsvp);
                    if(actionAcceptRsvp != null)
                        actionAcceptRsvp.setTextColor(contrastColor);
                }
                // Switches between the empty-content and no-network layouts for fragments.
                unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

                //Badges
                badgeEvent = new Badge(0, 0,0,"event",0);
                // All four defaults differ only in the target string that later selects which
                // field a loaded badge replaces.
                badgeFlow = new Badge(0, 0,0,"flow",0);
                badgeSchedule = new Badge(0, 0,0,"schedule",0);
                badgeNetworking = new Badge(0, 0,0,"networking",0);

                //prepare to enter
                if(user == null && currentEvent.isAutomaticEnrollment()) {
                    // A visitor on an automatic-enrollment event is signed out, and no fragment,
                    // badge or tool loading happens in this activity.
                    GlobalContents.signOut(this);
                } else {
                    DatabaseHelper dh = ContentHelper.getDbHelper(this);
                    try {
                        Dao<EventTool, Integer> eventToolDao = dh.getEventToolDao();
                        // EventTool rows are keyed by event id.
                        eventTool = eventToolDao.queryForId(currentEvent.getEventID());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    try {
                        Dao<Badge, Integer> badgeDao = dh.getBadgeDao();
                        // A later row with the same target overwrites an earlier one, and rows
                        // with any other target are ignored.
                        for (Badge badge : badgeDao.queryForAll()){
                            switch (badge.getTarget()){
                                case "event":
                                    badgeEvent = badge;
                                    break;
                                case "flow":
                                    badgeFlow = badge;
                                    break;
                                case "schedule":
                                    badgeSchedule = badge;
                                    break;
                                case "networking":
                                    badgeNetworking = badge;
                                    break;
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Both requests are skipped for a visitor; the badge reply arrives in
                    // onBadgeList and the person reply in onPersonRefresh.
                    refreshBadges(user);

                    refreshPerson(user);

                    // A tab passed in the "showPage" extra wins over the Tool's first tab.
                    Tab pageToShow = (Tab) getIntent().getSerializableExtra("showPage");
                    if (pageToShow == null){
                        pageToShow = getPageToShow(tool);
                    }

                    firstTabToShow = pageToShow;
                    // The notification screen is shown as a tab only when the bottom bar has one;
                    // otherwise the default tab loads underneath and NotificationsActivity opens
                    // on top.
                    if (pageToShow != null && pageToShow.type.equals(Tab.Type.NOTIFICATION)) {
                        boolean notificationTabOnBottomBar = isNotificationTabOnBottomBar(tool);
                        if (notificationTabOnBottomBar) {
                            loadFragment(pageToShow);
                        } else {
                            // Load default tab
                            loadFragment(getPageToShow(tool));

                            Intent intent = new Intent(this, NotificationsActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        loadFragment(pageToShow);
                        // Offline push is set up only on this path, not when the first page is the
                        // notification screen.
                        if (tool.isOfflinePush()) {
                            NotificationHelper.setupForEvent(currentEvent, this);
                        }
                    }

                    refreshPlaceholder();
                    // The tool reply reaches toolLoaded with restartRequired false, which is what
                    // builds the bottom bar for the first time.
                    refreshTool();

                    // Saving lastResume here starts the ten-minute count that onResume checks.
                    if (tool.isAd()){
                        globalContents.loadAdvertisement(this, 0);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("lastResume", System.currentTimeMillis());
                        editor.apply();
                    }
                }
            }
        }
    }

    private Tab getPageToShow(Tool tool) {
        return tool.getFirstTab();
    }

    // Fills the bottom bar menu from the Tool's tabs plus a final "Menu" item, reusing the
    // existing menu when it already holds the same ids, then wires selection and reselection; it
    // does nothing if the layout has no bottom bar.
    private void configureBottomTab(final Tool tool) {
        bottomBarNav = (BottomNavigationView) findViewById(R.id.bottomBar);
        if(bottomBarNav != null) {
            searchView = (MaterialSearchView) findViewById(R.id.search_view);
            Menu menu = bottomBarNav.getMenu();
            List<Tab> tabList = tool.getBottomBarTabs(globalContents.getAuthenticatedUser(),this);
            int size = menu.size();
            // Gives repeated link tabs distinct refs so each maps to its own menu id: three tabs
            // with ref "link" become "link", "link_2" and "link_3".
            int link_pos = 1;
           for(Tab tab:tabList){
               if(tab.ref.equals("link")){
                   if (link_pos > 1) {tab.ref = "link_"+link_pos; }
                   link_pos++;
               }
            }
            if (size > 0) {
                // The sets ignore order, so tabs that only change place keep the old menu; a menu
                // whose ids match, "more" included, is kept as it is.
                Set<Integer> menuIds = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    menuIds.add(menu.getItem(i).getItemId());
                }
                Set<Integer> tabIds = new HashSet<>();
                for (Tab tab : tabList) {
                    tabIds.add(Tab.Type.findIdByTypeTab(tab.ref));
                }
                tabIds.add(Tab.Type.findIdByTypeTab("more"));
                // A bottom navigation bar holds at most five items. When the existing ids differ
                // from the ids the tool now wants, the menu is rebuilt from scratch; otherwise the
                // menu is left as it is.
                if (!menuIds.equals(tabIds)) {
                    menu.clear();
                }
            }

            // An empty menu, new or just cleared, gets the tabs in list order followed by the
            // "more" item.
            if (menu.size() == 0) {
                for(Tab tab : tabList) {
                    menu.add(0, Tab.Type.findIdByTypeTab(tab.ref), 0, tab.getTitleLocalized()).setIcon(Tab.Type.findIconForTab(tab)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                menu.add(0, Tab.Type.findIdByTypeTab("more"), 0, "Menu").setIcon(Tab.Type.findIconByTypeTab("more")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            BottomNavigationViewHelper.disableShiftMode(bottomBarNav);
            if (firstTabToShow != null) {
                // Any failure while selecting is swallowed, and the field is cleared either way,
                // so the first-tab selection is tried only once.
                try {
                    bottomBarNav.setSelectedItemId(Tab.Type.findIdByTypeTab(firstTabToShow.ref));
                } catch (Exception e) {
                }
                firstTabToShow = null;
            }

            bottomBarNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    final int tabId = item.getItemId();
                    // The fragment loads 200 ms later on the main looper while the listener
                    // returns true at once, so the item shows as selected; the tab is looked up in
                    // the Tool read when the delay ends, not the one passed in.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Assumes the layout has a search view; an open search is closed
                            // before the screen changes.
                            if (searchView.isSearchOpen()) {
                                searchView.closeSearch();
                            }

                            if (tabId == R.id.tab_menu) {
                                EventActivity.this.loadFragment(new Tab(Tab.Type.MORE));
                            } else {
                                Tool tool = GlobalContents.getTool(EventActivity.this);
                                EventActivity.this.loadFragment(Tab.getTabForTabId(tool, tabId));
                            }
                        }
                    }, 200);
                    return true;
                }
            });

            // Choosing the current item again does not reload anything; a fragment that implements
            // InEventTab is told through onTabReSelect.
            bottomBarNav.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
                @Override
                public void onNavigationItemReselected(@NonNull MenuItem item) {
                    if (currentFragment != null && currentFragment instanceof InEventTab) {
                        InEventTab inEventTab = (InEventTab) currentFragment;
                        inEventTab.onTabReSelect();
                    }
                }
            });
        }
    }

    // Pops synchronously until the back stack is empty; doFragmentTransaction calls it only when
    // there is no current fragment but stack entries remain.
    private void cleanFragmentManager() {
        FragmentManager manager = getSupportFragmentManager();
        while (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below, EventBus registration included, runs only for an authenticated user.
        Person authenticatedUser = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        if (authenticatedUser != null) {
            EventBusHelper.register(EventBus.getDefault(), this);
            configureBottomTab(GlobalContents.getTool(this));
            refreshTool();

            // Controllers with check-in requests not yet marked sent get SyncCheckInService
            // started to send them.
            if (authenticatedUser.isSponsorController() || authenticatedUser.isCheckInController()) {
                try {
                    Dao<PendingRequest, Integer> pendingRequestDao = ContentHelper.getDbHelper(this).getPendingRequestDao();
                    if (pendingRequestDao.queryBuilder().where().eq("sended", false).countOf() > 0) {
                        Intent intent = new Intent(getApplicationContext(), SyncCheckInService.class);
                        intent.setAction("com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE");
                        startService(intent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (authenticatedUser.isSponsorController()) {
                // The static skipFeedback flag keeps onRefreshEvent from opening the feedback form
                // for controllers.
                skipFeedback = true;
                Intent intent = new Intent(this, ScannerActivity.class);
                intent.putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR);
                startActivity(intent);
            }

            // A check-in controller, from the user record or the stored flag, has the flag stored,
            // access control started and this activity finished, so refreshEvent and the steps
            // after it never run for them.
            if (authenticatedUser.isCheckInController() || ContentHelper.isCheckInController(this)) {
                skipFeedback = true;
                ContentHelper.setCheckInController(this);
                ToastHelper.make("Access Control Started", this);
                MenuFragment.handleAccessControlAndCheckIn(this);

                this.finish();
            } else {
                refreshEvent(authenticatedUser);

                // The reply is handled by onPerson, which stores the voucher on the user.
                EventBus.getDefault().post(new PersonService.GetVoucherEvent(authenticatedUser, currentEvent));
                if (getIntent() != null) {
                    Log.d(this.getClass().getName(), "" + getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                    Log.d(this.getClass().getName(), "" + getIntent().getStringExtra("DIALOG_EXTRA_MSG"));
                    // A dialog message in the intent goes to the notifications tab when the bottom
                    // bar has one and the normal layout was built (appbar set); otherwise it is
                    // handed to NotificationsActivity.
                    if (getIntent().getBooleanExtra("DIALOG_EXTRA", false)) {
                        String stringExtra = getIntent().getStringExtra("DIALOG_EXTRA_MSG");
                        if (stringExtra != null && !stringExtra.isEmpty()) {
                            Tool tool = GlobalContents.getTool(this);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("DIALOG_EXTRA", getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                            bundle.putString("DIALOG_EXTRA_MSG", stringExtra);

                            boolean notificationTabOnBottomBar = isNotificationTabOnBottomBar(tool);

                            if (notificationTabOnBottomBar && appbar != null) {
                                loadFragmentWithBundle(tool, bundle);
                            } else {
                                Intent intent = new Intent(this, NotificationsActivity.class);
                                intent.putExtra("DIALOG_EXTRA", getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                                intent.putExtra("DIALOG_EXTRA_MSG", stringExtra);
                                startActivity(intent);
                            }
                        }
                    }

                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                // Defaults to 0, so the very first resume always reloads; example: a stamp 660000
                // ms old exceeds 600000 and the advert reloads.
                long lastResume = sp.getLong("lastResume", 0);
                // Reload the advertisement after ten minutes away
                if (System.currentTimeMillis() - lastResume > 600000L) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Tool tool = GlobalContents.getTool(EventActivity.this);
                            if (tool.isAd()){
                                globalContents.loadAdvertisement(EventActivity.this, 0);
                            }
                        }
                    });
                }

                // The stamp is renewed on every authenticated resume, so the ten minutes count
                // from the last resume, not from the last advert load.
                editor.putLong("lastResume", System.currentTimeMillis());
                editor.apply();

                if (globalContents != null) {
                    EventBus.getDefault().post(new EventService.LoadTagsEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent(), getApplicationContext()));
                }
            }
        }
    }

    // True when any non-null bottom bar tab has the NOTIFICATION type.
    private boolean isNotificationTabOnBottomBar(Tool tool) {
        boolean notificationTabOnBottomBar = false;
        List<Tab> tabList = tool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this);
        for (Tab tab : tabList) {
            if(tab != null && tab.type == Tab.Type.NOTIFICATION) {
                notificationTabOnBottomBar = true;
                break;
            }
        }
        return notificationTabOnBottomBar;
    }

    // Waits 200 ms like the bottom bar listener, then loads the tool's notification tab with the
    // bundle as the fragment's arguments; if the tool has no such tab, loadFragment gets null and
    // does nothing.
    private void loadFragmentWithBundle(final Tool tool, final Bundle bundle) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventActivity.this.loadFragment(Tab.getTabForTabId(tool, Tab.Type.NOTIFICATION.getTabId()), bundle);
            }
        }, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the next onResume read its DIALOG_EXTRA values; the
        // "showPage" extra is read only in onCreate.
        setIntent(intent);
    }

    public void refreshPerson(Person user) {
        if (user != null) {
            // The TAG extra marks the reply so onPersonRefresh can tell it from replies to other
            // screens.
            EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(user, currentEvent, getApplicationContext(), TAG));
        }
    }

    public void refreshEvent(Person user) {
        if (user != null) {
            EventBus.getDefault().post(new EventService.LoadEvent(user, currentEvent));
        }
    }

    @Override
    public void onItemSelected(SortableModel model) {
        try {
            if (model instanceof Lecture) {
                Lecture lecture = (Lecture) model;
                GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
                Intent intent = new Intent(this, LectureActivity.class);
                intent.putExtra("lectureID", lecture.getActivityID());
                startActivityForResult(intent, 1);
                GlobalContents.slideTransitionBegin(EventActivity.this);
            } else {
                Meeting meeting = (Meeting) model;
                Intent intent = new Intent(this, MeetingSingleActivity.class);
                intent.putExtra("meetingID", meeting.getMeetingID());
                startActivityForResult(intent, 1);
                GlobalContents.slideTransitionBegin(EventActivity.this);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPerson(PersonService.GotVoucherEvent ev) {
        Person user = globalContents.getAuthenticatedUser();
        if (ev.response.body() != null) {
            user.setVoucherJson(ev.response.body().self.toString());
            user.saveToBD(this);
            globalContents.setAuthenticatedUser(user);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRefresh(PersonService.PersonEvent ev) {
        if (ev.extra != null && ev.extra.equals(TAG)) {
            Person user = globalContents.getAuthenticatedUser();
            if (ev.response.body() != null) {
                user.saveToBD(this);
                globalContents.setAuthenticatedUser(user);
                this.user = user;
            }
        }
    }

    public void refreshBadges(Person user) {
        if (user != null) {
            EventBus.getDefault().post(new EventService.LoadBadgesEvent(user, currentEvent));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeList(EventService.BadgeListEvent ev) {
        if (ev.response.body() != null) {
            for (Badge badge : ev.response.body()) {
                switch (badge.getTarget()) {
                    case "event":
                        badgeEvent = badge;
                        break;
                    case "flow":
                        badgeFlow = badge;
                        break;
                    case "schedule":
                        badgeSchedule = badge;
                        break;
                    case "networking":
                        badgeNetworking = badge;
                        break;
                }
            }
        }
        EventBus.getDefault().post(new EventService.BadgeListSaveEvent(ev.response, getApplicationContext()));
    }

    public void loadFragment(Tab.Type fragmentType) {
        loadFragment(new Tab(fragmentType));
    }

    public void loadFragment(final Tab fragmentTab) {
        loadFragment(fragmentTab, null);
    }

    // A null tab is ignored; prepareToLoadFragment always returns false, so the chrome is reset on
    // every call. The bundle, when given, replaces any arguments chooseNewFragment set, such as
    // the "type" of the check-in fragment.
    public void loadFragment(final Tab fragmentTab, final Bundle bundle) {
        shouldExitApp = false;
        if (fragmentTab != null) {
            if (!prepareToLoadFragment()) {
                if (!verifyIfNeedsTobeAuthenticated(fragmentTab)) {
                    Fragment newFragment = chooseNewFragment(fragmentTab);
                    if(bundle != null){
                        newFragment.setArguments(bundle);
                    }
                    // When chooseNewFragment returns null no transaction runs but currentFragment
                    // still becomes null, so the next load clears the back stack first.
                    doFragmentTransaction(fragmentTab, newFragment);
                    currentFragment = newFragment;
                    // Each new screen starts with the toolbar fully shown and not scrolling away.
                    appbar.expandToolbar(true);
                    uncollapseToolbar();
                }
            }
        }
    }

    // Hides the tab layout, fabs, no-content view and RSVP bar and restores the toolbar shadow and
    // regular tab style before any fragment change; in quick preview the up button is also hidden.
    // It returns false in every case.
    private boolean prepareToLoadFragment() {
        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        View layoutNoContent = findViewById(R.id.layoutNoContent);

        setToolbarShadowVisibility(View.VISIBLE);

        if (tablayout != null)
            tablayout.setVisibility(View.GONE);

        if (tablayout != null)
            tablayout.setTabMode(TabLayout.MODE_FIXED);

        if (layoutNoContent != null)
            layoutNoContent.setVisibility(View.GONE);

        if (fab != null)
            fab.setVisibility(View.GONE);

        if (fabWheel != null)
            fabWheel.setVisibility(View.GONE);

        if (rsvpLayout != null)
        rsvpLayout.setVisibility(View.GONE);

        setTabLayoutRegular();
        Tool tool = GlobalContents.getTool(this);
        if (tool.isQuickPreview()) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        return false;
    }

    // Visitors cannot open the notification or networking screens: an UnauthorizedEvent is posted
    // and true is returned, so loadFragment stops there.
    private boolean verifyIfNeedsTobeAuthenticated(Tab which) {
        Person user = globalContents.getAuthenticatedUser();
        boolean needsAuthentication =
                (which.type == Tab.Type.NOTIFICATION || which.type == Tab.Type.NETWORKING) && user == null;
        if (needsAuthentication)
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        return needsAuthentication;
    }

    // Maps a tab type to a fresh fragment; a type without a case leaves null. Several types share
    // a class and differ only by arguments: the two schedule flags, the check-in and
    // access-control types, and the form, which is a FeedFragment with the event id, preQualify
    // and fullscreen.
    private Fragment chooseNewFragment(Tab fragmentTab) {
        Fragment newFragment = null;

        Log.d(TAG, "Tab selected: " + fragmentTab.type.name());

        switch (fragmentTab.type) {
            case FEED:
                newFragment = new FeedFragment();
                break;
            case EVENT:
                newFragment = new EventInformationFragment();
                break;
            case SCHEDULE: {
                newFragment = new ScheduleFragment();
                break;
            }
            case MYSCHEDULE: {
                newFragment = ScheduleFragment.newInstance(
                        new BundleBuilder()
                        .add("mySchedule", true)
                        .create()
                );
                break;
            }
            case GENERALSCHEDULE: {
                newFragment = ScheduleFragment.newInstance(
                        new BundleBuilder()
                        .add("generalSchedule", true)
                        .create()
                );
                break;
            }
            case NETWORKING:
                newFragment = new NetworkingFragment();
                break;
            case NOTIFICATION:
                newFragment = new NotificationsFragment();
                break;
            case MORE:
                Log.d("NEWTAB", "Loading more!!!");
                newFragment = new MenuFragment();
                break;
            case SPEAKER:
                newFragment = new SpeakersFragment();
                break;
            case SPONSOR:
                newFragment = new SponsorsFragment();
                break;
            case PHOTO:
                newFragment = new PhotoFragment();
                break;
            case MATERIAL:
                newFragment = new MaterialsFragment();
                break;
            case RANKING:
                newFragment = new PeopleRankingFragment();
                break;
            case LODGING:
                newFragment = new LodgingIntroductionFragment();
                break;
            case ITINERARY:
                newFragment = new ItineraryFragment();
                break;
            case FLIGHT:
                newFragment = new FlightFragment();
                break;
            case CHECKIN: {
                newFragment = new AccessControllerFragment();
                Bundle checkInBundle = new Bundle();
                checkInBundle.putSerializable("type", AccessControllerActivity.TYPE.checkIn);
                newFragment.setArguments(checkInBundle);
                break;
            }
            // All four link types open the tab's own localized title and link.
            case LINK:
            case LINK_2:
            case LINK_3:
            case LINK_4:
                newFragment = WebLinkFragment.setupInstanceWithTitleAndLink(
                        fragmentTab.getTitleLocalized(), fragmentTab.link);
                break;
            case FORM: {
                newFragment = new FeedFragment();
                Bundle formBundle = new Bundle();
                formBundle.putInt("eventID", currentEvent.getEventID());
                formBundle.putBoolean("preQualify", true);
                formBundle.putBoolean("fullscreen", true);
                newFragment.setArguments(formBundle);
                break;
            }
            case ACCESSCONTROL:
                newFragment = new AccessControllerFragment();
                Bundle accessControlBundle = new Bundle();
                accessControlBundle.putSerializable("type", AccessControllerActivity.TYPE.accessControl);
                newFragment.setArguments(accessControlBundle);
                break;
            case GAMIFICATION:
                newFragment = new GamingTasksFragment();
                break;
            case VOUCHER:
                newFragment = new VoucherFragment();
                break;
        }
        return newFragment;
    }

    // The outgoing fragment is unregistered from EventBus; the very first fragment is added, and
    // every later one replaces it and goes on the back stack under its class name.
    private void doFragmentTransaction(Tab fragmentTab, Fragment newFragment) {
        if (newFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (currentFragment == null && fragmentManager.getBackStackEntryCount() > 0) {
                cleanFragmentManager();
            }

            if (currentFragment != null)
                EventBusHelper.unregister(EventBus.getDefault(), currentFragment);

            // The first fragment is added because the manager holds no fragments yet, and
            // replacing would need one.
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                fragmentTransaction.replace(R.id.container, newFragment, newFragment.getClass().getName());
                shouldAddToBackStack(fragmentTransaction, newFragment);
            } else {
                fragmentTransaction.add(R.id.container, newFragment, newFragment.getClass().getName());
            }

            // commitAllowingStateLoss lets the change commit even after the activity state was
            // saved, where a plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // Every replaced fragment goes on the back stack, named by its class.
    public void shouldAddToBackStack(FragmentTransaction fragmentTransaction, Fragment newFragment) {
        fragmentTransaction.addToBackStack(newFragment.getClass().getName());
    }

    public void uncollapseToolbar() {
        // Without SCROLL_FLAG_SCROLL the ENTER_ALWAYS flag has no effect, so the toolbar stays
        // fixed in place.
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) containerToolbar.getLayoutParams();
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    public void collapseToolbar() {
        // With SCROLL the toolbar scrolls off with the content and, through ENTER_ALWAYS, comes
        // back on any upward scroll.
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) containerToolbar.getLayoutParams();
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
    }

    @Override
    protected void onStop() {
        super.onStop();

        displayAd = false;

        try {
            // Failures while sending tracking data are ignored so stopping always goes on to
            // unregister from EventBus, which onResume undoes.
            tracking.dispatch();
        } catch (Exception ignore) {
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayAd = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for this code starts BeaconService, whatever the result code.
        if (requestCode == BLUETOOTH_ENABLER_CODE){
            Intent bserv = new Intent(this, BeaconService.class);
            startService(bserv);
        }
        switch (requestCode) {
            case 1:
                if (resultCode == 100) {
                    Log.d("onActivityResult", "TRUE");
                }
                break;
            // Any result code other than RESULT_OK is taken as the chosen id and passed on to
            // SendMessageActivity; example: result 42 becomes the "LECTURE" extra 42.
            case Constants.FOR_SELECTION_LECTURE:
                EventActivityHelper.getHelper().inSchedule = false;
                if (resultCode != RESULT_OK) {
                    Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
                    intent.putExtra("LECTURE", resultCode);
                    startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
                break;
            case Constants.FOR_SELECTION_PEOPLE:
                EventActivityHelper.getHelper().inSchedule = false;
                if (resultCode != RESULT_OK) {
                    Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("TARGET", Constants.MESSAGE_PERSON);
                    intent.putExtra("PERSON", resultCode);
                    startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
                break;
            // Swaps the current fragment for a ProfileFragment directly, with no back stack entry
            // and without loadFragment's chrome reset.
            case 5:
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                currentFragment = new ProfileFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
                break;
            case 6:
                // Only result 106 triggers the reset of UpdateManager and a full event reload with
                // a progress dialog.
                if(resultCode == 106){
                    UpdateManager.reset(this);
                    refreshEvent();
                }
                break;
        }

        // Each file chooser callback answers once and is then cleared; a cancelled pick or empty
        // data sends null, and this code's result is turned into a file path through
        // FileProviderHelper.
        if (requestCode == 12314) {
            if (mUploadMessage != null) {
                Uri result = null;

                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }

                if (result != null) {
                    result = Uri.parse(FileProviderHelper.getPath(this, result));
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            try {
                if (requestCode == 24215) {
                    if (mUploadMessageLollipop != null) {
                        Uri result = null;

                        if (data != null && resultCode == RESULT_OK) {
                            result = data.getData();
                        }

                        if (result == null) {
                            mUploadMessageLollipop.onReceiveValue(null);
                        } else {
                            // This callback takes an array, so a single pick is wrapped in a
                            // one-element array.
                            mUploadMessageLollipop.onReceiveValue(new Uri[]{result});
                        }
                        mUploadMessageLollipop = null;
                    }
                }
            } catch (IllegalStateException ignore) {
                ignore.printStackTrace();
                mUploadMessageLollipop = null;
            }
        }
    }

    public static final int NETWORKING_FRAG_READ_CONTACTS_REQ_CODE = 0;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button leaves the event: the session's current event is dropped, an exit is
            // tracked and the event list opens.
            case android.R.id.home:
                globalContents.destroyCurrentEventForSession();
                tracking.track(new Tracking.Data(currentEvent.getEventID(),
                        "action/event/exit", 0, new Date().getTime()));
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                this.finish();
                return true;
        }
        return false;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) { }

    // One instance for the activity; onRequestPermissionsResult forwards every permission result
    // to it.
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    public void refreshEvent() {
        // Replaces any earlier stored dialog; onRefreshEvent or onRefreshEventError dismisses this
        // one when the reply arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.show();
        EventBus.getDefault().post(new EventService.LoadEvent(globalContents.getAuthenticatedUser(), currentEvent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(EventService.EventLoaded ev) {
        if (ev.response.body() != null) {
            Event event = ev.response.body();
            event.saveToBD(getApplicationContext());
            currentEvent = event;
            globalContents.setCurrentEvent(event);

            globalContents.storeCurrentEventForSession();
            Tool tool = GlobalContents.getTool(this);
            if (!currentEvent.isFilled() && tool.isForm() && !skipFeedback) {
                Intent intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra("eventID", currentEvent.getEventID());
                intent.putExtra("fullscreen", true);
                intent.putExtra("enrollment", true);
                startActivity(intent);
            }
            skipFeedback = true;

            invalidateOptionsMenu();
        }
        checkAccessEndDate();

        if(progressDialog != null) progressDialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEventError(EventService.EventErrorEvent ev) {
        ToastHelper.make(R.string.toastNetworkError, this);
        checkAccessEndDate();
        if(progressDialog != null) progressDialog.dismiss();
    }

    // Compares today's date in UTC with the event's access end date: access still holds on the end
    // day itself, and from the next UTC day on the user is sent back to the event list.
    public void checkAccessEndDate() {
        LocalDate accessEndLD = currentEvent.getAccessEndLD();
        if (accessEndLD != null) {
            LocalDate now = LocalDate.now(DateTimeZone.UTC);
            if (now.isAfter(accessEndLD)) {
                ToastHelper.make(getString(R.string.event_access_date_ended), this);
                MenuFragment.backToEventList(globalContents, currentEvent, this);
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    // A visitor who is not signed in asks without a token.
    private void refreshPlaceholder() {
        Placeholder.refreshPlaceholder(user != null ? user.getTokenID() : null, currentEvent.getEventID(), getApplicationContext());
    }

    private void refreshTool() {
        // The reply arrives in toolLoaded or, on failure, toolError.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(getApplicationContext(), currentEvent.getEventID()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    synchronized public void toolLoaded(CompanyService.ToolLoadedEvent ev) {
        if(progressDialog != null) progressDialog.dismiss();
        if (restartRequired) {
            restartRequired = false;
            Intent intent = new Intent(this, EventActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        } else {
            configureBottomTab(GlobalContents.getTool(this));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    synchronized public void toolError(CompanyService.CompanyErrorEvent ev) {
        if (restartRequired) {
            restartRequired = false;
            ToastHelper.make(R.string.toastNetworkError, this);
            globalContents.setCurrentEvent(null);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Static, so it is shared by every instance for the life of the process; controller paths in
    // onResume and onRefreshEvent set it.
    public static boolean skipFeedback = false;

    // Sets the action bar title to the localized title of the tool's tab of that type; it does
    // nothing if the tool has no such tab or the activity has no action bar.
    public static void screenTabTitle(Tool tool, Tab.Type type, ToolbarActivity mainActivity) {
        Tab tab = Tab.getTabForType(tool, type);
        if (tab != null) {
            String titleLocalized = tab.getTitleLocalized();
            if (mainActivity != null && mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setTitle(titleLocalized);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalContents.setMainActivityAliveFalse();
    }
}
