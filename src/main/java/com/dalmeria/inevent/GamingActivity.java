package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Shows the event's missions by hosting a GamingTasksFragment. The fragment's own layout holds the
 * toolbar, which it installs as this activity's action bar. A user who is not signed in is sent to
 * SignInActivity instead.
 */
public class GamingActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaming);

        // The fragment reads the signed-in user without a check.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            currentFragment = new GamingTasksFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment leaves Up unhandled, so it ends here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
