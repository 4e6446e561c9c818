package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.LodgingIntroductionFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a LodgingIntroductionFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class LodgingIntroductionActivity extends TabHostActivity {

    public LodgingIntroductionActivity() {
        super("lodging", R.string.lodgingTitle);
    }

    @Override
    protected Fragment createFragment() {
        return new LodgingIntroductionFragment();
    }
}
