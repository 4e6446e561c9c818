/*
 * Handles presence lookups and check-in or check-out operations posted on the bus. Each is sent as
 * one Retrofit call, and its outcome returns as an event on the same bus. The two lookups post the
 * JsonResponse body, or null after an error code or a call that got no answer. The four operations
 * go through OperateCallback, which posts CheckInOutSuccessEvent for the screen and then a success
 * or failure event for ApplicationSubscribers, which stores a first failure for resending. The
 * operation events extend OfflineRequest, so their toJson and fromJson must agree on keys for a
 * stored request to be read back.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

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
 * Checks people in and out of an event or an activity, and loads who is checked in. The check-in
 * and check-out requests are offline requests: one that does not reach the server is stored and
 * sent again later by SyncCheckInService.
 */
public class CheckInOutService {

    /**
     * One Retrofit interface, built from NetworkHelper for the constructor's context and shared by
     * every handler.
     */
    private Calls calls;
    private EventBus bus;

    public CheckInOutService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadCheckInOutStats(final LoadCheckInOutStats ev) {
        // A null activityID is left out of the query by Retrofit.
        calls.checkedIn(ev.tokenID, ev.eventID, ev.activityID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // A 401 is posted before the result, and the result still follows with a null
                // body.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // The body is null on an error code, and the subscriber then keeps its list.
                bus.post(new CheckInOutStatsEvent(response.body()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                // A call with no answer reaches subscribers the same way as an error code, as a
                // null body, so they cannot tell the two apart.
                bus.post(new CheckInOutStatsEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadStatistics(final LoadStatisticsEvent ev) {
        // Statistics are event-wide; this call takes no activity parameter.
        calls.statistics(ev.tokenID, ev.eventID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Same order as above: the unauthorized notice first, then the result.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new StatisticsEvent(response.body()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new StatisticsEvent(null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckInAtEvent(final CheckInAtEventEvent ev) {
        // The ids go in the query string and the date in the form body. "1" tells subscribers this
        // was a check-in.
        calls.checkInAtEvent(ev.tokenID, ev.eventID, ev.personID, ev.date)
             .enqueue(new OperateCallback(ev, ev.personID, "1"));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckOutAtEvent(final CheckOutAtEventEvent ev) {
        // "0" marks a check-out, so a screen can set the person's state from the event alone when
        // no answer came.
        calls.checkOutAtEvent(ev.tokenID, ev.eventID, ev.personID, ev.date)
             .enqueue(new OperateCallback(ev, ev.personID, "0"));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckInAtActivity(final CheckInAtActivityEvent ev) {
        // The activity form also sends activityID, alongside the event's id.
        calls.checkInAtActivity(ev.tokenID, ev.eventID, ev.activityID, ev.personID, ev.date)
             .enqueue(new OperateCallback(ev, ev.personID, "1"));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckOutAtActivity(final CheckOutAtActivityEvent ev) {
        // Like the event check-out, but scoped to the activity.
        calls.checkOutAtActivity(ev.tokenID, ev.eventID, ev.activityID, ev.personID, ev.date)
             .enqueue(new OperateCallback(ev, ev.personID, "0"));
    }

    /**
     * Shared by the four check-in and check-out calls. Any HTTP answer posts CheckInOutSuccessEvent
     * (the callers read 200, 403 and 406 from it themselves) and marks the offline request as done.
     * A transport failure posts CheckInOutSuccessEvent with no response, so the callers can still
     * show the person's new state, and hands the request back to be stored and sent again.
     */
    private class OperateCallback implements Callback<JsonResponse> {
        /**
         * The original event is kept so a failure can be written out with toJson, and so both
         * queue events carry the iterator and PendingRequest that came with it.
         */
        private final OfflineRequest request;
        /**
         * personID and value are copied so CheckInOutSuccessEvent can name the person even when
         * there is no response body.
         */
        private final Integer personID;
        private final String value;

        OperateCallback(OfflineRequest request, Integer personID, String value) {
            this.request = request;
            this.personID = personID;
            this.value = value;
        }

        @Override
        public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
            // A 401 is still an answer. After the unauthorized notice, the request is reported as
            // sent and is not stored again.
            if (response.code() == 401) {
                bus.post(new InEvent.UnauthorizedEvent());
            }

            // The screen's event is posted before the queue's event.
            bus.post(new CheckInOutSuccessEvent(response, personID, value));
            // For a request replayed from the database, the iterator and target tie this outcome
            // to that row. ApplicationSubscribers itself acts only on failures.
            bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(request.getIterator(), request.getTargetPendingRequest()));
        }

        @Override
        public void onFailure(Call<JsonResponse> call, Throwable t) {
            // With no response, jsonResponse is null too, but value and personID still tell the
            // screen which change was tried.
            bus.post(new CheckInOutSuccessEvent(null, personID, value));
            // When the target is null, ApplicationSubscribers writes the JSON text and class name
            // into a new PendingRequest. Renaming or moving these classes changes the module text
            // of rows written from then on.
            bus.post(new ApplicationSubscribers.OnRequestFailedEvent(request.toJson().toString(), request.getClass().getName(), request.getIterator(), request.getTargetPendingRequest()));
        }
    }

    /**
     * Each operation is a POST with its ids in the query and the date as a form field; the lookups
     * are GETs.
     */
    public interface Calls {

        /**
         * With activityID the ids are those checked in at that activity, otherwise at the event.
         */
        @GET("?action=event.person.checkedIn")
        Call<JsonResponse> checkedIn(@Query("tokenID") String tokenID,
                                     @Query("eventID") Integer eventID,
                                     @Query("activityID") Integer activityID);

        /**
         * The event's access-control figures: enrolled, checkedIn, checkedOut, present, and the same
         * per activity in "activities".
         */
        @GET("?action=event.person.statistics")
        Call<JsonResponse> statistics(@Query("tokenID") String tokenID,
                                      @Query("eventID") Integer eventID);

        @FormUrlEncoded
        @POST("?action=event.person.checkIn")
        Call<JsonResponse> checkInAtEvent(@Query("tokenID") String tokenID,
                                          @Query("eventID") Integer eventID,
                                          @Query("personID") Integer personID,
                                          @Field("date") String date);

        @FormUrlEncoded
        @POST("?action=event.person.checkOut")
        Call<JsonResponse> checkOutAtEvent(@Query("tokenID") String tokenID,
                                           @Query("eventID") Integer eventID,
                                           @Query("personID") Integer personID,
                                           @Field("date") String date);

        /**
         * Activity actions name both the event and the activity in the query.
         */
        @FormUrlEncoded
        @POST("?action=activity.person.checkIn")
        Call<JsonResponse> checkInAtActivity(@Query("tokenID") String tokenID,
                                             @Query("eventID") Integer eventID,
                                             @Query("activityID") Integer activityID,
                                             @Query("personID") Integer personID,
                                             @Field("date") String date);

        @FormUrlEncoded
        @POST("?action=activity.person.checkOut")
        Call<JsonResponse> checkOutAtActivity(@Query("tokenID") String tokenID,
                                              @Query("eventID") Integer eventID,
                                              @Query("activityID") Integer activityID,
                                              @Query("personID") Integer personID,
                                              @Field("date") String date);
    }

    /**
     * The two-argument constructor leaves activityID null, which keeps it out of the query and
     * gives the ids checked in at the whole event.
     */
    public static class LoadCheckInOutStats {
        public final String tokenID;
        public final Integer eventID;
        public final Integer activityID;

        public LoadCheckInOutStats(String tokenID, Integer eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = null;
        }

        public LoadCheckInOutStats(String tokenID, Integer eventID, Integer activityID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = activityID;
        }
    }

    public static class LoadStatisticsEvent {
        public final String tokenID;
        public final Integer eventID;

        public LoadStatisticsEvent(String tokenID, Integer eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * jsonResponse is null when the request failed or the server answered an error code.
     */
    public static class StatisticsEvent {
        public final JsonResponse jsonResponse;

        public StatisticsEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * jsonResponse is null when the request failed or the server answered an error code.
     */
    public static class CheckInOutStatsEvent {
        public final JsonResponse jsonResponse;

        public CheckInOutStatsEvent(JsonResponse jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * response is null when the request did not reach the server; jsonResponse is its body (null
     * then and on error codes). personID and value ("1" in, "0" out) are the request's own.
     */
    public static class CheckInOutSuccessEvent {
        public final Response<JsonResponse> response;
        public final JsonResponse jsonResponse;
        public final Integer personID;
        public final String value;

        public CheckInOutSuccessEvent(Response<JsonResponse> response, Integer personID, String value) {
            this.response = response;
            // The body is read once here, so subscribers can use jsonResponse without first
            // checking response for null.
            this.jsonResponse = response != null ? response.body() : null;
            this.personID = personID;
            this.value = value;
        }
    }

    /**
     * Stored as a flat JSON object of its four fields. The no-argument constructor gives an empty
     * instance on which fromJson, an instance method, can be called to rebuild a request from
     * stored JSON.
     */
    public static class CheckInAtEventEvent extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public String date = null;

        public CheckInAtEventEvent() {
        }

        public CheckInAtEventEvent(String tokenID, Integer eventID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            // addProperty turns a null field into JSON null, so a request with a missing value
            // still serializes.
            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("date", date);

            return jsonObject;
        }

        @Override
        public CheckInAtEventEvent fromJson(JsonObject jsonObject) {
            // Every key must be present and non-null. A missing key makes get return null, and a
            // JSON null makes getAsString or getAsInt throw, so a request written with a null
            // field throws here.
            return new CheckInAtEventEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(), jsonObject.get("date").getAsString());
        }
    }

    /**
     * Has the same four fields and keys as CheckInAtEventEvent. The class alone decides the
     * endpoint, the "0" value and the module name stored on failure.
     */
    public static class CheckOutAtEventEvent extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public String date = null;

        public CheckOutAtEventEvent() {
        }

        public CheckOutAtEventEvent(String tokenID, Integer eventID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("date", date);

            return jsonObject;
        }

        @Override
        public CheckOutAtEventEvent fromJson(JsonObject jsonObject) {
            // Mirrors the keys written by toJson above; a change to one must be made to the other.
            return new CheckOutAtEventEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(), jsonObject.get("date").getAsString());
        }
    }

    /**
     * Adds activityID to the event fields and serializes it under its own key.
     */
    public static class CheckInAtActivityEvent extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer activityID = null;
        public Integer personID = null;
        public String date = null;

        public CheckInAtActivityEvent() {
        }

        public CheckInAtActivityEvent(String tokenID, Integer eventID, Integer activityID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = activityID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            // The key order does not matter to fromJson, which reads each key by name.
            jsonObject.addProperty("activityID", activityID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("date", date);

            return jsonObject;
        }

        @Override
        public CheckInAtActivityEvent fromJson(JsonObject jsonObject) {
            // The same rule applies to all five keys, activityID included: each must be present
            // and non-null.
            return new CheckInAtActivityEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("activityID").getAsInt(), jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    /**
     * Differs from CheckInAtActivityEvent only in its class, which routes it to activity check-out
     * with value "0".
     */
    public static class CheckOutAtActivityEvent extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer activityID = null;
        public Integer personID = null;
        public String date = null;

        public CheckOutAtActivityEvent() {
        }

        public CheckOutAtActivityEvent(String tokenID, Integer eventID, Integer activityID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = activityID;
            this.personID = personID;
            this.date = date;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("activityID", activityID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("date", date);

            return jsonObject;
        }

        @Override
        public CheckOutAtActivityEvent fromJson(JsonObject jsonObject) {
            // Reads the keys written by its own toJson; a null activityID or personID stored by
            // toJson throws here.
            return new CheckOutAtActivityEvent(jsonObject.get("tokenID").getAsString(), jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("activityID").getAsInt(), jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }
}
