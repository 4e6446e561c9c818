package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

/**
 * Navigation drawer of the event screen. No screen places it: only its callback interface is in use,
 * which EventActivity implements.
 */
public class EventActivityDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
