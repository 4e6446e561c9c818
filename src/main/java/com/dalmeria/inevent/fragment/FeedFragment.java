/*
 * Shows the current event's feed or, when its arguments carry preQualify, the event's
 * pre-qualification form; in form mode onViewCreated hides the feed part of the shared layout and
 * wires only the form. The feed talks to FeedService only through the default EventBus: load and
 * the row click handlers post request events, and the @Subscribe methods take the answers on the
 * main thread. Pages are fetched by offset and limit, and onRefresh, load and the answer handlers
 * share loading, refreshPending, offset and reachedEnd to page forward and to restart a refresh
 * asked for during a load. The form mode hands loading, building and sending of the answers to
 * FeedbackHelper, which calls back through the FeedbackListener methods.
 */
package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The event feed: posts of the attendees and the organisers, with likes and comments. Shown as a tab of EventActivity or inside FeedActivity, which hands it its extras as
 * arguments. With the argument preQualify (EventActivity's FORM tab) it shows the event's
 * pre-qualification form (the registration form of eventID) instead.
 */
public class FeedFragment extends InEventFragment implements InEventTab, SwipeRefreshLayout.OnRefreshListener, FeedbackHelper.FeedbackListener {

    /**
     * Host activity, cast once in onViewCreated; its coordinatorLayout anchors the network-error
     * snackbars.
     */
    private ToolbarActivity activity;
    private GlobalContents globalContents;
    private FeedAdapter adapter;
    private RecyclerView recyclerView;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private View layoutNoContent;
    private EditText editPost;
    /**
     * offset is where the next page request starts; because pages add their size, a created post
     * adds one and a removed post subtracts one, it stays equal to the number of posts held in the
     * adapter.
     */
    private int limit = Constants.API_LIMIT, offset = 0;
    /**
     * Set when a page came back shorter than limit, so scrolling asks for no further page until a
     * refresh resets it.
     */
    private boolean reachedEnd = false;
    /**
     * loading is true from load until an answer or error arrives; refreshPending records a refresh
     * asked for meanwhile, run when that answer comes.
     */
    private boolean loading = false, refreshPending = false;

    /**
     * Form mode only: the helper, the loaded questions that Send passes back to it, the event
     * whose registration form is answered, and the views the form fills.
     */
    private FeedbackHelper feedbackHelper;
    private List<FeedbackHelper.Data> feedbackList;
    private int formEventID;
    private View scrollView;
    private LinearLayout layoutAnswers;
    private TextView textMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires a ToolbarActivity host; any other host throws ClassCastException here.
        activity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(activity);
        Person user = globalContents.getAuthenticatedUser();

        // Form mode returns before any feed view is touched, so adapter, recyclerView and
        // pullToRefreshLayout stay null and the feed handlers ignore every event.
        if (getArguments() != null && getArguments().getBoolean("preQualify", false)) {
            scrollView = view.findViewById(R.id.scrollView);
            layoutAnswers = (LinearLayout) view.findViewById(R.id.layoutAnswers);
            textMessage = (TextView) view.findViewById(R.id.textMessage);
            view.findViewById(R.id.layoutFeed).setVisibility(View.GONE);
            // -1 marks a missing eventID argument; like a missing user, it shows the load-error
            // message and leaves the form hidden and unsubscribed.
            int eventID = getArguments().getInt("eventID", -1);
            if (user == null || eventID == -1) {
                feedbackLoadError();
                return;
            }
            formEventID = eventID;
            view.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send does nothing until the questions have loaded into feedbackList.
                    if (feedbackList != null) {
                        feedbackHelper.actionSendFeedback(feedbackList, (ScrollView) scrollView, layoutAnswers);
                    }
                }
            });
            // Subscribes the fragment so onFeedbackSent and onSendFeedbackError receive the
            // answers to what onFeedbackSubmit posts.
            EventBusHelper.register(EventBus.getDefault(), this);
            feedbackHelper = new FeedbackHelper(this);
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.form, user, eventID);
            return;
        }

        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        editPost = (EditText) view.findViewById(R.id.editPost);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);
        pullToRefreshLayout.setScrollView(recyclerView);
        GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

        // No user or event: only the empty state shows, pull-to-refresh is disabled, and with no
        // adapter and no bus registration no load ever starts.
        if (user == null || globalContents.getCurrentEvent() == null) {
            layoutNoContent.setVisibility(View.VISIBLE);
            pullToRefreshLayout.setEnabled(false);
            return;
        }

        adapter = new FeedAdapter(activity);
        adapter.setOnClickListener(new Clicks());
        // Starts with an empty list so getDataList is never null when the first page or a click
        // arrives.
        adapter.setDataList(new ArrayList<Feed>());
        recyclerView.setAdapter(adapter);
        // The page number passed to onLoadMore is not used, since offset already says where the
        // next page begins.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Only a full page can have a next one.
                if (totalItemsCount >= limit && !reachedEnd) {
                    load();
                }
            }
        });

        view.findViewById(R.id.buttonPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that a post of only spaces counts as empty.
                String text = editPost.getText().toString().trim();
                if (text.isEmpty()) {
                    ToastHelper.make(R.string.toastEmptyFields, activity);
                    return;
                }
                // The created post comes back through onFeed with operation CREATE, which clears
                // this field and puts the post first.
                EventBus.getDefault().post(new FeedService.CreateFeedEvent(globalContents.getAuthenticatedUser(),
                        globalContents.getCurrentEvent(), text));
            }
        });

        // Registering comes before onRefresh so the fragment is already subscribed when the first
        // page's answer is posted.
        EventBusHelper.register(EventBus.getDefault(), this);
        onRefresh();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing keeps answers meant for this view from touching views that are gone.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // A load in flight is no longer answered here, so a new view loads afresh.
        loading = false;
        refreshPending = false;
        // The helper exists only in form mode, and is then also taken off the bus.
        if (feedbackHelper != null) {
            EventBusHelper.unregister(EventBus.getDefault(), feedbackHelper);
        }
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // A refresh during a load is deferred: the answer handler sees refreshPending, drops that
        // answer and calls this again.
        if (loading) {
            refreshPending = true;
            return;
        }
        // Restarting at offset 0 makes onFeedList replace the list instead of appending to it.
        offset = 0;
        reachedEnd = false;
        load();
    }

    private void load() {
        loading = true;
        // The spinner shows for every page, not only for pulls; each answer handler turns it off
        // unless it restarts a refresh.
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new FeedService.LoadFeedEvent(globalContents.getAuthenticatedUser(),
                globalContents.getCurrentEvent(), limit, offset));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedList(FeedService.FeedListEvent ev) {
        // Each mode answers only its own events: the FORM tab (no adapter) none of the feed's.
        if (adapter == null) return;
        // The answer ends the load; a refresh asked for during it wins, and this page is dropped
        // unshown.
        loading = false;
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
            return;
        }
        pullToRefreshLayout.setRefreshing(false);
        // On a failed or empty-bodied answer the list and offset stay as they were, so a later
        // load asks for the same page again.
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            return;
        }
        List<Feed> page = ev.response.body();
        // A page at offset 0 is a reload and replaces the list.
        if (offset == 0) {
            adapter.setDataList(new ArrayList<Feed>());
        }
        adapter.addToDataList(page);
        // With a limit of 20, pages of 20 and then 7 give offset 27 and reachedEnd true, so no
        // third page is requested.
        offset += page.size();
        reachedEnd = page.size() < limit;
        // The empty state follows the whole list, not just the last page.
        layoutNoContent.setVisibility(adapter.getDataList().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedError(FeedService.FeedErrorEvent ev) {
        // Same bookkeeping as onFeedList for a failed request: end the load, run a pending
        // refresh, otherwise stop the spinner and keep the list.
        if (adapter == null) return;
        loading = false;
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
            return;
        }
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * A written post heads the list; a removed one leaves it; any other answer replaces the post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeed(FeedService.FeedEvent ev) {
        // Answers without an operation, and any that arrive in form mode or with no event, are
        // ignored.
        if (ev.operation == null || adapter == null) {
            return;
        }
        Feed feed = ev.response.body();
        if (!ev.response.isSuccessful() || feed == null) {
            SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            return;
        }
        List<Feed> list = adapter.getDataList();
        // A created post goes first, and offset grows with it so it keeps matching the number of
        // posts held.
        if (ev.operation.equals(FeedService.CREATE)) {
            editPost.setText("");
            list.add(0, feed);
            offset++;
            layoutNoContent.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
            return;
        }
        // REPORT only adds a toast; like the other operations posted by operate, it then swaps in
        // the post the server returned.
        if (ev.operation.equals(FeedService.REPORT)) {
            ToastHelper.make(R.string.toastPostReported, activity);
        }
        // Posts are matched by feedID; if none matches, the list and offset are left unchanged.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getFeedID() == feed.getFeedID()) {
                if (ev.operation.equals(FeedService.REMOVE)) {
                    list.remove(i);
                    offset--;
                } else {
                    list.set(i, feed);
                }
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void operate(Feed feed, String operation) {
        // Every action on an existing post goes out as this one event, and its answer is handled
        // in onFeed by operation.
        EventBus.getDefault().post(new FeedService.OperateFeedEvent(globalContents.getAuthenticatedUser(), feed.getFeedID(), operation));
    }

    private void openComments(Feed feed) {
        Intent intent = new Intent(activity, FeedCommentActivity.class);
        intent.putExtra("feedID", feed.getFeedID());
        startActivity(intent);
        GlobalContents.slideTransitionBegin(activity);
    }

    private void openPerson(Feed feed) {
        // Posts brought in from social networks have no person of the event.
        if (feed.getPersonID() == 0) {
            return;
        }
        Intent intent = new Intent(activity, PersonActivity.class);
        intent.putExtra("personID", feed.getPersonID());
        startActivity(intent);
        GlobalContents.slideTransitionBegin(activity);
    }

    /**
     * Null or empty links are ignored, and a link no installed app can handle shows a toast
     * instead of reaching startActivity, which would throw ActivityNotFoundException.
     */
    private void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastHelper.make(R.string.toastActivityInexistent, activity);
        }
    }

    /**
     * Maps each tap in a post row to an action; pos indexes the adapter's current list, so each
     * handler reads the post at tap time.
     */
    private class Clicks implements FeedAdapter.OnClickListener<FeedAdapter.ViewHolder> {

        private Feed feed(int pos) {
            return adapter.getDataList().get(pos);
        }

        @Override
        public void onPersonClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openPerson(feed(pos));
        }

        @Override
        public void onPersonPictureClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openPerson(feed(pos));
        }

        @Override
        public void onFeedOptionsClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            // Final so the menu and dialog listeners can still use it after this method returns.
            final Feed feed = feed(pos);
            Person user = globalContents.getAuthenticatedUser();
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.feed_options, popup.getMenu());
            // Only the author and the admins may remove a post.
            popup.getMenu().findItem(R.id.action_remove).setVisible(user.isAdmin() || feed.getPersonID() == user.getPersonID());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_report) {
                        operate(feed, FeedService.REPORT);
                    } else if (item.getItemId() == R.id.action_remove) {
                        // Removal is sent only after the user confirms; Cancel does nothing.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.deleteGenericTitle)
                                .setMessage(R.string.deleteGenericMessage)
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        operate(feed, FeedService.REMOVE);
                                    }
                                })
                                .setNegativeButton(R.string.buttonCancel, null)
                                .show();
                    }
                    // Returning true marks every item click as handled.
                    return true;
                }
            });
            popup.show();
        }

        @Override
        public void onItemClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openComments(feed(pos));
        }

        @Override
        public void onPictureClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            Feed feed = feed(pos);
            Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
            // Photo posts show their url in full screen; every other type shows its picture.
            intent.putExtra("photoUrl", feed.getType() != null && feed.getType().equals("photo") ? feed.getUrl() : feed.getPicture());
            intent.putExtra("display", true);
            startActivity(intent);
        }

        @Override
        public void onLikeClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            Feed feed = feed(pos);
            // Toggles the like; onFeed then swaps in the updated post.
            operate(feed, feed.isLiked() ? FeedService.UNLIKE : FeedService.LIKE);
        }

        @Override
        public void onShareClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            Feed feed = feed(pos);
            // Joins the non-empty fields with newlines and no leading one, so title "Talk", empty
            // text and url "u" give "Talk\nu".
            StringBuilder text = new StringBuilder();
            for (String part : new String[]{feed.getTitle(), feed.getText(), feed.getUrl(), feed.getExternalUrl()}) {
                if (part != null && !part.isEmpty()) {
                    text.append(text.length() == 0 ? "" : "\n").append(part);
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            // Without any app for text/plain sharing, only a toast shows.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
            } else {
                ToastHelper.make(R.string.toastNoAppToShare, activity);
            }
        }

        @Override
        public void onCommentsClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openComments(feed(pos));
        }

        @Override
        public void onReportClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            operate(feed(pos), FeedService.REPORT);
        }

        @Override
        public void onLikedTextClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openComments(feed(pos));
        }

        @Override
        public void onExternalLayoutClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openUrl(feed(pos).getExternalUrl());
        }

        /**
         * The action button downloads a material, or lets an admin approve a waiting post.
         */
        @Override
        public void onButtonActionClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            Feed feed = feed(pos);
            // Comparing against the constant first sends a post with a null type to the approve
            // branch rather than throwing.
            if ("material".equals(feed.getType())) {
                openUrl(feed.getUrl());
            } else {
                operate(feed, FeedService.APPROVE);
            }
        }

        @Override
        public void onLayoutViaSocialMediaClick(View view, FeedAdapter.ViewHolder viewHolder, int pos) {
            openUrl(feed(pos).getUrl());
        }
    }

    @Override
    public void feedbackLoadSuccess(List<FeedbackHelper.Data> dataList) {
        // Keeps the loaded questions for Send and has the helper build their views into
        // layoutAnswers.
        feedbackList = dataList;
        feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback, true, false, layoutAnswers);
    }

    @Override
    public void feedbackLoadError() {
        textMessage.setText(R.string.feedbackLoadError);
        textMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void feedbackViewsSuccess() {
        // The form stays hidden until its views are built.
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void feedbackViewsNoFeedback() {
        textMessage.setText(R.string.feedbackEmpty);
        textMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The form's answers are sent as the event's registration form, as FeedbackActivity sends it.
     */
    @Override
    public void onFeedbackSubmit(JsonArray feedback) {
        // formEventID was set in onViewCreated before loading began, so it is known whenever
        // answers can be sent.
        EventBus.getDefault().post(new FeedbackService.SendFeedbackEvent(globalContents.getAuthenticatedUser(),
                "registration", formEventID, feedback));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedbackSent(FeedbackService.FeedbackSentEvent ev) {
        // The feed (no form) takes none of the sends of FeedbackActivity.
        if (feedbackHelper == null) return;
        ToastHelper.make(R.string.toastThanksFeedback, activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendFeedbackError(FeedbackService.SendFeedbackErrorEvent ev) {
        if (feedbackHelper == null) return;
        ToastHelper.make(R.string.toastNetworkError, activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only under a ToolbarActivity host, from the FEED tab's settings.
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.FEED, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FEED;
    }

    @Override
    public void onTabReSelect() {
        // recyclerView is null in form mode and before a view exists, so reselecting the tab then
        // does nothing.
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }
}
