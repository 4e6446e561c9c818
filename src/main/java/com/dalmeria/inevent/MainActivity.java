/*
 * Routes app start-up and then hosts the top-level tabs: event list, an accreditation kiosk for
 * company staff, and profile. onCreate goes to company selection when no company is set, to the
 * tutorial on first run, and to EventActivity when a current event is already stored; otherwise it
 * builds the bottom bar and loads the event list fragment. Company tool settings and the user's
 * profile are refreshed through the event bus, and the replies update tool and user, then rebuild
 * the tabs. Only one top-level fragment is tracked at a time through currentFragment, and it is
 * replaced on each tab change.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.EventListFragment;
import com.dalmeria.inevent.fragment.LoginInfoFragment;
import com.dalmeria.inevent.helper.BottomNavigationViewHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class MainActivity extends ToolbarActivity {
    public static final String PREFS_NAME = "us.inevent.apps";
    protected static final String TAG = "MainActivity";
    public Person user;
    public ProgressDialog dialog;
    public GlobalContents globalContents;
    /**
     * Kept across recreation: saved state wins over the intent extra, and both default to 0.
     */
    private int eventID = 0;
    public BottomNavigationView bottomBarNav;
    public Tracking tracking;


    /**
     * Company tool settings. They decide, among other things, whether the check-in kiosk tab is
     * offered; re-read on resume and whenever a ToolLoadedEvent arrives.
     */
    public Tool tool;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no company chosen nothing else is set up; the activity hands off to the selector
        // and closes.
        if(Constants.COMPANY_ID == -1){
            Intent intent = new Intent(this, CompanySelectorActivity.class);
            startActivity(intent);
            finish();
        }else {
            tool = GlobalContents.getTool(this);

            // Posted before this activity registers in onResume. If the reply arrives early it is
            // missed, but onResume re-reads the tool anyway.
            loadCompanyTool();

            if (savedInstanceState != null) {
                eventID = savedInstanceState.getInt("eventID", 0);
            } else if (getIntent() != null) {
                eventID = getIntent().getIntExtra("eventID", 0);
            }

            // Runs before the tutorial check, so a password-recovery link opens its form even on
            // first run.
            validateIntent(getIntent());

            if (TutorialActivity.isFirstTime(this)) {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                finish();
            } else {
                globalContents = GlobalContents.getGlobalContents(this);

                ContentHelper.getDbHelper(this);

                tool = GlobalContents.getTool(getApplicationContext());

                // Must run before refreshTabs, which uses the user and bottomBarNav that init
                // assigns.
                init();

                // A stored current event skips the tab screen and goes straight to that event.
                if (globalContents.getCurrentEvent() != null) {
                    Intent intent = new Intent(this, EventActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    loadCompanyPlaceholders();
                    refreshTabs();

                    if (savedInstanceState == null) {
                        loadFragment( new Tab(Tab.Type.EVENTLIST) );
                    } else {
                        currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    }
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("eventID", eventID);
    }

    @Override
    public void onBackPressed() {
        List<Fragment> frgmList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : frgmList) {
            if ((fragment instanceof EventListFragment)) {

                EventListFragment eventListFragment = (EventListFragment) fragment;
                // Back first closes an open search in the event list; only a second press leaves
                // the screen.
                if (eventListFragment.isSearchOpen()) {
                    eventListFragment.closeSearch();
                    return;
                }
                break;
            }

        }
        super.onBackPressed();
    }

    private void init() {
        setContentView(R.layout.activity_profile_event);

        getSupportActionBar().setTitle(R.string.app_name);

        GlobalContents.setStatusBarColor(this);

        // Records in GlobalContents that MainActivity is running.
        GlobalContents.setMainActivityAlive();

        tracking = Tracking.getInstance(this);

        user = globalContents.getAuthenticatedUser();

        // Logs an "action/push" tracking hit for the current event with the current time in
        // milliseconds.
        if (getIntent()!=null && globalContents.getCurrentEvent()!=null) {
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/push", 0, new Date().getTime()));
        }

        bottomBarNav = (BottomNavigationView) findViewById(R.id.bottomBar);
    }

    public void validateIntent(Intent extIntent){
        if(extIntent != null) {
            boolean forRecovery = extIntent.getBooleanExtra("forRecovery", false);
            String tokenID = extIntent.getStringExtra("tokenID");

            // Both the recovery flag and a token are required. The form opens on top of this
            // activity without finishing it, and the token is passed on as TOKEN_ID_EXTRA.
            if (forRecovery && tokenID != null) {
                Intent intent = new Intent(this, RecoveryPasswordFormActivity.class);
                intent.putExtra("TOKEN_ID_EXTRA", tokenID);
                startActivity(intent);
            }
        }

    }

    public void refreshTabs(){
        // Signed-out users get no bottom bar at all.
        if(user == null){
            bottomBarNav.setVisibility(View.GONE);
        }else{
            bottomBarNav.setVisibility(View.VISIBLE);

            Menu menu = bottomBarNav.getMenu();
            // Cleared before adding so repeated calls, such as after onTokenVerified, do not
            // duplicate items.
            menu.clear();

            menu.add(Menu.NONE, Tab.Type.findIdByTypeTab("eventlist"), Menu.NONE, R.string.tabEventList)
                    .setIcon( Tab.Type.findIconByTypeTab("eventlist") ).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The accreditation (kiosk) tab needs both a company admin or company user role and
            // check-in turned on in the tool.
            if((user.isCompanyAdmin() || user.isCompanyUser()) && tool.isCheckIn()){
                menu.add(Menu.NONE, Tab.Type.findIdByTypeTab("kiosk"), Menu.NONE, R.string.accreditation)
                        .setIcon( Tab.Type.findIconByTypeTab("kiosk") ).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            menu.add(Menu.NONE, Tab.Type.findIdByTypeTab("profile"), Menu.NONE, R.string.Profile)
                    .setIcon( Tab.Type.findIconByTypeTab("profile") ).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);

            BottomNavigationViewHelper.disableShiftMode(bottomBarNav);

            bottomBarNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                    // Item ids come from Tab.Type.findIdByTypeTab, so findTypeByTabId can map the
                    // id back to its tab type.
                    final int tabId = item.getItemId();

                    Handler handler = new Handler(Looper.getMainLooper());
                    // The fragment swap runs 200 ms later on the main thread, after this listener
                    // has returned.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFragment( new Tab(Tab.Type.findTypeByTabId(tabId)) );
                        }
                    }, 200);


                    // Returning true lets the bar show the tapped item as selected.
                    return true;
                }
            });
        }
    }

    public void loadFragment(Tab fragmentTab){
        // A null tab loads nothing.
        if(fragmentTab != null) {
            Fragment newFragment;

            switch (fragmentTab.type) {
                case EVENTLIST:
                    newFragment = new EventListFragment();
                    if (eventID != 0) {
                        // The event tapped before sign-in opens once its list is loaded.
                        Bundle args = new Bundle();
                        args.putInt("eventID", eventID);
                        newFragment.setArguments(args);
                        eventID = 0;
                    }
                    break;

                case KIOSK:
                    Bundle bundle = new Bundle();
                    // The kiosk tab reuses the access controller in check-in mode, flagged as
                    // multi-event.
                    bundle.putSerializable("type", AccessControllerActivity.TYPE.checkIn);
                    bundle.putBoolean("multiEvent", true);
                    newFragment = AccessControllerFragment.newInstance(bundle);
                    break;

                case PROFILE:
                    newFragment = new LoginInfoFragment();
                    break;

                default:
                    // Any type not listed falls back to the event list.
                    newFragment = new EventListFragment();
                    break;
            }

            doFragmentTransaction(fragmentTab, newFragment);
        }
    }

    private void cleanFragmentManager() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops synchronously one entry at a time until the back stack is empty.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    public void shouldAddToBackStack(FragmentTransaction fragmentTransaction, Fragment newFragment) {
        // Uses the fragment's class name as the back-stack entry name, which is also the tag given
        // in doFragmentTransaction.
        fragmentTransaction.addToBackStack(newFragment.getClass().getName());
    }

    private void doFragmentTransaction( Tab fragmentTab, Fragment newFragment ){

        if(newFragment != null){
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            FragmentManager fragmentManager = getSupportFragmentManager();

            // No tracked fragment while entries remain on the back stack means the stack is left
            // over from an earlier state, so it is emptied first.
            if (currentFragment==null &&
                    fragmentManager.getBackStackEntryCount()>0) {

                cleanFragmentManager();
            }

            if (currentFragment != null) {
                // The outgoing fragment is unregistered from the bus here, before it is replaced.
                EventBusHelper.unregister( EventBus.getDefault(), currentFragment );
            }

            // The first fragment is added without a back-stack entry, so back from it leaves the
            // activity. Later ones replace it and are pushed, so back returns to the previous
            // tab's fragment.
            if(fragmentManager.getFragments()!=null && fragmentManager.getFragments().size()>0){
                fragmentTransaction.replace(R.id.container, newFragment, newFragment.getClass().getName());

                shouldAddToBackStack(fragmentTransaction, newFragment);

            }else {
                fragmentTransaction.add(R.id.container, newFragment, newFragment.getClass().getName());
            }

            // commitAllowingStateLoss lets the delayed tab switch commit even after state has been
            // saved, at the cost of that change possibly not being restored.
            fragmentTransaction.commitAllowingStateLoss();

            currentFragment = newFragment;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void companyToolLoaded(CompanyService.ToolLoadedEvent event) {
        // Only the tool is refreshed here; the tabs stay as they are until refreshTabs runs again.
        tool = GlobalContents.getTool(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Sends queued tracking data on destroy; any failure is printed and swallowed, so
            // teardown continues.
            if (tracking != null) tracking.dispatch();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        EventBusHelper.register(EventBus.getDefault(), this);

        tool = GlobalContents.getTool(getApplicationContext());

        if(user != null) {
            // Asks for a fresh profile of the signed-in user; the answer arrives in
            // onTokenVerified.
            EventBus.getDefault().post(new PersonService.RefreshPersonEvent(user, this));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenVerified(PersonService.PersonEvent ev) {
        // Ignored unless set-up got past the redirects in onCreate, a user was signed in, and the
        // reply has a body.
        if (globalContents!=null &&
                this.user != null && ev.response.body() != null) {

            Person user = ev.response.body();
            // The fetched profile is given the token of the user held until now before being saved
            // and made the authenticated user.
            user.setTokenID(this.user.getTokenID());

            user.saveToBD(this);

            globalContents.setAuthenticatedUser(user);
            this.user = user;

            // The tabs are rebuilt so the kiosk tab follows the refreshed user's roles.
            refreshTabs();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void loadCompanyTool(){
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(getApplicationContext()));
    }

    private void loadCompanyPlaceholders() {
        EventBus.getDefault().post(new CompanyService.LoadPlaceholderEvent(getApplicationContext(), Constants.COMPANY_ID));
    }
}
