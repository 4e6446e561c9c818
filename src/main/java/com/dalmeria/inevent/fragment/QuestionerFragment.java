/*
 * Shows the questions for the current lecture in a pull-to-refresh list, and lets the user vote on
 * them and submit new ones. Loading, paging and voting go out as events on the default EventBus.
 * Their replies come back through the @Subscribe methods, which only receive while the fragment is
 * between onResume and onPause. A refresh resets the paging fields and empties the adapter. Each
 * page reply then appends rows and moves offset forward, until an empty page marks the end. New
 * questions are sent through the AskQuestion delegate instead of the bus, and a successful send
 * triggers another load.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionerAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.QuestionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implements the refresh listener itself, so a swipe, the refresh menu item and the initial
 * delayed call all go through onRefresh.
 */
public class QuestionerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private QuestionerBaseAdapter adapter;
    private GlobalContents globalContents;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private View noQuestions;
    private ListView questionList;
    private ArrayList<HashMap<String, String>> questionsArray;
    private EditText toAsk;
    private Person user;
    private View rootView = null;
    private QuestionerActivity mainActivity = null;
    private Lecture lecture = null;
    private AlertDialog dialog = null;
    private List<Question> questions = null;
    /**
     * Page size sent with every GetQuestions request; flush resets it to 20.
     */
    private int limit = Constants.API_LIMIT;
    /**
     * Start index of the next page: zero right after flush, then limit times counter once a reply
     * has arrived.
     */
    private int offset = 0;
    /**
     * Number of non-empty pages received since the last flush.
     */
    private int counter = 0;
    /**
     * Set when a page comes back empty, which stops the endless scroll listener from asking for
     * more.
     */
    private boolean reachedEnd = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_questionarie, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        globalContents = GlobalContents.getGlobalContents(getActivity());
        lecture = globalContents.getCurrentLecture();

        // Without a current lecture the host activity is closed and no views or listeners are set
        // up; the rest of the fragment assumes the else branch ran.
        if (lecture == null) {
            if (getActivity() != null)
                getActivity().finish();
        } else {
            // The cast requires the host to be a QuestionerActivity, whose coordinatorLayout is
            // later used for snackbars.
            mainActivity = (QuestionerActivity) getActivity();

            user = globalContents.getAuthenticatedUser();

            mainActivity.getSupportActionBar().setTitle(R.string.Questions);

            noQuestions = rootView.findViewById(R.id.noQuestions);

            mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setOnRefreshListener(this);
            GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
            questionList = (ListView) rootView.findViewById(R.id.listView);
            mPullToRefreshLayout.setScrollView(questionList);

            questionsArray = new ArrayList<>();
            questions = lecture.getQuestions();
            adapter = new QuestionerAdapter(mainActivity, mPullToRefreshLayout, getUpDownVoteClick());
            questionList.setAdapter(adapter);

            // Questions the lecture already holds are shown at once; the first page reply replaces
            // them, because offset is zero then.
            if (questions != null)
                adapter.setDataSet(questions);

            // The first refresh is deferred by 250 ms, so it runs after onViewCreated has returned
            // with the cached rows already in place.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);
        }
    }

    @NonNull
    private QuestionerAdapter.UpDownVoteClick getUpDownVoteClick() {
        return new QuestionerAdapter.UpDownVoteClick() {
            @Override
            public void onClick(Question question) {
                mPullToRefreshLayout.setRefreshing(true);

                // An upvoted value of "0" posts an upvote, and any other value posts a downvote,
                // so the same click toggles the vote. The spinner turned on above stays until a
                // vote reply or error subscriber clears it.
                if (question.getUpvoted().equals("0"))
                    EventBus.getDefault().post(new QuestionService.UpvoteEvent(globalContents.getAuthenticatedUser(), question));
                else
                    EventBus.getDefault().post(new QuestionService.DownvoteEvent(globalContents.getAuthenticatedUser(), question));
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus replies posted while the
        // fragment is paused are not delivered to it.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity, so only this fragment's menu entries
        // remain.
        menu.clear();

        inflater.inflate(R.menu.questionarie_old, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the whole activity rather than popping a fragment.
                mainActivity.finish();
                break;

            case R.id.action_add:
                askQuestion();
                break;

            case R.id.action_refresh:
                onRefresh();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);

        // flush must run before load so the request goes out with offset 0 and its reply replaces
        // the list instead of appending.
        flush();
        load();
    }

    public void configureScrollListener() {
        // A new EndlessScrollListener is installed on every flush, so its page tracking restarts
        // along with offset.
        questionList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More is loaded only once the list holds at least one full page and no empty page
                // has come back. For example, with 12 rows and limit 20 nothing more is requested.
                if (totalItemsCount >= limit && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);

                    load();
                }
            }
        });
    }

    private void flush() {
        limit = Constants.API_LIMIT;
        offset = 0;
        reachedEnd = false;
        counter = 0;

        adapter.setDataSet(new ArrayList<Question>());

        configureScrollListener();
    }

    private void load() {
        String selection;

        // Admins request the "all" selection and everyone else "approved+me", passed unchanged in
        // GetQuestions.
        if (user.isAdmin())
            selection = "all";
        else
            selection = "approved+me";

        EventBus.getDefault().post(new QuestionService.GetQuestions(user, lecture, selection, limit, offset));
    }

    private void askQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.askQuestion);

        View askView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);

        toAsk = (EditText) askView.findViewById(R.id.editQuestion);

        SoftKeyboardHelper.showKeyboardEditText(toAsk, getActivity());

        builder.setView(askView);
        builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Constructing AskQuestion sends the request itself, and the outcome arrives in
                // its requestResults.
                new AskQuestion(toAsk.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.buttonCancel, null);
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuestions(QuestionService.GotQuestions e) {
        // Anything other than a 200 with a body is reported as a network error and the empty view
        // is shown.
        if (e.response != null && e.response.code() == 200 && e.response.body() != null) {
            List<Question> questions = e.response.body();

            // A non-empty page is appended; an empty page only sets reachedEnd and leaves the rows
            // as they are.
            if (!questions.isEmpty()) {
                // At offset 0 this is the first page after a flush, so cached or stale rows are
                // cleared before appending.
                if (offset == 0)
                    adapter.setDataSet(new ArrayList<Question>());

                adapter.addToDataSet(questions);

                noQuestions.setVisibility(View.GONE);

                // counter is incremented first and then multiplied: after the first page counter
                // is 1 and offset 20, and after the second offset is 40.
                offset = limit * ++counter;
            } else
                reachedEnd = true;
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            noQuestions.setVisibility(View.VISIBLE);
        }

        mPullToRefreshLayout.setRefreshing(false);

        // This final check overrides the visibility set above, so the empty view shows whenever
        // the adapter holds no rows, including after an empty first page.
        if (adapter != null && adapter.getCount() <= 0)
            noQuestions.setVisibility(View.VISIBLE);
        else
            noQuestions.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetQuestionsError(QuestionService.GetQuestionsError e) {
        mPullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        noQuestions.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownvotedEvent(QuestionService.DownvotedEvent e) {
        mPullToRefreshLayout.setRefreshing(false);

        // Only a 200 changes local state. The vote count is stored as a string, so it is parsed,
        // decremented and written back ("5" becomes "4"), and then the list is redrawn.
        if (e.response.code() == 200) {
            e.question.setUpvoted("0");

            int votes = Integer.parseInt(e.question.getVotes()) - 1;
            e.question.setVotes(String.valueOf(votes));

            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownvoteEventError(QuestionService.DownvoteEventError e) {
        mPullToRefreshLayout.setRefreshing(false);

        ToastHelper.make(R.string.toastCantSynchronize, getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpvotedEvent(QuestionService.UpvotedEvent e) {
        mPullToRefreshLayout.setRefreshing(false);

        // Same as the downvote reply but in reverse: upvoted becomes "1" and a count of "5"
        // becomes "6".
        if (e.response.code() == 200) {
            e.question.setUpvoted("1");

            int votes = Integer.parseInt(e.question.getVotes()) + 1;
            e.question.setVotes(String.valueOf(votes));

            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpvoteEventError(QuestionService.UpvoteEventError e) {
        mPullToRefreshLayout.setRefreshing(false);

        ToastHelper.make(R.string.toastCantSynchronize, getActivity());
    }

    /**
     * Callback object for DefAPI that creates a question for the current lecture with the
     * signed-in user's token, then reports the outcome with toasts.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(String message) {
            Question.create(
                    GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
                    String.valueOf(lecture.getActivityID()),
                    message,
                    new DefAPI(this)
            );
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String key) {
            // When hasInternet is false, a network error toast is shown without reading the
            // response.
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        // On 200 the questions are requested again through the bus, from the first
                        // page, then the user is told the question was sent.
                        onRefresh();
                        ToastHelper.make(R.string.toastYourQuestionWasSent, mainActivity);
                        break;

                    default:
                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {
            // Not applicable...
        }
    }
}
