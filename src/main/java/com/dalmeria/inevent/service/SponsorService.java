/*
 * Listens on the EventBus for two requests, loading an event's sponsors and adding a lead, and
 * turns each into an asynchronous Retrofit call against the sponsor actions. The bus carries both
 * the input and the output: a LoadSponsorListEvent or AddLeadEvent reaches the matching @Subscribe
 * method, and the callback posts the outcome, an UnauthorizedEvent on a 401, back on the same bus.
 * The constructor only builds the Retrofit interface, so the handlers run only once the owner
 * registers this object on a bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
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
 * Runs the RESTful calls about sponsors: the event's sponsors by category, and the leads a
 * sponsor collects by scanning attendees. Results are posted on the EventBus.
 */
public class SponsorService {

    private Calls calls;
    private EventBus bus;

    public SponsorService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ASYNC runs the handler on a background thread of the bus, and enqueue hands the request to
     * Retrofit, so the handler returns without waiting for the reply.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorList(final LoadSponsorListEvent ev) {
        calls.find(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // A 401 does not stop here: the SponsorListEvent is still posted with the failed
                // response, so its subscribers see error replies as well as good ones.
                bus.post(new SponsorListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // Reached only when the call produced no usable reply, such as no connection or a
                // body that could not be converted; HTTP error codes go through onResponse
                // instead.
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    /**
     * Adds the scanned person as a lead of the user's sponsor, or updates the lead's rating and
     * notes when it exists. Only a failure is reported.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAddLead(final AddLeadEvent ev) {
        // The ids and qrCode go in the query string, while source, rating and notes go as form
        // fields in the body.
        calls.addLead(ev.tokenID, ev.eventID, ev.qrCode, ev.source, ev.rating, ev.notes).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // A 401 is not successful either, so it yields both an UnauthorizedEvent and a
                // QualifyLeadEventError.
                if (!response.isSuccessful()) {
                    bus.post(new QualifyLeadEventError());
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new QualifyLeadEventError());
            }
        });
    }

    public interface Calls {

        /**
         * One entry per sponsor category: index, category and its sponsors.
         */
        @GET("?action=sponsor.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);

        @FormUrlEncoded
        @POST("?action=sponsor.lead.create")
        Call<JsonResponse> addLead(@Query("tokenID") String tokenID,
                                   @Query("eventID") Integer eventID,
                                   @Query("qrCode") String qrCode,
                                   @Field("source") String source,
                                   @Field("rating") Integer rating,
                                   @Field("notes") String notes);
    }

    public static class LoadSponsorListEvent {
        public final String tokenID;
        public final Event event;

        public LoadSponsorListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    /**
     * Holds the raw Retrofit response, so subscribers can read the HTTP code as well as the body,
     * which is null on error replies.
     */
    public static class SponsorListEvent {
        public final Response<List<JsonResponse>> response;

        public SponsorListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class SponsorErrorEvent {}

    /**
     * rating is an Integer and so may be null, unlike eventID.
     */
    public static class AddLeadEvent {
        public final String tokenID;
        public final int eventID;
        public final String qrCode;
        public final String source;
        public final Integer rating;
        public final String notes;

        public AddLeadEvent(String tokenID, int eventID, String qrCode, String source, Integer rating, String notes) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.qrCode = qrCode;
            this.source = source;
            this.rating = rating;
            this.notes = notes;
        }
    }

    /**
     * Carries nothing: it is posted both for an HTTP error reply and for a call that failed
     * outright, and the two cannot be told apart from it.
     */
    public static class QualifyLeadEventError {}
}
