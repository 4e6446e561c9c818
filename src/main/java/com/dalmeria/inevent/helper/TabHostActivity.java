package com.dalmeria.inevent.helper;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

/**
 * Shows one of the event's tab fragments on its own screen (opened from the event menu), titled like
 * the event's tab, handing the fragment the intent's extras as arguments.
 */
public abstract class TabHostActivity extends ToolbarActivity {

    private final String tabRef;
    private final int defaultTitle;

    protected TabHostActivity(String tabRef, @StringRes int defaultTitle) {
        this.tabRef = tabRef;
        this.defaultTitle = defaultTitle;
    }

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        getSupportActionBar().setTitle(GlobalContents.getTool(this).getTabText(tabRef, getString(defaultTitle)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            currentFragment = createFragment();
            if (getIntent().getExtras() != null) {
                currentFragment.setArguments(new Bundle(getIntent().getExtras()));
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
