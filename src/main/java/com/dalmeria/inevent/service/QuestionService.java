/*
 * Handles three bus requests about a lecture's questions. GetQuestions loads a page of them
 * through question.find, and UpvoteEvent and DownvoteEvent cast the user's vote on one question.
 * Each subscriber runs on an EventBus background thread and enqueues one Retrofit call keyed by
 * the user's token. It then posts a result event holding the raw Response for any HTTP status, or
 * an error event with no detail when no response arrived. A 401 also raises
 * InEvent.UnauthorizedEvent ahead of the result.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Runs the RESTful calls about the questions asked in a lecture: the list, and the user's votes.
 * Results are posted on the EventBus.
 *
 * @see Question
 */
public class QuestionService {

    private Calls calls;
    private EventBus bus;

    public QuestionService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuestions(final GetQuestions e) {
        // The lecture's activity ID is what the server filters on. selection, limit and offset go
        // through unchanged, and a null selection is left out of the query.
        calls.find(e.user.getTokenID(), e.lecture.getActivityID(), e.selection, e.limit, e.offset)
             .enqueue(new Callback<List<Question>>() {
            @Override
            public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any status, 401 included, so a subscriber must check isSuccessful()
                // before reading the list.
                bus.post(new GotQuestions(response));
            }

            @Override
            public void onFailure(Call<List<Question>> call, Throwable t) {
                // No Throwable is kept, so a subscriber learns only that the load failed.
                bus.post(new GetQuestionsError());
            }
        });
    }

    /**
     * The question travels with the result, so the subscriber can update the vote it shows.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUpvote(final UpvoteEvent e) {
        // Only the questionID is sent; the Question object stays local and is attached to the
        // result below.
        calls.upvote(e.user.getTokenID(), e.question.getQuestionID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any status. e.question is the instance the request carried, not one
                // read from the reply.
                bus.post(new UpvotedEvent(response, e.question));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new UpvoteEventError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDownvote(final DownvoteEvent e) {
        // Mirrors onUpvote with the downvote action. Both answer with a JsonResponse and both keep
        // the request's Question.
        calls.downvote(e.user.getTokenID(), e.question.getQuestionID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new DownvotedEvent(response, e.question));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                // Each vote direction has its own error type, so a subscriber can tell which vote
                // failed.
                bus.post(new DownvoteEventError());
            }
        });
    }

    public interface Calls {

        @GET("?action=question.find")
        Call<List<Question>> find(@Query("tokenID") String tokenID,
                                  @Query("activityID") Integer activityID,
                                  @Query("selection") String selection,
                                  @Query("limit") Integer limit,
                                  @Query("offset") Integer offset);

        @GET("?action=question.upvote")
        Call<JsonResponse> upvote(@Query("tokenID") String tokenID,
                                  @Query("questionID") Integer questionID);

        @GET("?action=question.downvote")
        Call<JsonResponse> downvote(@Query("tokenID") String tokenID,
                                    @Query("questionID") Integer questionID);
    }

    public static class GetQuestions {
        public final Person user;
        public final Lecture lecture;
        /**
         * Sent to the server as the selection filter; its accepted values are not checked here.
         */
        public final String selection;
        public final int limit;
        /**
         * limit and offset are sent as given; the caller moves offset forward to page through the
         * list.
         */
        public final int offset;

        public GetQuestions(Person user, Lecture lecture, String selection, int limit, int offset) {
            this.user = user;
            this.lecture = lecture;
            this.selection = selection;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotQuestions {
        public final Response<List<Question>> response;

        public GotQuestions(Response<List<Question>> response) {
            this.response = response;
        }
    }

    public static class GetQuestionsError {}

    /**
     * Both fields are dereferenced in onUpvote, for the token and the questionID, so neither may
     * be null.
     */
    public static class UpvoteEvent {
        public final Person user;
        public final Question question;

        public UpvoteEvent(Person user, Question question) {
            this.user = user;
            this.question = question;
        }
    }

    public static class UpvotedEvent {
        public final Response<JsonResponse> response;
        public final Question question;

        public UpvotedEvent(Response<JsonResponse> response, Question question) {
            this.response = response;
            this.question = question;
        }
    }

    public static class UpvoteEventError {}

    public static class DownvoteEvent {
        public final Person user;
        public final Question question;

        public DownvoteEvent(Person user, Question question) {
            this.user = user;
            this.question = question;
        }
    }

    public static class DownvotedEvent {
        public final Response<JsonResponse> response;
        public final Question question;

        public DownvotedEvent(Response<JsonResponse> response, Question question) {
            this.response = response;
            this.question = question;
        }
    }

    public static class DownvoteEventError {}
}
