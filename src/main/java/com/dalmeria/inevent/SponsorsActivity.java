/*
 * Shows the event's sponsors, grouped by category, by hosting a SponsorsFragment. The fragment sets the title and filters the list through this
 * layout's search view; a tapped sponsor opens its own screen.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

public class SponsorsActivity extends ToolbarActivity {

    private MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_and_search);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The fragment replaces it with the event's own name for the tab, when it has one.
            getSupportActionBar().setTitle(R.string.Sponsors);
        }

        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        // The list belongs to the current event and is refreshed with the user's token.
        final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        if (globalContents.getCurrentEvent() == null || globalContents.getAuthenticatedUser() == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            currentFragment = new SponsorsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackPressed() {
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
            return;
        }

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
