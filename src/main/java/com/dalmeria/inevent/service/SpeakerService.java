package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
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
 * Runs the RESTful call that lists speakers, of an event or of one lecture. An event's speakers
 * (the preload) are stored; a lecture's are posted on the EventBus.
 *
 * @see Speaker
 */
public class SpeakerService {

    private Calls calls;
    private EventBus bus;
    private Context context;

    public SpeakerService(EventBus bus, Context context) {
        this.bus = bus;
        this.context = context;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);

        // The registered Speaker stores the preloaded speakers when a SpeakerListSaveEvent is
        // posted. It is registered once, here, so each save runs once.
        this.bus.register(new Speaker());
    }

    /**
     * Loads the speakers of an event or of one lecture. An event's speakers are the preload: the
     * answer goes straight to the registered Speaker as a SpeakerListSaveEvent, which stores them
     * with their lecture links for the speaker screen. A lecture's speakers are posted as
     * SpeakerListEvent for the lecture screen.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeakerList(final LoadSpeakerListEvent ev) {
        // Exactly one of event and lecture is set, and only its id is sent.
        if (ev.event != null) {
            calls.findForEvent(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
                @Override
                public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                    if (response.code() == 401) {
                        bus.post(new InEvent.UnauthorizedEvent());
                    }

                    // Only a reply with a body is handed on; there is nothing to save otherwise.
                    if (response.body() != null) {
                        bus.post(new SpeakerListSaveEvent(response, ev.event, context));
                    }
                }

                @Override
                public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                    // Nothing is stored: the speakers saved before stay.
                }
            });
            return;
        }

        calls.find(ev.tokenID, null, ev.lecture.getActivityID()).enqueue(new Callback<List<Speaker>>() {
            @Override
            public void onResponse(Call<List<Speaker>> call, Response<List<Speaker>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SpeakerListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Speaker>> call, Throwable t) {
                // Nothing is posted: the speakers already shown stay.
            }
        });
    }

    public interface Calls {

        @GET("?action=speaker.find")
        Call<List<Speaker>> find(@Query("tokenID") String tokenID,
                                 @Query("eventID") Integer eventID,
                                 @Query("activityID") Integer activityID);

        /**
         * The event's speakers, each with the "activities" (objects carrying activityID) they
         * present.
         */
        @GET("?action=speaker.find")
        Call<List<JsonResponse>> findForEvent(@Query("tokenID") String tokenID,
                                              @Query("eventID") Integer eventID);
    }

    public static class LoadSpeakerListEvent {
        public final String tokenID;
        public final Event event;
        public final Lecture lecture;

        public LoadSpeakerListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
            this.lecture = null;
        }

        public LoadSpeakerListEvent(String tokenID, Lecture lecture) {
            this.tokenID = tokenID;
            this.event = null;
            this.lecture = lecture;
        }
    }

    public static class SpeakerListSaveEvent {
        public final Response<List<JsonResponse>> response;
        public final Event event;
        public final Context context;

        public SpeakerListSaveEvent(Response<List<JsonResponse>> response, Event event, Context context) {
            this.response = response;
            this.event = event;
            this.context = context;
        }
    }

    public static class SpeakerListEvent {
        public final Response<List<Speaker>> response;

        public SpeakerListEvent(Response<List<Speaker>> response) {
            this.response = response;
        }
    }
}
