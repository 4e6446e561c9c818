package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a NetworkingFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class NetworkingActivity extends TabHostActivity {

    public NetworkingActivity() {
        super("networking", R.string.peopleTitle);
    }

    @Override
    protected Fragment createFragment() {
        return new NetworkingFragment();
    }
}
