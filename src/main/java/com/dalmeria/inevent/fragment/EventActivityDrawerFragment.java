package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.R;

/**
 * Navigation drawer of the event screen: the event's sections in a side list. The hosting activity
 * implements NavigationDrawerCallbacks to hear which entry was picked.
 */
public class EventActivityDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GAP: list the event's sections (the tool's tabs) and, on a tap, close the drawer and call
        // the host's NavigationDrawerCallbacks.onNavigationDrawerItemSelected(position)
    }
}
