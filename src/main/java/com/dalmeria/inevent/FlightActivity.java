package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.FlightFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a FlightFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class FlightActivity extends TabHostActivity {

    public FlightActivity() {
        super("flight", R.string.flightTitle);
    }

    @Override
    protected Fragment createFragment() {
        return new FlightFragment();
    }
}
