/*
 * Hosts one of two fragments in R.id.container: an activity selector (a ScheduleFragment in
 * selector mode) or an AccessControllerFragment. The choice depends on scannerType, which is read
 * together with type from the launch intent or from saved state. Choosing a Lecture in the
 * selector stores it as the current lecture and starts ScannerActivity with the scanner type and
 * the lecture ID. In GENERIC mode a choice just steps back to the access screen. The back key's
 * result depends on which fragment is first in the manager and on the user's controller roles.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AccessControllerActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    /**
     * Stays null when onCreate found no authenticated user. In that case an UnauthorizedEvent is
     * posted and no fragment is set.
     */
    private Person user;
    /**
     * Default used when the launch intent has no "type" extra. It is passed to every
     * AccessControllerFragment this activity creates.
     */
    private TYPE type = TYPE.accessControl;
    /**
     * GENERIC unless the intent or saved state says otherwise. CHECK_IN_ACTIVITY and
     * CHECK_OUT_ACTIVITY make the selector the first screen.
     */
    private QrCodeScannerHelper.TYPE scannerType = QrCodeScannerHelper.TYPE.GENERIC;

    @Override
    public void onBackPressed() {
        // Only the first fragment in the manager's list is examined.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        Fragment fragment = null;

        if (fragmentList != null && fragmentList.size() > 0) {
            fragment = fragmentList.get(0);
        }

        // Back from the selector never leaves the activity. It rebuilds the access screen with the
        // same "type" argument that newInstance receives in onCreate.
        if (fragment instanceof ScheduleFragment) {
            AccessControllerFragment acfragment = new AccessControllerFragment();
            Bundle args = new Bundle();
            args.putSerializable("type", type);
            acfragment.setArguments(args);
            setFragment(acfragment);
        } else if (user == null) {
            super.onBackPressed();
        } else if (!user.isCheckInController()) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            Person _user = globalContents.getAuthenticatedUser();
            // Sponsor controllers go back to the event list through MenuFragment. Everyone else
            // gets the normal back behaviour.
            if(_user.isSponsorController()) {
                MenuFragment.backToEventList(globalContents, globalContents.getCurrentEvent(), this);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_controller);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        if (user == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        } else {
            if (!user.isCheckInController()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // A fresh launch reads type and scannerType from the intent, a recreation from saved
            // state; missing extras keep the field defaults.
            if (savedInstanceState == null) {
                Intent intent = getIntent();
                if (intent != null) {
                    try {
                        // Intent.getExtras returns null when there are no extras. The empty catch
                        // then swallows the exception, and both fields keep their defaults.
                        if (intent.getExtras().containsKey("type")) {
                            this.type = (TYPE) intent.getExtras().getSerializable("type");
                        }
                        if (intent.getExtras().containsKey("scannerType")) {
                            this.scannerType = (QrCodeScannerHelper.TYPE) intent.getExtras().getSerializable("scannerType");
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    // Reads back the keys written in onSaveInstanceState.
                    this.type = (TYPE) savedInstanceState.getSerializable("type");
                    this.scannerType = (QrCodeScannerHelper.TYPE) savedInstanceState.getSerializable("scannerType");
                } catch (Exception e) {
                }
            }

            // For example, CHECK_OUT_ACTIVITY opens the selector first, while GENERIC goes
            // straight to the access screen.
            if(scannerType == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || scannerType==QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                ScheduleFragment fragment = getScheduleFragment();
                setFragment(fragment);
            } else {
                AccessControllerFragment fragment = AccessControllerFragment.newInstance(
                        BundleHelper.init()
                                .put("type", type)
                                .create()
                );
                setFragment(fragment);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("type", type);
        outState.putSerializable("scannerType", scannerType);
    }

    public void setFragment(Fragment fragment) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The tab layout is hidden on every swap, whichever fragment is shown.
        tabLayout.setVisibility(View.GONE);
        // commitAllowingStateLoss lets the swap run even after state has been saved. The cost is
        // that the swap may be lost if the activity is recreated.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();

        try {
            if (this.getSupportActionBar() != null) {
                // The Up arrow is hidden only when the access screen is shown to a check-in
                // controller. For example, a check-in controller on the selector still sees it.
                // The catch covers a null user.
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(!(fragment instanceof AccessControllerFragment) || !user.isCheckInController());
            }
        } catch (Exception ignored) {
        }
    }

    public ScheduleFragment getScheduleFragment(){
        return ScheduleFragment.newInstance(
                BundleHelper.init()
                        .put("activitySelectorMode", true)
                        .put("activityTitle",getString(R.string.ActivitySelector))
                        .create());
    }
    public void setFragmentAndType(Fragment fragment, QrCodeScannerHelper.TYPE type){
        // The fragment is swapped before scannerType changes. onItemSelected only reads
        // scannerType later, when the user picks an item.
        setFragment(fragment);
        scannerType = type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like the back key. super is still called, and its result is what gets
            // returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public enum TYPE {checkIn, accessControl, both}

    @Override
    public void onItemSelected(SortableModel model) {
        if(scannerType== QrCodeScannerHelper.TYPE.GENERIC){
            // In GENERIC mode the selector is on top, so this runs the back branch that restores
            // the access screen.
            onBackPressed();
        } else {
            // Any selection that is not a Lecture is ignored.
            if(model instanceof Lecture) {

                GlobalContents globalContents = GlobalContents.getGlobalContents(this);
                // The chosen lecture is stored globally before ScannerActivity starts. Its ID is
                // also passed as the "lectureID" extra.
                globalContents.setCurrentLecture((Lecture)model);

                Intent intent = new Intent(this, ScannerActivity.class);
                intent.putExtra("type", scannerType);
                intent.putExtra("lectureID", ((Lecture)model).getActivityID());
                startActivity(intent);
            }
        }
    }
}
