/*
 * Serves two chat lookups posted on the bus. Each is sent as one chat.find call, and its result is
 * posted back on the same bus. FindChatEvent fetches the thread with one person; FindChattedEvent
 * fetches the user's recent messages with anyone and stores them. Each lookup has its own error
 * event for a call that got no answer, while an HTTP error status still arrives through the Got
 * event. A 401 first posts InEvent.UnauthorizedEvent and then the normal result.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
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
 * Loads the chat messages of the signed-in user within an event and posts them back on the bus.
 *
 * @see Chat
 */
public class ChatService {

    private Calls calls;
    private EventBus bus;
    private Context context;

    /**
     * The context is kept for the database helper that onFindChatted writes through.
     */
    public ChatService(EventBus bus, Context context) {
        this.bus = bus;
        this.context = context;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * One page of the thread between the user and one other person, newest first (ChatActivity
     * reverses it).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindChat(final FindChatEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.person.getPersonID(), ev.limit, ev.offset)
             .enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                // The unauthorized notice is posted before the result, and the result is still
                // posted afterwards.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any HTTP status. Subscribers check the code before the body.
                bus.post(new GotChatEvent(response));
            }

            @Override
            public void onFailure(Call<List<Chat>> call, Throwable t) {
                // Reached on a transport or conversion failure; the subscriber gets no response to
                // inspect.
                bus.post(new FindChatEventError());
            }
        });
    }

    /**
     * The latest messages of the user with anyone in the event. Posted when a chat push arrives, so
     * the rows are stored here and are already in the database when the thread is opened.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindChatted(final FindChattedEvent ev) {
        // Retrofit drops the null personID from the query, which widens the answer to every
        // person.
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), null, ev.limit, ev.offset)
             .enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Only a 2xx answer with a body is stored. createOrUpdate updates the row of a
                // message seen twice instead of adding a second one.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        Dao<Chat, Integer> chatDao = ContentHelper.getDbHelper(context).getChatDao();
                        for (Chat chat : response.body()) {
                            chatDao.createOrUpdate(chat);
                        }
                    } catch (SQLException e) {
                        // An SQLException stops the loop, leaving the rows written before it
                        // stored; the result is still posted below.
                        e.printStackTrace();
                    }
                }

                // Posted after the writes, so a subscriber that reads the database finds the new
                // rows.
                bus.post(new GotChattedEvent(response));
            }

            @Override
            public void onFailure(Call<List<Chat>> call, Throwable t) {
                bus.post(new FindChattedEventError());
            }
        });
    }

    public interface Calls {

        /**
         * Without personID the answer holds the user's messages with every person in the event.
         */
        @GET("?action=chat.find")
        Call<List<Chat>> find(@Query("tokenID") String tokenID,
                              @Query("eventID") Integer eventID,
                              @Query("personID") Integer personID,
                              @Query("limit") Integer limit,
                              @Query("offset") Integer offset);
    }

    /**
     * user supplies the token and person the other side of the thread. Neither may be null, since
     * their ids are read when the call is built.
     */
    public static class FindChatEvent {
        public final Person user;
        public final Person person;
        public final Event event;
        public final int limit;
        public final int offset;

        public FindChatEvent(Person user, Person person, Event event, int limit, int offset) {
            this.user = user;
            this.person = person;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotChatEvent {
        public final Response<List<Chat>> response;

        public GotChatEvent(Response<List<Chat>> response) {
            this.response = response;
        }
    }

    /**
     * Carries nothing; its arrival alone means the call got no answer.
     */
    public static class FindChatEventError {}

    /**
     * Like FindChatEvent without a person, so the answer spans everyone the user chatted with in
     * the event.
     */
    public static class FindChattedEvent {
        public final Person user;
        public final Event event;
        public final int limit;
        public final int offset;

        public FindChattedEvent(Person user, Event event, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    /**
     * The response may hold an error code; its body is then null and nothing was stored.
     */
    public static class GotChattedEvent {
        public final Response<List<Chat>> response;

        public GotChattedEvent(Response<List<Chat>> response) {
            this.response = response;
        }
    }

    public static class FindChattedEventError {}
}
