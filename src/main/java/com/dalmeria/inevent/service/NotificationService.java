/*
 * Answers LoadNotificationsEvent by enqueueing the server's notification.find action with the
 * user's token and the event's ID, on an EventBus background thread. The result comes back on the
 * same bus in one of two ways. NotificationListEvent holds the raw Response for any HTTP status,
 * and NotificationErrorEvent is posted when no response arrived. A 401 also raises
 * InEvent.UnauthorizedEvent first.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Notification;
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
 * Loads the notifications (news) that the signed-in user received in an event and posts them back on the bus.
 *
 * @see Notification
 */
public class NotificationService {

    private Calls calls;
    private EventBus bus;

    public NotificationService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ASYNC runs this off the posting thread. enqueue returns at once, and the callbacks below
     * fire when the call ends.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotifications(final LoadNotificationsEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                // A 401 still reaches the list subscriber below; UnauthorizedEvent only adds an
                // app-wide signal ahead of it.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check isSuccessful() before the body.
                bus.post(new NotificationListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                // Reached only when no HTTP response came back, e.g. a dropped connection. The
                // cause travels with the event.
                bus.post(new NotificationErrorEvent(t));
            }
        });
    }

    public interface Calls {

        @GET("?action=notification.find")
        Call<List<Notification>> find(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);
    }

    /**
     * Both fields are read in onLoadNotifications, user for the token and event for the eventID,
     * so neither may be null.
     */
    public static class LoadNotificationsEvent {
        public final Person user;
        public final Event event;

        public LoadNotificationsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class NotificationListEvent {
        public final Response<List<Notification>> response;

        public NotificationListEvent(Response<List<Notification>> response) {
            this.response = response;
        }
    }

    public static class NotificationErrorEvent {
        public final Throwable throwable;

        public NotificationErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
