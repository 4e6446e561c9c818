/*
 * Listens for AdFindEvent on the bus it was given and answers with AdFoundEvent on that same bus.
 * The handler runs on a bus background thread and only enqueues the Retrofit call, so the result
 * arrives later through the callback.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Finds the advertisements of an event. The answer is handed on whole ({"data":[...]}), and the
 * subscriber picks the ad it shows.
 */
public class AdvertisementService {

    private Calls calls;
    private EventBus bus;

    public AdvertisementService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAdFind(final AdFindEvent ev) {
        // ev.event is read at once, so an AdFindEvent without an event throws here.
        calls.find(ev.event.getEventID()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Every HTTP answer is passed on, error codes included; for those the body is
                // null.
                bus.post(new AdFoundEvent(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure reuses the result event with a null response, which subscribers skip.
                bus.post(new AdFoundEvent(null));
            }
        });
    }

    public interface Calls {

        /**
         * Retrofit leaves out a null query value, so a null eventID sends no eventID parameter at
         * all.
         */
        @GET("?action=ad.find")
        Call<JsonObject> find(@Query("eventID") Integer eventID);
    }

    public static class AdFindEvent {
        public final Event event;

        public AdFindEvent(Event event) {
            this.event = event;
        }
    }

    /**
     * response is null only when the call got no answer.
     */
    public static class AdFoundEvent {
        public final Response<JsonObject> response;

        public AdFoundEvent(Response<JsonObject> response) {
            this.response = response;
        }
    }
}
