/*
 * Handles quiz traffic for a lecture over the bus. LoadQuizListEvent enqueues quiz.find either for
 * every quiz of a lecture or for one quiz by its ID. The raw Response comes back as QuizListEvent
 * for any HTTP status. SendQuizAnswerEvent sends the chosen option through quiz.answer and posts
 * the returned Quiz as QuizAnsweredEvent only on success with a body. A 401 on either call also
 * raises InEvent.UnauthorizedEvent. QuizErrorEvent, which carries no detail, covers lost calls
 * and, for answers, any reply without a usable body.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Runs the RESTful calls that list the quizzes of a lecture (or load one quiz) and send the user's
 * answer to one, and posts the results on the EventBus.
 *
 * @see Quiz
 */
public class QuizService {

    private Calls calls;
    private EventBus bus;

    public QuizService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadQuizList(final LoadQuizListEvent ev) {
        // Each constructor of LoadQuizListEvent sets only one of lecture and quizID. Retrofit
        // drops a null @Query, so the request names either activityID or quizID. For example, new
        // LoadQuizListEvent(user, 7) sends quizID=7 with no activityID.
        Integer activityID = ev.lecture == null ? null : ev.lecture.getActivityID();
        calls.find(ev.user.getTokenID(), activityID, ev.quizID).enqueue(new Callback<List<Quiz>>() {
            @Override
            public void onResponse(Call<List<Quiz>> call, Response<List<Quiz>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Unlike onSendQuizAnswer, the list is handed on for any status, and the
                // subscriber reads the code itself.
                bus.post(new QuizListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Quiz>> call, Throwable t) {
                bus.post(new QuizErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendQuizAnswer(final SendQuizAnswerEvent ev) {
        // quizID goes in the query and quizOptionID in the form-encoded POST body, as the Calls
        // annotations lay out.
        calls.answer(ev.user.getTokenID(), ev.quiz.getQuizID(), ev.quizOptionID).enqueue(new Callback<Quiz>() {
            @Override
            public void onResponse(Call<Quiz> call, Response<Quiz> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // A 2xx with an empty body counts as an error. So does a 401, which therefore
                // yields both UnauthorizedEvent and QuizErrorEvent.
                if (response.isSuccessful() && response.body() != null) {
                    bus.post(new QuizAnsweredEvent(response.body()));
                } else {
                    bus.post(new QuizErrorEvent());
                }
            }

            @Override
            public void onFailure(Call<Quiz> call, Throwable t) {
                // Network failures and bad replies end in the same QuizErrorEvent, so a subscriber
                // cannot tell them apart.
                bus.post(new QuizErrorEvent());
            }
        });
    }

    public interface Calls {

        /**
         * The quizzes of the activity, or the one quiz quizID names; each with its options.
         */
        @GET("?action=quiz.find")
        Call<List<Quiz>> find(@Query("tokenID") String tokenID,
                              @Query("activityID") Integer activityID,
                              @Query("quizID") Integer quizID);

        /**
         * Answers the quiz with correct set.
         */
        @FormUrlEncoded
        @POST("?action=quiz.answer")
        Call<Quiz> answer(@Query("tokenID") String tokenID,
                          @Query("quizID") int quizID,
                          @Field("quizOptionID") int quizOptionID);
    }

    public static class LoadQuizListEvent {
        public final Person user;
        /** The lecture whose quizzes are loaded, or null when one quiz is loaded by quizID. */
        public final Lecture lecture;
        public final Integer quizID;

        public LoadQuizListEvent(Person user, Lecture lecture) {
            this.user = user;
            this.lecture = lecture;
            this.quizID = null;
        }

        /**
         * quizID is autoboxed here; the lecture-based constructor leaves it null instead.
         */
        public LoadQuizListEvent(Person user, int quizID) {
            this.user = user;
            this.lecture = null;
            this.quizID = quizID;
        }
    }

    public static class SendQuizAnswerEvent {
        public final Person user;
        public final Quiz quiz;
        public final int quizOptionID;

        public SendQuizAnswerEvent(Person user, Quiz quiz, int quizOptionID) {
            this.user = user;
            this.quiz = quiz;
            this.quizOptionID = quizOptionID;
        }
    }

    public static class QuizAnsweredEvent {
        public final Quiz quiz;

        public QuizAnsweredEvent(Quiz quiz) {
            this.quiz = quiz;
        }
    }

    public static class QuizListEvent {
        public final Response<List<Quiz>> response;

        public QuizListEvent(Response<List<Quiz>> response) {
            this.response = response;
        }
    }

    public static class QuizErrorEvent {}
}
