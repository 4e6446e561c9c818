package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a NotificationsFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class NotificationsActivity extends TabHostActivity {

    public NotificationsActivity() {
        super("notification", R.string.newsTitle);
    }

    @Override
    protected Fragment createFragment() {
        return new NotificationsFragment();
    }
}
