/*
 * Shows the comments of the current lecture by hosting a LectureCommentsFragment, a framework
 * fragment, so it goes through the framework fragment manager. The fragment finds the lecture in
 * GlobalContents (LectureActivity sets it) and closes this screen when there is none.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LectureCommentsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.Comments);
        }

        // A signed-in user is needed to read and send comments.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new LectureCommentsFragment()).commit();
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
