package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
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
 * Runs the RESTful call that lists speakers, of an event or of one lecture, and posts the result
 * on the EventBus.
 *
 * @see Speaker
 */
public class SpeakerService {

    private Calls calls;
    private EventBus bus;

    public SpeakerService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeakerList(final LoadSpeakerListEvent ev) {
        // Exactly one of event and lecture is set, and only its id is sent.
        Integer eventID = null;
        Integer activityID = null;
        if (ev.event != null) {
            eventID = ev.event.getEventID();
        }
        if (ev.lecture != null) {
            activityID = ev.lecture.getActivityID();
        }
        calls.find(ev.tokenID, eventID, activityID).enqueue(new Callback<List<Speaker>>() {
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

    public static class SpeakerListEvent {
        public final Response<List<Speaker>> response;

        public SpeakerListEvent(Response<List<Speaker>> response) {
            this.response = response;
        }
    }
}
