package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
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
 * Loads the news feed of an event for the signed-in user and posts it back on the bus.
 *
 * @see Feed
 */
public class FeedService {

    private Calls calls;
    private EventBus bus;

    public FeedService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeed(final LoadFeedEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Feed>>() {
            @Override
            public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check isSuccessful() before the body.
                bus.post(new FeedListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Feed>> call, Throwable t) {
                bus.post(new FeedErrorEvent(t));
            }
        });
    }

    public interface Calls {

        @GET("?action=feed.find")
        Call<List<Feed>> find(@Query("tokenID") String tokenID,
                              @Query("eventID") Integer eventID);
    }

    public static class LoadFeedEvent {
        public final Person user;
        public final Event event;

        public LoadFeedEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class FeedListEvent {
        public final Response<List<Feed>> response;

        public FeedListEvent(Response<List<Feed>> response) {
            this.response = response;
        }
    }

    public static class FeedErrorEvent {
        public final Throwable throwable;

        public FeedErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
