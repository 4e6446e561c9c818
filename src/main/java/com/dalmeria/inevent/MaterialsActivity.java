package com.dalmeria.inevent;

import android.support.v4.app.Fragment;

import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.TabHostActivity;

/**
 * Hosts a MaterialsFragment on its own screen (opened from the event menu), handing it the intent's
 * extras as arguments.
 */
public class MaterialsActivity extends TabHostActivity {

    public MaterialsActivity() {
        super("material", R.string.Materials);
    }

    @Override
    protected Fragment createFragment() {
        return new MaterialsFragment();
    }
}
