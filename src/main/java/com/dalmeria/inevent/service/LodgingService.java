/*
 * Turns two bus requests into calls on the server's lodging actions. LoadLodgingsEvent fetches the
 * user's lodgings for one event, and AnswerInvitationEvent confirms or rejects a room invitation.
 * Each subscriber enqueues a Retrofit call keyed by the user's token. It answers on the same bus
 * with a result event that holds the raw Response, or with LodgingErrorEvent when no response
 * arrived. A 401 from either call also raises InEvent.UnauthorizedEvent, posted before the result
 * event.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lodging;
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
 * Loads the signed-in user's lodgings in an event, and answers an invitation to a room, posting the
 * answers back on the bus.
 *
 * @see Lodging
 */
public class LodgingService {

    private Calls calls;
    private EventBus bus;

    public LodgingService(EventBus bus, Context context) {
        this.bus = bus;
        // The Retrofit instance comes from NetworkHelper, so each action path such as
        // "?action=lodging.find" is resolved against its base URL.
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ASYNC makes EventBus call this on a background thread, apart from the posting one. enqueue
     * hands the network work to Retrofit, so the method returns at once.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLodgings(final LoadLodgingsEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                // A 401 is reported twice: first as UnauthorizedEvent, then still as the
                // LodgingListEvent below, so a list subscriber sees the failed response too.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check isSuccessful() before the body.
                bus.post(new LodgingListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Lodging>> call, Throwable t) {
                // Reached only when no HTTP response came back at all, e.g. a dropped connection.
                // The Throwable is handed on as it came.
                bus.post(new LodgingErrorEvent(t));
            }
        });
    }

    /**
     * Accepts or refuses the invitation to a room of the lodging.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerInvitation(final AnswerInvitationEvent ev) {
        // accept picks the server action: true sends lodging.person.confirm and false sends
        // lodging.person.reject. Both take the same token and lodgingID and answer with a Lodging.
        Call<Lodging> call = ev.accept ? calls.confirm(ev.user.getTokenID(), ev.lodgingID)
                : calls.reject(ev.user.getTokenID(), ev.lodgingID);
        call.enqueue(new Callback<Lodging>() {
            @Override
            public void onResponse(Call<Lodging> call, Response<Lodging> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Posted for any status, 401 included, after the UnauthorizedEvent above, so a
                // subscriber has to check the code before reading the Lodging body.
                bus.post(new InvitationAnsweredEvent(response));
            }

            @Override
            public void onFailure(Call<Lodging> call, Throwable t) {
                // Loading and answering share LodgingErrorEvent, so the event alone does not tell
                // which request failed.
                bus.post(new LodgingErrorEvent(t));
            }
        });
    }

    public interface Calls {

        @GET("?action=lodging.find")
        Call<List<Lodging>> find(@Query("tokenID") String tokenID,
                                 @Query("eventID") Integer eventID);

        @GET("?action=lodging.person.confirm")
        Call<Lodging> confirm(@Query("tokenID") String tokenID,
                              @Query("lodgingID") Integer lodgingID);

        @GET("?action=lodging.person.reject")
        Call<Lodging> reject(@Query("tokenID") String tokenID,
                             @Query("lodgingID") Integer lodgingID);
    }

    public static class AnswerInvitationEvent {
        public final Person user;
        /**
         * Boxed into Integer when passed to confirm or reject.
         */
        public final int lodgingID;
        public final boolean accept;

        public AnswerInvitationEvent(Person user, int lodgingID, boolean accept) {
            this.user = user;
            this.lodgingID = lodgingID;
            this.accept = accept;
        }
    }

    public static class InvitationAnsweredEvent {
        public final Response<Lodging> response;

        public InvitationAnsweredEvent(Response<Lodging> response) {
            this.response = response;
        }
    }

    public static class LoadLodgingsEvent {
        public final Person user;
        public final Event event;

        public LoadLodgingsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class LodgingListEvent {
        public final Response<List<Lodging>> response;

        public LodgingListEvent(Response<List<Lodging>> response) {
            this.response = response;
        }
    }

    public static class LodgingErrorEvent {
        public final Throwable throwable;

        public LodgingErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
