/*
 * Shows the signed-in user's own profile by hosting a ProfileFragment. The fragment sets the title,
 * offers the edit action and, when an edit comes back, restarts this screen to redraw it.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class ProfileActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.Profile);
        }

        // There is no profile to show without a signed-in user.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            currentFragment = new ProfileFragment();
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
