package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a PeopleRankingFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class PeopleRankingActivity extends TabHostActivity {

    public PeopleRankingActivity() {
        super("ranking", R.string.Ranking);
    }

    @Override
    protected Fragment createFragment() {
        return new PeopleRankingFragment();
    }
}
