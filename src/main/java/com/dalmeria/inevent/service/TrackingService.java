package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sends the batches of analytics records that Tracking posts on the bus. It has no bus of its own
 * and posts nothing back: a batch is sent once, and a failed one is dropped.
 *
 * @see com.dalmeria.inevent.helper.Tracking
 */
public class TrackingService {

    private Calls calls;

    public TrackingService(Context context) {
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDispatchTracking(DispatchTrackingEvent ev) {
        // No UnauthorizedEvent here: Tracking keeps the token it read first, so a stale token must
        // not sign out the user who is signed in now.
        calls.create(ev.tokenID, ev.content).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
            }
        });
    }

    public interface Calls {

        /**
         * content is a JSON array of {"eventID","target","targetID","date"}, every value a string
         * and date in seconds.
         */
        @FormUrlEncoded
        @POST("?action=tracking.create")
        Call<JsonResponse> create(@Query("tokenID") String tokenID,
                                  @Field("content") String content);
    }

    public static class DispatchTrackingEvent {
        public final String tokenID;
        public final String content;

        public DispatchTrackingEvent(String tokenID, String content) {
            this.tokenID = tokenID;
            this.content = content;
        }
    }
}
