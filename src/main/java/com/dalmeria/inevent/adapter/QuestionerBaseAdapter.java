/*
 * Holds the question list and signed-in user for question adapters and runs the moderation
 * requests made from their rows. Subclasses set activity, user, mSwipeRefreshLayout and
 * globalContents. The list methods then redraw through notifyDataSetChanged. Edit sends approve,
 * disapprove or remove for one question with the user's token and shows the spinner while waiting.
 * On the reply it updates or drops the question and redraws.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;

public abstract class QuestionerBaseAdapter extends BaseAdapter {
    protected Activity activity;
    /**
     * Shared by every Edit instance, so only one request runs at a time across the list; calls
     * made while it is true are silently ignored.
     */
    protected boolean loading = false;
    protected List<Question> dataSet = new ArrayList<>();
    protected Person user;
    protected Map<Integer, Boolean> lockedQuestions = new HashMap<>();
    protected Map<Integer, Boolean> ignoredQuestions = new HashMap<>();
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected GlobalContents globalContents;

    /**
     * Keeps the given list itself rather than a copy, so later adds and removals also change the
     * caller's list.
     */
    public void setDataSet(List<Question> newDataSet) {
        dataSet = newDataSet;
        this.notifyDataSetChanged();
    }

    public void addToDataSet(Question toAdd) {
        dataSet.add(toAdd);
        this.notifyDataSetChanged();
    }

    public void addToDataSet(List<Question> toAdd) {
        dataSet.addAll(toAdd);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    /**
     * As an inner class, Edit uses the adapter's loading flag, dataSet and spinner; action records
     * which request was sent so requestResults knows how to apply a 200 reply.
     */
    class Edit extends Delegate {
        private String action = "";
        private Question question;

        public Edit(Question question) {
            this.question = question;
        }

        /**
         * The spinner and loading are set before sending, so a second tap while waiting does
         * nothing; DefAPI reports back to requestResults on this object.
         */
        public void approve() {
            if(!loading) {
                mSwipeRefreshLayout.setRefreshing(true);
                loading = true;
                action = "approve";
                question.approve(user.getTokenID(), new DefAPI(this));
            }
        }

        public void disapprove() {
            if(!loading) {
                mSwipeRefreshLayout.setRefreshing(true);
                loading = true;
                action = "disapprove";
                question.disapprove(user.getTokenID(), new DefAPI(this));
            }
        }

        public void remove() {
            if(!loading) {
                mSwipeRefreshLayout.setRefreshing(true);
                loading = true;
                action = "remove";
                question.remove(user.getTokenID(), new DefAPI(this));
            }
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject jMsg, String responseString) {
            // Cleared before the result is checked, so a failed request does not block later ones.
            loading = false;
            mSwipeRefreshLayout.setRefreshing(false);
            if(hasInternet) {
                // A 200 reply applies the change locally, a 401 is dropped without a message, and
                // any other code or no connection shows a sync toast.
                switch (response.code()) {
                    case 200:
                        if(action.equals("approve")) {
                            question.setApproved("1");
                            notifyDataSetChanged();
                        } else if(action.equals("disapprove")) {
                            question.setApproved("0");
                            notifyDataSetChanged();
                        } else if(action.equals("remove")) {
                            dataSet.remove(question);
                        }
                        break;
                    case 401:
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, activity);
                        break;
                }
            } else
                ToastHelper.make(R.string.toastCantSynchronize, activity);

            // Always redraws; for a removal this is the only refresh.
            notifyDataSetChanged();
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int position, int id) {}

        @Override
        public DefAPI getAPI() {
            return null;
        }
    }
}
