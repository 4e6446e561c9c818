/*
 * Shows the questions of the current lecture by hosting a QuestionerFragment, which reads the
 * lecture from GlobalContents and uses this activity's coordinator layout for its snackbars.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuestionerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuestionerActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.Questions);
        }

        // Asking and voting need a signed-in user.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            currentFragment = new QuestionerFragment();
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
