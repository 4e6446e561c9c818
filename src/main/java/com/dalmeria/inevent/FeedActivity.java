package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a FeedFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class FeedActivity extends TabHostActivity {

    public FeedActivity() {
        super("feed", R.string.feedTitle);
    }

    @Override
    protected Fragment createFragment() {
        return new FeedFragment();
    }
}
