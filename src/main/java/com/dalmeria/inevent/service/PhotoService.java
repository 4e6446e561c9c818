/*
 * Serves paged reads of an event's photo gallery. GetPhotosEvent names the event, the page size
 * and the start offset, and the service enqueues photo.find with them. The user's token is added
 * only when there is a user. Each page comes back as GotPhotosEvent, which holds the raw Response
 * for any status. GotPhotosErrorEvent, with no detail, is posted when no response arrived, and a
 * 401 also raises InEvent.UnauthorizedEvent first.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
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
 * Loads the photo gallery of an event one page at a time and posts each page back on the bus.
 *
 * @see Photo
 */
public class PhotoService {

    private Calls calls;
    private EventBus bus;

    public PhotoService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPhotos(final GetPhotosEvent ev) {
        // The gallery tab may be opened without a user. A null token is left out of the query.
        String tokenID = null;
        if (ev.user != null) {
            tokenID = ev.user.getTokenID();
        }
        // The service keeps no paging state: each request carries its own limit and offset, boxed
        // to Integer, so the caller must move offset forward between pages.
        calls.find(tokenID, ev.event.getEventID(), ev.limit, ev.offset).enqueue(new Callback<List<Photo>>() {
            @Override
            public void onResponse(Call<List<Photo>> call, Response<List<Photo>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check the code before reading the body.
                bus.post(new GotPhotosEvent(response));
            }

            @Override
            public void onFailure(Call<List<Photo>> call, Throwable t) {
                // GotPhotosErrorEvent carries no Throwable, so the cause of the failure is not
                // passed on.
                bus.post(new GotPhotosErrorEvent());
            }
        });
    }

    public interface Calls {

        @GET("?action=photo.find")
        Call<List<Photo>> find(@Query("tokenID") String tokenID,
                               @Query("eventID") Integer eventID,
                               @Query("limit") Integer limit,
                               @Query("offset") Integer offset);
    }

    public static class GetPhotosEvent {
        /**
         * May be null for a gallery opened without a user. event may not be null, since its ID is
         * always read.
         */
        public final Person user;
        public final Event event;
        public final int limit;
        public final int offset;

        public GetPhotosEvent(Person user, Event event, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotPhotosEvent {
        public final Response<List<Photo>> response;

        public GotPhotosEvent(Response<List<Photo>> response) {
            this.response = response;
        }
    }

    public static class GotPhotosErrorEvent {}
}
