/*
 * Shows a lecture's comments in a paged pull-to-refresh list and lets the user post or delete
 * comments. The lecture comes from GlobalContents. After the fragment is recreated, it is reloaded
 * from the database by the id that onSaveInstanceState stored, and the activity finishes if no
 * lecture is found. Loading goes through the default EventBus: the fragment posts
 * CommentService.GetComments and handles the GotComments, GotEditComments and GotCommentsError
 * events on the main thread, but only while registered between onResume and onPause. The scroll
 * listener and the result handlers share the paging fields, and flush resets them before every
 * fresh first page.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CommentService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class LectureCommentsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, CommentAdapter.CommentActionListener {
    private Activity mainActivity = null;
    private GlobalContents globalContents;
    private Lecture lecture = null;

    private DatabaseHelper dh = null;
    private Dao<Lecture, Integer> lectureDao = null;

    private CommentAdapter commentAdapter = null;
    private ListView commentList = null;

    private EditText toComment = null;

    private EditText messageText;
    private View sendMessage, layoutNoComments;

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    // limit is the page size sent with each request. offset is how many comments have been
    // appended so far and becomes the next request's start. counter counts successful pages.
    private int limit = Constants.API_LIMIT;
    private int offset = 0;
    private int counter = 0;

    // Every GetComments request sends one of these filters: ALL when the authenticated user is an
    // admin, APPROVED_ME otherwise.
    private final String ALL = "all";
    private final String APPROVED_ME = "approved+me";
    // Starts true, so scroll loading stays blocked until flush sets it false. It turns true again
    // when a page fails or comes back empty.
    private boolean reachedEnd = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();

        setHasOptionsMenu(true);

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // On recreation, the lecture is looked up by its saved id and set back as the current
        // lecture in globalContents.
        if (savedInstanceState != null) {
            int id = savedInstanceState.getInt("lectureID");

            dh = ContentHelper.getDbHelper(mainActivity);
            try {
                lectureDao = dh.getLectureDao();
                lecture = lectureDao.queryForId(id);
                globalContents.setCurrentLecture(lecture);
            } catch (SQLException e) {
                e.printStackTrace();
                mainActivity.finish();
            }
        }
        else {
            lecture = globalContents.getCurrentLecture();
        }

        // Covers both paths: a missing current lecture or an id with no database row ends the
        // activity with a toast.
        if (lecture == null){
            ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
            mainActivity.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads this id back to reload the lecture after recreation.
        outState.putInt("lectureID", lecture.getActivityID());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If onCreate already called finish, no view is inflated, and onViewCreated also returns
        // early.
        if (getActivity().isFinishing()) return null;

        return inflater.inflate(R.layout.fragment_lecture_comments, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        if (getActivity().isFinishing()) return;

        super.onViewCreated(rootView, savedInstanceState);

        messageText = (EditText) rootView.findViewById(R.id.messageText);
        sendMessage = rootView.findViewById(R.id.sendMessage);

        layoutNoComments = rootView.findViewById(R.id.layoutNoComments);

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout)
                rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        commentList = (ListView) rootView.findViewById(R.id.listView);

        // The adapter starts with null data. Appending in onGotComments relies on flush, which
        // onResume calls before posting a request, having set an empty list first.
        commentAdapter = new CommentAdapter(mainActivity, null, this);

        commentList.setAdapter(commentAdapter);

        mPullToRefreshLayout.setScrollView(commentList);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Building SendComment both validates the text and sends it; the new object is the
            // callback for the request.
            new SendComment(messageText.getText().toString());
            }
        });
    }

    // flush calls this, so a new listener replaces the old one each time paging restarts.
    public void configureScrollListener() {
        ////Can load on scroll
        commentList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Asks for the next page only when at least one full page is listed, the end is
                // not reached, and the first page has arrived. For example, after a first page of
                // 20, offset is 20 and 20 >= 20, so offset 20 is requested. A first page of 12
                // gives 12 < 20, so nothing more is loaded.
                if (totalItemsCount >= limit && !reachedEnd && offset > 0) {
                    mPullToRefreshLayout.setRefreshing(true);
                    EventBus.getDefault().post(new CommentService.
                            GetComments(globalContents.getAuthenticatedUser(),
                                    lecture,
                                    limit, offset,
                                    (globalContents.getAuthenticatedUser().isAdmin()) ? ALL : APPROVED_ME));
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items the host already added, so only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.lecture_comment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the activity; both cases still fall through to the superclass result.
            case android.R.id.home:
                mainActivity.finish();
                break;
            case R.id.action_refresh:
                onRefresh();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(),this);

        // Every resume discards the loaded list and starts again from offset 0.
        flush();
        EventBus.getDefault().post(new CommentService.
                    GetComments(globalContents.getAuthenticatedUser(),
                lecture,
                limit, offset,
                (globalContents.getAuthenticatedUser().isAdmin()) ? ALL : APPROVED_ME));
    }

    @Override
    public void onPause() {
        // After unregistering, results arriving while paused are not delivered to this fragment.
        EventBusHelper.unregister(EventBus.getDefault(),this);
        super.onPause();
    }


    // Unlike onGotComments, this replaces the whole list with the response body. Any failure sets
    // reachedEnd, which stops scroll loading.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotEditComments(CommentService.GotEditComments e) {
        if (e.response != null && e.response.code() == 200 && e.response.body() != null) {
            commentAdapter.replace(e.response.body());
            commentAdapter.notifyDataSetChanged();
        } else {
            reachedEnd = true;
        }

        mPullToRefreshLayout.setRefreshing(false);

        //noinspection ConstantConditions
        if (commentAdapter.data != null && commentAdapter.data.isEmpty()) {
            layoutNoComments.setVisibility(View.VISIBLE);
        } else {
            layoutNoComments.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotComments(CommentService.GotComments e) {
        if (e.response != null && e.response.code() == 200 &&
                e.response.body() != null && e.response.body().size() > 0) {
            List<Comment> comments = e.response.body();

            // The page is appended in response order: a body of [a, b, c] is added as a, b, c
            // after the existing items.
            for (int i = 0; i < comments.size(); i++) {
                Comment toAdd = comments.get(i);

                commentAdapter.data.add(toAdd);
            }

            commentAdapter.notifyDataSetChanged();

            // Advances by the real count, so two full pages move offset from 0 to 20 to 40.
            offset += comments.size();
            counter++;
        } else {
            // A non-200 code, a null body or an empty page all mark the end, so further scrolling
            // requests stop.
            reachedEnd = true;
        }

        mPullToRefreshLayout.setRefreshing(false);

        //noinspection ConstantConditions
        if (commentAdapter.data != null && commentAdapter.data.isEmpty()) {
            layoutNoComments.setVisibility(View.VISIBLE);
        } else {
            layoutNoComments.setVisibility(View.GONE);
        }
    }

    // Only the toast and the spinner change here. reachedEnd is untouched, so a later scroll can
    // retry the same offset.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCommentsError(CommentService.GotCommentsError e) {
        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void deleteComment(Comment comment) {
        new DeleteComment(comment);
    }

    // The constructor starts the removal with a DefAPI bound to this delegate. requestResults then
    // receives the outcome, with response read only when hasInternet is true.
    class DeleteComment extends Delegate {
        public DeleteComment(Comment comment) {
            mPullToRefreshLayout.setRefreshing(true);
            comment.remove(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        // On success the list is reloaded from the first page so the deleted
                        // comment disappears. A 406 is ignored without a message.
                        onRefresh();
                        ToastHelper.make(R.string.toastCommentDeleted, mainActivity);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    case 406:
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    class SendComment extends Delegate {
        public SendComment(String comment) {
            // Text shorter than 3 characters only sets an error on the field and sends nothing.
            if (comment.length() < 3) {
                messageText.setError(getString(R.string.errTextTooShort));
            } else {
                // The field is cleared before the request, so the typed text is gone even if
                // sending fails.
                messageText.setText("");
                mPullToRefreshLayout.setRefreshing(true);
                Comment.create(globalContents.getAuthenticatedUser().getTokenID(),
                        String.valueOf(lecture.getActivityID()), comment, new DefAPI(this));
            }
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        // On success a full reload fetches the new comment in the server's order
                        // and filter.
                        onRefresh();
                        ToastHelper.make(R.string.toastCommentSent, mainActivity);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    case 406:
                        ToastHelper.make(R.string.toastCannotBeStaff, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    // Resets paging to the first page of 20 and gives the adapter a fresh empty list, which
    // onGotComments then appends into.
    private void flush() {
        limit = Constants.API_LIMIT;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        commentAdapter.data = new ArrayList<>();
        commentAdapter.notifyDataSetChanged();
        configureScrollListener();
    }

    @Override
    public void onRefresh() {
        try {
            // Any exception from showing the spinner is ignored so that the reload still goes
            // ahead.
            mPullToRefreshLayout.setRefreshing(true);
        } catch (Exception e) {

        }
        flush();
        EventBus.getDefault().post(new CommentService.
                GetComments(globalContents.getAuthenticatedUser(),
                lecture,
                limit, offset,
                (globalContents.getAuthenticatedUser().isAdmin()) ? ALL : APPROVED_ME));
    }
}
