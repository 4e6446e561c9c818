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
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Runs the RESTful call that lists the quizzes of a lecture and posts the result on the EventBus.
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
        calls.find(ev.user.getTokenID(), ev.lecture.getActivityID()).enqueue(new Callback<List<Quiz>>() {
            @Override
            public void onResponse(Call<List<Quiz>> call, Response<List<Quiz>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new QuizListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Quiz>> call, Throwable t) {
                bus.post(new QuizErrorEvent());
            }
        });
    }

    public interface Calls {

        @GET("?action=quiz.find")
        Call<List<Quiz>> find(@Query("tokenID") String tokenID,
                              @Query("activityID") Integer activityID);
    }

    public static class LoadQuizListEvent {
        public final Person user;
        public final Lecture lecture;

        public LoadQuizListEvent(Person user, Lecture lecture) {
            this.user = user;
            this.lecture = lecture;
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
