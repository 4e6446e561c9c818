package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a ItineraryFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class ItineraryActivity extends TabHostActivity {

    public ItineraryActivity() {
        super("itinerary", R.string.itineraryTitle);
    }

    @Override
    protected Fragment createFragment() {
        return new ItineraryFragment();
    }
}
