/*
 * Turns a LoadGamingTasks event into an asynchronous gamification.task.find request and reports
 * the outcome on the same bus. The handler runs on an EventBus background thread, and Retrofit
 * delivers the reply through callbacks. A 401 or 403 first posts the app-wide unauthorized or
 * not-enrolled event, and then GamingTasksLoaded follows with the raw response. A request that
 * gets no usable reply posts only LoadGamingTaskError.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.Person;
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
 * Loads the gamification tasks (missions) of an event and posts them back on the bus.
 *
 * @see GamificationTask
 */
public class GamingService {

    private Calls calls;
    private EventBus bus;

    /**
     * The Calls proxy is built once here and reused for every load. The instance must be
     * registered on the bus for onLoadGamingTasks to receive events.
     */
    public GamingService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamingTasks(final LoadGamingTasks ev) {
        // ev.user and ev.event must be non-null, since the token and event ID are read before the
        // request is queued.
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<GamificationTask>>() {
            @Override
            public void onResponse(Call<List<GamificationTask>> call, Response<List<GamificationTask>> response) {
                // The 401 and 403 events are extra signals, not replacements, so subscribers to
                // GamingTasksLoaded still get a response after them.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }

                // Posted for any HTTP status. The subscriber uses the body only on a 200.
                bus.post(new GamingTasksLoaded(response));
            }

            @Override
            public void onFailure(Call<List<GamificationTask>> call, Throwable t) {
                // Retrofit calls this on network errors and on bodies it cannot convert, and
                // GamingTasksLoaded is not posted then.
                bus.post(new LoadGamingTaskError());
            }
        });
    }

    public interface Calls {

        /**
         * A null eventID is left out of the query string by Retrofit.
         */
        @GET("?action=gamification.task.find")
        Call<List<GamificationTask>> find(@Query("tokenID") String tokenID,
                                          @Query("eventID") Integer eventID);
    }

    public static class LoadGamingTasks {
        public final Person user;
        public final Event event;

        public LoadGamingTasks(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class GamingTasksLoaded {
        public final Response<List<GamificationTask>> response;

        public GamingTasksLoaded(Response<List<GamificationTask>> response) {
            this.response = response;
        }
    }

    public static class LoadGamingTaskError {}
}
