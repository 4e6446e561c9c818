package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Material;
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
 * Loads the materials (downloadable files) of an event, or of one of its activities, and posts them back on the bus.
 *
 * @see Material
 */
public class MaterialsService {

    private Calls calls;
    private EventBus bus;

    public MaterialsService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadMaterials(final LoadMaterialsEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.activityID).enqueue(new Callback<List<Material>>() {
            @Override
            public void onResponse(Call<List<Material>> call, Response<List<Material>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check isSuccessful() before the body.
                bus.post(new MaterialListEvent(ev, response));
            }

            @Override
            public void onFailure(Call<List<Material>> call, Throwable t) {
                bus.post(new MaterialErrorEvent(ev, t));
            }
        });
    }

    public interface Calls {

        @GET("?action=material.find")
        Call<List<Material>> find(@Query("tokenID") String tokenID,
                                  @Query("eventID") Integer eventID,
                                  @Query("activityID") Integer activityID);
    }

    public static class LoadMaterialsEvent {
        public final Person user;
        public final Event event;
        /**
         * Null for every material of the event; an activity's ID for that activity's materials,
         * left out of the query when null.
         */
        public final Integer activityID;

        public LoadMaterialsEvent(Person user, Event event, Integer activityID) {
            this.user = user;
            this.event = event;
            this.activityID = activityID;
        }
    }

    public static class MaterialListEvent {
        /** The request this answers, so that each screen takes only the list it asked for. */
        public final LoadMaterialsEvent request;
        public final Response<List<Material>> response;

        public MaterialListEvent(LoadMaterialsEvent request, Response<List<Material>> response) {
            this.request = request;
            this.response = response;
        }
    }

    public static class MaterialErrorEvent {
        public final LoadMaterialsEvent request;
        public final Throwable throwable;

        public MaterialErrorEvent(LoadMaterialsEvent request, Throwable throwable) {
            this.request = request;
            this.throwable = throwable;
        }
    }
}
