/*
 * Turns feed requests from the bus into Retrofit calls authenticated by the user's tokenID and
 * posts each answer back. The page load posts FeedListEvent, while a single get, a create and
 * every operation on a post share enqueue. That shared callback tags the resulting FeedEvent with
 * an operation string: null for a get, CREATE for a create, and the requested string for the rest,
 * so one subscriber can tell replies apart. A 401 also posts UnauthorizedEvent before the result,
 * and a request that gets no reply posts FeedErrorEvent with its cause.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.Person;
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
 * Loads the news feed of an event for the signed-in user, and one post; writes, likes, reports, approves
 * and removes posts. Each answer is posted back on the bus.
 *
 * @see Feed
 */
public class FeedService {

    /**
     * Retrofit proxy built once in the constructor and used by every handler.
     */
    private Calls calls;
    private EventBus bus;

    public FeedService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * limit and offset are passed to the server unchanged; paging through the feed is up to the
     * caller.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeed(final LoadFeedEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.limit, ev.offset).enqueue(new Callback<List<Feed>>() {
            @Override
            public void onResponse(Call<List<Feed>> call, Response<List<Feed>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check isSuccessful() before the body.
                bus.post(new FeedListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Feed>> call, Throwable t) {
                bus.post(new FeedErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeed(final GetFeedEvent ev) {
        // A null operation marks the resulting FeedEvent as the answer to a get.
        enqueue(calls.get(ev.user.getTokenID(), ev.feedID), null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeed(final CreateFeedEvent ev) {
        // The text goes in the form body, while tokenID and eventID go in the query string; the
        // reply is tagged with CREATE.
        enqueue(calls.create(ev.user.getTokenID(), ev.event.getEventID(), ev.text), CREATE);
    }

    /**
     * Runs one of the operations on a post (LIKE, UNLIKE, REPORT, APPROVE, REMOVE).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onOperateFeed(final OperateFeedEvent ev) {
        // Read once and shared by whichever call the switch below picks.
        String token = ev.user.getTokenID();
        Call<Feed> call;
        // A String switch compares with equals, so any string equal to "like" matches LIKE; a null
        // operation throws NullPointerException here, before any request is sent.
        switch (ev.operation) {
            case LIKE:
                call = calls.like(token, ev.feedID);
                break;
            case UNLIKE:
                call = calls.unlike(token, ev.feedID);
                break;
            case REPORT:
                call = calls.report(token, ev.feedID);
                break;
            case APPROVE:
                call = calls.approve(token, ev.feedID);
                break;
            // REMOVE is handled here, and so is any string not matched by the cases above.
            default:
                call = calls.remove(token, ev.feedID);
        }
        // The FeedEvent is tagged with the requested operation string as given.
        enqueue(call, ev.operation);
    }

    /**
     * Shared by every call that returns one Feed: UnauthorizedEvent on a 401, then FeedEvent for
     * any HTTP status, and FeedErrorEvent when no reply arrives. operation is final so the
     * anonymous callback can capture it.
     */
    private void enqueue(Call<Feed> call, final String operation) {
        call.enqueue(new Callback<Feed>() {
            @Override
            public void onResponse(Call<Feed> call, Response<Feed> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new FeedEvent(operation, response));
            }

            @Override
            public void onFailure(Call<Feed> call, Throwable t) {
                bus.post(new FeedErrorEvent(t));
            }
        });
    }

    /**
     * LIKE, UNLIKE, REPORT and APPROVE are case labels in onOperateFeed, so they must stay
     * compile-time constants for that switch to compile.
     */
    public static final String CREATE = "create";
    public static final String LIKE = "like";
    public static final String UNLIKE = "unlike";
    public static final String REPORT = "report";
    public static final String APPROVE = "approve";
    public static final String REMOVE = "remove";

    public interface Calls {

        /**
         * The int limit and offset of LoadFeedEvent autobox into these Integers, so neither is
         * ever null here.
         */
        @GET("?action=feed.find")
        Call<List<Feed>> find(@Query("tokenID") String tokenID,
                              @Query("eventID") Integer eventID,
                              @Query("limit") Integer limit,
                              @Query("offset") Integer offset);

        @GET("?action=feed.get")
        Call<Feed> get(@Query("tokenID") String tokenID,
                       @Query("feedID") Integer feedID);

        @FormUrlEncoded
        @POST("?action=feed.create")
        Call<Feed> create(@Query("tokenID") String tokenID,
                          @Query("eventID") Integer eventID,
                          @Field("text") String text);

        @GET("?action=feed.like")
        Call<Feed> like(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);

        @GET("?action=feed.unlike")
        Call<Feed> unlike(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);

        @GET("?action=feed.report")
        Call<Feed> report(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);

        @GET("?action=feed.approve")
        Call<Feed> approve(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);

        @GET("?action=feed.remove")
        Call<Feed> remove(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);
    }

    public static class LoadFeedEvent {
        public final Person user;
        public final Event event;
        public final int limit;
        public final int offset;

        public LoadFeedEvent(Person user, Event event, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GetFeedEvent {
        public final Person user;
        public final int feedID;

        public GetFeedEvent(Person user, int feedID) {
            this.user = user;
            this.feedID = feedID;
        }
    }

    public static class CreateFeedEvent {
        public final Person user;
        public final Event event;
        public final String text;

        public CreateFeedEvent(Person user, Event event, String text) {
            this.user = user;
            this.event = event;
            this.text = text;
        }
    }

    /**
     * operation is matched against the FeedService constants in onOperateFeed and is then copied
     * into the answering FeedEvent.
     */
    public static class OperateFeedEvent {
        public final Person user;
        public final int feedID;
        public final String operation;

        public OperateFeedEvent(Person user, int feedID, String operation) {
            this.user = user;
            this.feedID = feedID;
            this.operation = operation;
        }
    }

    /**
     * One post as the server answered a get (operation null), a create or an operation on it.
     */
    public static class FeedEvent {
        public final String operation;
        public final Response<Feed> response;

        public FeedEvent(String operation, Response<Feed> response) {
            this.operation = operation;
            this.response = response;
        }
    }

    /**
     * Wraps the raw Retrofit response for any status; body() is null when the reply is not 2xx.
     */
    public static class FeedListEvent {
        public final Response<List<Feed>> response;

        public FeedListEvent(Response<List<Feed>> response) {
            this.response = response;
        }
    }

    /**
     * Both the page load and enqueue post this, so it does not say which request failed.
     */
    public static class FeedErrorEvent {
        public final Throwable throwable;

        public FeedErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
