/*
 * Receives feedback requests from the bus, calls the server with the user's tokenID, and posts
 * back one event for each outcome. The four loads differ only in the query they build. Activity,
 * meeting and single fix selection in the @GET path, while the event/registration load passes
 * selection as a parameter. Sending maps the selection onto at most one of eventID, activityID and
 * meetingID, and serializes the JsonArray of answers into a form field. NoFeedbackAvaibleEvent
 * means a load got a reply that was not 2xx, GetFeedbackErrorEvent means a load got no reply, and
 * SendFeedbackErrorEvent covers any send that did not succeed.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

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
 * Runs the RESTful calls that load feedback forms (the questions of an event, its registration,
 * an activity, a meeting, or a single question) and send the user's answers to one, and posts the
 * results on the EventBus. Each load result keeps the whole answer, {"data":[...]}, as a JsonElement.
 */
public class FeedbackService {

    /**
     * Retrofit proxy created once in the constructor; every handler goes through it.
     */
    private Calls calls;
    private EventBus bus;

    public FeedbackService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeedback(final GetFeedbackEvent ev) {
        // A 2xx answer posts the result event; any other code means there is no form to show and
        // posts NoFeedbackAvaibleEvent (after UnauthorizedEvent on a 401). A failed request posts
        // GetFeedbackErrorEvent. The other three loads do the same.
        calls.findForActivity(ev.user.getTokenID(), ev.activityID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (response.isSuccessful()) {
                    bus.post(new GotFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Reached only when no HTTP reply arrives; the event carries no Throwable, so
                // subscribers cannot tell the cause.
                bus.post(new GetFeedbackErrorEvent());
            }
        });
    }

    /**
     * Both selections answer with GotFeedbackBySelectionEvent, so the subscriber has to remember
     * whether it asked for "event" or "registration".
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeedbackBySelection(final GetFeedbackBySelectionEvent ev) {
        // eventID is a String here, while answer receives the numeric id of a SendFeedbackEvent
        // converted with String.valueOf.
        calls.findForEvent(ev.user.getTokenID(), ev.eventID, ev.selection).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (response.isSuccessful()) {
                    bus.post(new GotFeedbackBySelectionEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMeetingFeedback(final GetMeetingFeedbackEvent ev) {
        // meetingID is sent exactly as given; selection=meeting is fixed in the path of
        // findForMeeting.
        calls.findForMeeting(ev.user.getTokenID(), ev.meetingID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (response.isSuccessful()) {
                    bus.post(new GotMeetingFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetSingleFeedback(final GetSingleFeedbackEvent ev) {
        // The single-question load uses feedbackID in place of an event, activity or meeting id.
        calls.findSingle(ev.user.getTokenID(), ev.feedbackID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (response.isSuccessful()) {
                    bus.post(new GotSingleFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent());
            }
        });
    }

    /**
     * Sends answers for one target. For example, selection "activity" with targetID 42 gives
     * eventID null, activityID 42 and meetingID null; since Retrofit drops null query values, only
     * activityID=42 is sent along with selection. "registration" with targetID 7 gives eventID
     * "7". Any other selection leaves all three ids null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendFeedback(final SendFeedbackEvent ev) {
        // equals is called on ev.selection, so a null selection throws here and no request is
        // sent.
        String eventID = ev.selection.equals("event") || ev.selection.equals("registration") ? String.valueOf(ev.targetID) : null;
        // activityID stays an Integer while the other two ids become Strings, which matches the
        // parameter types of answer.
        Integer activityID = ev.selection.equals("activity") ? ev.targetID : null;
        String meetingID = ev.selection.equals("meeting") ? String.valueOf(ev.targetID) : null;
        // JsonArray.toString() produces the JSON text of the answers, and that text becomes the
        // single form field feedback.
        calls.answer(ev.user.getTokenID(), ev.selection, eventID, activityID, meetingID, ev.feedback.toString())
             .enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Here a non-2xx reply counts as a send error, not as "no feedback available".
                if (response.isSuccessful()) {
                    bus.post(new FeedbackSentEvent());
                } else {
                    bus.post(new SendFeedbackErrorEvent());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // The same event as a non-2xx reply, so subscribers cannot tell a refused send
                // from one that never reached the server.
                bus.post(new SendFeedbackErrorEvent());
            }
        });
    }

    public interface Calls {

        /**
         * selection is "activity", "event", "meeting" or "registration", with its target's id;
         * feedback is the JSON array of answers, [{feedbackID, value}].
         */
        @FormUrlEncoded
        @POST("?action=feedback.answer")
        Call<JsonElement> answer(@Query("tokenID") String tokenID,
                                 @Query("selection") String selection,
                                 @Query("eventID") String eventID,
                                 @Query("activityID") Integer activityID,
                                 @Query("meetingID") String meetingID,
                                 @Field("feedback") String feedback);

        @GET("?action=feedback.find&selection=activity")
        Call<JsonElement> findForActivity(@Query("tokenID") String tokenID,
                                          @Query("activityID") Integer activityID);

        /**
         * selection is "event" (the event's feedback) or "registration" (its registration form).
         */
        @GET("?action=feedback.find")
        Call<JsonElement> findForEvent(@Query("tokenID") String tokenID,
                                       @Query("eventID") String eventID,
                                       @Query("selection") String selection);

        @GET("?action=feedback.find&selection=meeting")
        Call<JsonElement> findForMeeting(@Query("tokenID") String tokenID,
                                         @Query("meetingID") String meetingID);

        /**
         * feedbackID is a String and goes out unchanged as a query value.
         */
        @GET("?action=feedback.find&selection=single")
        Call<JsonElement> findSingle(@Query("tokenID") String tokenID,
                                     @Query("feedbackID") String feedbackID);
    }

    /**
     * activityID is nullable; see onGetFeedback.
     */
    public static class GetFeedbackEvent {
        public final Person user;
        public final Integer activityID;

        public GetFeedbackEvent(Person user, Integer activityID) {
            this.user = user;
            this.activityID = activityID;
        }
    }

    public static class GetFeedbackBySelectionEvent {
        public final Person user;
        public final String eventID;
        public final String selection;

        public GetFeedbackBySelectionEvent(Person user, String eventID, String selection) {
            this.user = user;
            this.eventID = eventID;
            this.selection = selection;
        }
    }

    public static class GetMeetingFeedbackEvent {
        public final Person user;
        public final String meetingID;

        public GetMeetingFeedbackEvent(Person user, String meetingID) {
            this.user = user;
            this.meetingID = meetingID;
        }
    }

    public static class GetSingleFeedbackEvent {
        public final Person user;
        public final String feedbackID;

        public GetSingleFeedbackEvent(Person user, String feedbackID) {
            this.user = user;
            this.feedbackID = feedbackID;
        }
    }

    /**
     * Posted only after isSuccessful(), so subscribers need not check the status again; the same
     * holds for the other three Got events.
     */
    public static class GotFeedbackEvent {
        public final Response<JsonElement> response;

        public GotFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GotFeedbackBySelectionEvent {
        public final Response<JsonElement> response;

        public GotFeedbackBySelectionEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GotMeetingFeedbackEvent {
        public final Response<JsonElement> response;

        public GotMeetingFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GotSingleFeedbackEvent {
        public final Response<JsonElement> response;

        public GotSingleFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    /**
     * targetID is interpreted according to selection in onSendFeedback, and feedback is serialized
     * there with toString().
     */
    public static class SendFeedbackEvent {
        public final Person user;
        public final String selection;
        public final int targetID;
        public final JsonArray feedback;

        public SendFeedbackEvent(Person user, String selection, int targetID, JsonArray feedback) {
            this.user = user;
            this.selection = selection;
            this.targetID = targetID;
            this.feedback = feedback;
        }
    }

    /**
     * Posted only for a 2xx reply to answer; the reply body is not passed on.
     */
    public static class FeedbackSentEvent {}

    public static class SendFeedbackErrorEvent {}

    public static class GetFeedbackErrorEvent {}

    /**
     * All four loads share this event, so it does not say which form was missing.
     */
    public static class NoFeedbackAvaibleEvent {}
}
