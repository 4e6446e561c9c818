package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * One feed post with its comments, opened with the extra feedID. Also formats the "liked by" line
 * that the feed rows show.
 */
public class FeedCommentActivity extends ToolbarActivity {

    private int feedID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.feedTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        feedID = getIntent().getIntExtra("feedID", -1);
        // GAP: load the post feedID and show it with its comments (CommentAdapter), and let the
        // user like it and add a comment.
    }

    /**
     * Fills the line that says who liked the post: hidden when nobody did, otherwise "You liked
     * this", "You and N others liked this" or "N people liked this".
     */
    public static void formatLikedText(ToolbarActivity activity, View likesLayout, TextView txtLikesText, Feed feed) {
        if (likesLayout == null || txtLikesText == null) {
            return;
        }

        int likes = feed.getLikes();
        if (likes <= 0) {
            likesLayout.setVisibility(View.GONE);
            return;
        }

        likesLayout.setVisibility(View.VISIBLE);
        if (feed.isLiked()) {
            int others = likes - 1;
            if (others == 0) {
                txtLikesText.setText(R.string.feed_liked_by_you);
            } else {
                txtLikesText.setText(activity.getResources().getQuantityString(R.plurals.feed_liked_by_you_and_others, others, others));
            }
        } else {
            txtLikesText.setText(activity.getResources().getQuantityString(R.plurals.feed_liked_by_people, likes, likes));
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
