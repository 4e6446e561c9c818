/*
 * Loads one feed post and its comments through FeedService and CommentService events on the
 * default EventBus. The post appears as a non-selectable header above the comment list. The user
 * can like or unlike the post, add a comment, or delete one through the adapter's callback. The
 * activity is subscribed from onCreate to onDestroy, and each successful create or delete reloads
 * the whole comment list instead of editing it locally. The feed rows call the static
 * formatLikedText, so the liked-by line reads the same there and here.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.FeedService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * One feed post with its comments, opened with the extra feedID. Also formats the "liked by" line
 * that the feed rows show.
 */
public class FeedCommentActivity extends ToolbarActivity implements CommentAdapter.CommentActionListener {

    /**
     * Requests are posted for whatever id arrives, including -1 when the extra is missing.
     */
    private int feedID = -1;
    /**
     * Null until the first successful onFeed, so the like button does nothing before then.
     */
    private Feed feed;
    private GlobalContents globalContents;
    private CommentAdapter commentAdapter;
    private View postView;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_comment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.feedTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        feedID = getIntent().getIntExtra("feedID", -1);
        globalContents = GlobalContents.getGlobalContents(this);
        // Every request below carries the authenticated user. Without one the screen closes before
        // it inflates the post or registers on the bus.
        if (globalContents.getAuthenticatedUser() == null) {
            finish();
            return;
        }

        // The post heads the list of its comments.
        ListView listView = (ListView) findViewById(R.id.listView);
        postView = getLayoutInflater().inflate(R.layout.adapter_feed, listView, false);
        // Hidden until onFeed has filled it, so the empty row template never shows.
        postView.setVisibility(View.INVISIBLE);
        // Passing false makes the header unselectable, so a tap on it outside its own buttons does
        // nothing in the list.
        listView.addHeaderView(postView, null, false);
        commentAdapter = new CommentAdapter(this, new ArrayList<Comment>(), this);
        listView.setAdapter(commentAdapter);

        postView.findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed != null) {
                    // The operation comes from the last known like state: a liked post sends
                    // UNLIKE, any other sends LIKE. The updated post then comes back through
                    // onFeed.
                    EventBus.getDefault().post(new FeedService.OperateFeedEvent(globalContents.getAuthenticatedUser(), feedID,
                            feed.isLiked() ? FeedService.UNLIKE : FeedService.LIKE));
                }
            }
        });

        messageText = (EditText) findViewById(R.id.messageText);
        findViewById(R.id.sendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageText.getText().toString().trim();
                // The text is trimmed first, so a message of only spaces counts as empty and is
                // not sent.
                if (text.isEmpty()) {
                    ToastHelper.make(R.string.toastEmptyFields, FeedCommentActivity.this);
                    return;
                }
                EventBus.getDefault().post(new CommentService.CreateFeedComment(globalContents.getAuthenticatedUser(), feedID, text));
            }
        });

        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new FeedService.GetFeedEvent(globalContents.getAuthenticatedUser(), feedID));
        loadComments();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    private void loadComments() {
        Person user = globalContents.getAuthenticatedUser();
        // Admins ask for every comment ("all"); other users ask for the "approved+me" set.
        EventBus.getDefault().post(new CommentService.GetFeedComments(user, feedID, user.isAdmin() ? "all" : "approved+me"));
    }

    /**
     * The post as the server answered its load or a like of it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeed(FeedService.FeedEvent ev) {
        Feed answer = ev.response.body();
        if (!ev.response.isSuccessful() || answer == null) {
            // A failed load, which has no operation, shows a snackbar. A failed like is dropped
            // silently and the header keeps its old state.
            if (ev.operation == null) {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            }
            return;
        }
        // Every FeedEvent on the bus reaches this subscriber, so one for any other post is
        // ignored.
        if (answer.getFeedID() != feedID) {
            return;
        }
        feed = answer;
        postView.setVisibility(View.VISIBLE);
        globalContents.getImageLoader(feed.getImage(), (android.widget.ImageView) postView.findViewById(R.id.image), feed.getName());
        ((TextView) postView.findViewById(R.id.name)).setText(feed.getName());
        ((TextView) postView.findViewById(R.id.headline)).setText(feed.getHeadline());
        ((TextView) postView.findViewById(R.id.title)).setText(feed.getTitle());
        // An empty title removes its row from the layout, so no blank gap remains.
        postView.findViewById(R.id.title).setVisibility(feed.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) postView.findViewById(R.id.text)).setText(feed.getText());
        ((TextView) postView.findViewById(R.id.like)).setText(feed.isLiked() ? R.string.md_favorite : R.string.md_favorite_outline);
        ((TextView) postView.findViewById(R.id.txtLikeCount)).setText(String.valueOf(feed.getLikes()));
        ((TextView) postView.findViewById(R.id.txtCommentCount)).setText(String.valueOf(feed.getComments()));
        // The header reuses the feed-row layout, so the media, sharing, options and action parts
        // that this screen does not fill are hidden on each refresh.
        for (int id : new int[]{R.id.picture, R.id.gif, R.id.videoPlaceholder, R.id.videoFrame, R.id.externalLayout,
                R.id.layoutViaSocialMedia, R.id.buttonFeedOptions, R.id.share, R.id.txtShareCount, R.id.layoutAction}) {
            postView.findViewById(id).setVisibility(View.GONE);
        }
        formatLikedText(this, postView.findViewById(R.id.likesLayout), (TextView) postView.findViewById(R.id.txtLikesText), feed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotComments(CommentService.GotComments ev) {
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            // The adapter's list is replaced as a whole by the server's answer.
            commentAdapter.data = ev.response.body();
            commentAdapter.notifyDataSetChanged();
        } else {
            ToastHelper.make(R.string.toastCantSynchronize, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCommentsError(CommentService.GotCommentsError ev) {
        ToastHelper.make(R.string.toastCantSynchronize, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentCreated(CommentService.FeedCommentCreated ev) {
        if (ev.response.isSuccessful()) {
            // The box is cleared only on success, so a failed send keeps the text for another try.
            messageText.setText("");
            ToastHelper.make(R.string.toastCommentSent, this);
            loadComments();
        } else {
            ToastHelper.make(R.string.toastCantSynchronize, this);
        }
    }

    /**
     * An admin's approval, through the adapter's menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotEditComments(CommentService.GotEditComments ev) {
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            // The answer body goes to the adapter's replace. A failed edit changes nothing and
            // shows no message.
            commentAdapter.replace(ev.response.body());
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deleteComment(Comment comment) {
        // Constructing DeleteComment sends the request; its requestResults handles the answer.
        new DeleteComment(comment);
    }

    /**
     * Delegate callback for one delete. The constructor sends the removal with the user's token.
     * requestResults counts only a connected HTTP 200 as success, and then reloads the comments.
     */
    class DeleteComment extends Delegate {
        public DeleteComment(Comment comment) {
            comment.remove(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            if (hasInternet && response.code() == 200) {
                ToastHelper.make(R.string.toastCommentDeleted, FeedCommentActivity.this);
                loadComments();
            } else {
                ToastHelper.make(R.string.toastCantSynchronize, FeedCommentActivity.this);
            }
        }

        @Override
        public Context getContext() {
            return FeedCommentActivity.this;
        }
    }

    /**
     * Fills the line that says who liked the post: hidden when nobody did, otherwise "You liked
     * this", "You and N others liked this" or "N people liked this".
     */
    public static void formatLikedText(ToolbarActivity activity, View likesLayout, TextView txtLikesText, Feed feed) {
        // Either view may be absent from the layout passed in; in that case nothing changes.
        if (likesLayout == null || txtLikesText == null) {
            return;
        }

        int likes = feed.getLikes();
        // A count of zero or below hides the line.
        if (likes <= 0) {
            likesLayout.setVisibility(View.GONE);
            return;
        }

        likesLayout.setVisibility(View.VISIBLE);
        if (feed.isLiked()) {
            // The user's own like is part of the total, so others leaves it out. With 3 likes
            // including the user, others is 2 and the line reads "you and 2 others". With 1 like,
            // others is 0 and the plain string is used.
            int others = likes - 1;
            if (others == 0) {
                txtLikesText.setText(R.string.feed_liked_by_you);
            } else {
                // others is passed twice: once to choose the plural form, once as the format
                // argument.
                txtLikesText.setText(activity.getResources().getQuantityString(R.plurals.feed_liked_by_you_and_others, others, others));
            }
        } else {
            // Without the user's like the whole count is shown: 1 takes the singular form, 5 the
            // plural.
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
