/*
 * Answers LoadEventBeaconsEvent by asking the server for one event's beacons with the signed-in
 * user's tokenID. It posts EventBeaconListEvent for every HTTP reply and EventBeaconErrorEvent,
 * with its cause, when no reply arrives at all. On a 401, UnauthorizedEvent is posted before the
 * list event. The subscriber only runs once this object is registered on the bus; the constructor
 * builds the Retrofit proxy it uses.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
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
 * Loads the beacons placed at an event (the tool's "beacon" feature) and posts them back on the bus,
 * one JsonResponse per beacon.
 */
public class EventBeaconService {

    /**
     * Retrofit proxy created once in the constructor; every beacon request goes through it.
     */
    private Calls calls;
    private EventBus bus;

    public EventBeaconService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, and enqueue then hands the request to
     * Retrofit, whose callbacks post the results.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventBeacons(final LoadEventBeaconsEvent ev) {
        // Both ev.user and ev.event are dereferenced here, so a null in either throws before any
        // request is sent and no result event of this service follows.
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check isSuccessful() before the body.
                bus.post(new EventBeaconListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // Reached on a network or conversion failure, not on an HTTP error status; the
                // throwable is passed on so subscribers can tell what went wrong.
                bus.post(new EventBeaconErrorEvent(t));
            }
        });
    }

    public interface Calls {

        @GET("?action=event.beacon.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);
    }

    public static class LoadEventBeaconsEvent {
        public final Person user;
        public final Event event;

        public LoadEventBeaconsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventBeaconListEvent {
        public final Response<List<JsonResponse>> response;

        public EventBeaconListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * Posted only from onFailure, so a reply with an error status never produces this event.
     */
    public static class EventBeaconErrorEvent {
        public final Throwable throwable;

        public EventBeaconErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
