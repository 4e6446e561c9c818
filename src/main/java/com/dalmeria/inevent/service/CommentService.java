/*
 * Turns comment requests posted on an EventBus into HTTP calls against the backend's comment
 * actions, and posts each outcome back on the same bus. A caller posts GetComments,
 * GetFeedComments, EditComment or CreateFeedComment. The matching ASYNC handler builds a Retrofit
 * call from the request's fields and the user's token. Its callback then posts a result object
 * wrapping the Retrofit Response, or an error object when the call fails. A 401 status first posts
 * InEvent.UnauthorizedEvent and then still posts the normal result. The handlers run only once
 * this instance is registered with the bus, which the constructor does not do.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.Lecture;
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

public class CommentService {

    private Calls calls;
    private EventBus bus;

    public CommentService(EventBus bus, Context context) {
        // The Calls proxy is built once from the Retrofit instance NetworkHelper returns for this
        // context, so every request here resolves the relative "?action=..." paths below against
        // that instance's base URL.
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.bus = bus;
    }

    /**
     * ASYNC makes EventBus run this on a background thread separate from the poster's, and enqueue
     * returns at once, so the result arrives later through the callback. Both e.user and e.lecture
     * must be non-null, because their IDs are read before the call is built.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetComments(final GetComments e) {
        calls.find(e.user.getTokenID(), e.lecture.getActivityID(), e.limit, e.offset, e.selection)
             .enqueue(commentsCallback());
    }

    /**
     * Answers a page of comments, a lecture's or a feed post's, with GotComments or GotCommentsError.
     */
    private Callback<List<Comment>> commentsCallback() {
        return new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                // Retrofit hands any HTTP status to onResponse, so a 401 lands here rather than in
                // onFailure. UnauthorizedEvent goes out first and GotComments still follows, and
                // that response's body() is null.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotComments(response));
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                // onFailure covers calls that got no HTTP response, such as a network error or a
                // body that could not be converted. The Throwable is dropped, so listeners learn
                // only that the load failed.
                bus.post(new GotCommentsError());
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEditComment(final EditComment e) {
        // Only value travels in the form-encoded body; the token, comment ID and key go in the
        // query string. @FormUrlEncoded needs at least one @Field, which value provides.
        calls.edit(e.user.getTokenID(), e.commentID, e.key, e.value)
             .enqueue(new Callback<Comment>() {
            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotEditComments(response));
            }

            @Override
            public void onFailure(Call<Comment> call, Throwable t) {
                bus.post(new GotEditCommentsError());
            }
        });
    }

    /**
     * The comments on a feed post, answered like a lecture's: GotComments or GotCommentsError.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeedComments(final GetFeedComments e) {
        // Unlike onGetComments, this sends no limit or offset. Because it reuses commentsCallback,
        // a GotComments event carries nothing that says whether it answers this request or a
        // lecture's.
        calls.findForFeed(e.user.getTokenID(), e.feedID, e.selection).enqueue(commentsCallback());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeedComment(final CreateFeedComment e) {
        calls.createForFeed(e.user.getTokenID(), e.feedID, e.text).enqueue(new Callback<Comment>() {
            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new FeedCommentCreated(response));
            }

            @Override
            public void onFailure(Call<Comment> call, Throwable t) {
                // A failed post is reported with GotCommentsError, the same event the comment
                // lookups use, not with an event of its own.
                bus.post(new GotCommentsError());
            }
        });
    }

    public interface Calls {

        /**
         * find and findForFeed hit the same comment.find action and differ in scoping by
         * activityID or by feedID. Retrofit leaves a null Integer or String argument out of the
         * query.
         */
        @GET("?action=comment.find")
        Call<List<Comment>> find(@Query("tokenID") String tokenID,
                                 @Query("activityID") Integer activityID,
                                 @Query("limit") Integer limit,
                                 @Query("offset") Integer offset,
                                 @Query("selection") String selection);

        @FormUrlEncoded
        @POST("?action=comment.edit")
        Call<Comment> edit(@Query("tokenID") String tokenID,
                           @Query("commentID") String commentID,
                           @Query("key") String key,
                           @Field("value") String value);

        @GET("?action=comment.find")
        Call<List<Comment>> findForFeed(@Query("tokenID") String tokenID,
                                        @Query("feedID") Integer feedID,
                                        @Query("selection") String selection);

        @FormUrlEncoded
        @POST("?action=comment.create")
        Call<Comment> createForFeed(@Query("tokenID") String tokenID,
                                    @Query("feedID") Integer feedID,
                                    @Field("text") String text);
    }

    public static class GetFeedComments {
        public final Person user;
        public final int feedID;
        public final String selection;

        public GetFeedComments(Person user, int feedID, String selection) {
            this.user = user;
            this.feedID = feedID;
            this.selection = selection;
        }
    }

    public static class CreateFeedComment {
        public final Person user;
        public final int feedID;
        public final String text;

        public CreateFeedComment(Person user, int feedID, String text) {
            this.user = user;
            this.feedID = feedID;
            this.text = text;
        }
    }

    public static class FeedCommentCreated {
        public final Response<Comment> response;

        public FeedCommentCreated(Response<Comment> response) {
            this.response = response;
        }
    }

    public static class GetComments {
        public final Person user;
        public final Lecture lecture;
        public final int limit;
        public final int offset;
        /**
         * selection is the only field here that is not final, so it can be changed on an instance
         * before the instance is posted.
         */
        public String selection;

        public GetComments(Person user, Lecture lecture, int limit, int offset, String selection) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
            this.selection = selection;
        }
    }

    public static class GotComments {
        public final Response<List<Comment>> response;

        public GotComments(Response<List<Comment>> response) {
            this.response = response;
        }
    }

    public static class GotCommentsError {}

    public static class GotEditComments {
        public final Response<Comment> response;

        public GotEditComments(Response<Comment> response) {
            this.response = response;
        }
    }

    public static class GotEditCommentsError {}

    public static class EditComment {
        public final Person user;
        public final String commentID;
        public final String key;
        public final String value;

        public EditComment(Person user, String commentID, String key, String value) {
            this.user = user;
            this.commentID = commentID;
            this.key = key;
            this.value = value;
        }
    }
}
