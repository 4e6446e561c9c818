package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

/**
 * Common base of the fragments shown as tabs of the event screen.
 */
public class InEventFragment extends Fragment {

    public InEventFragment() {
    }
}
