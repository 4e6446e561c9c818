/*
 * Tests the feed post screen: showing a post and its comments, liking, adding and deleting
 * comments, and refusing an empty comment. Each test first signs in through the real services,
 * sets the current event and opens post 1. Every check on the screen polls the list with a
 * recursive search for a visible text view. Results are also checked against the server through
 * the comment and feed services.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedCommentActivityTest extends ServerTest {

    /**
     * Shared by the sign-in, the screen and the server queries.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPost; its token authorises every server query the tests make.
     */
    private Person carla;
    /**
     * Set by openPost; each shown check reads the list from it.
     */
    private FeedCommentActivity activity;

    /** Carla signed in with event 101 current, and Ana's welcome post opened as a pushed comment on it opens it. */
    private void openPost() throws Exception {
        // The sign-in runs synchronously through Retrofit, and the person is built from the self
        // object in the response body.
        carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        globalContents.setAuthenticatedUser(carla);
        // The event is loaded from the server and made current before the post opens.
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(carla.getTokenID(), 101).execute().body());
        Intent intent = new Intent(app, FeedCommentActivity.class);
        intent.putExtra("feedID", 1);
        activity = Robolectric.buildActivity(FeedCommentActivity.class, intent).setup().get();
        // Waiting for the post's text makes sure the screen has loaded before a test goes on.
        shown(R.id.text, "The summit starts soon: see the schedule.");
    }

    private List<Comment> commentsOnServer() throws Exception {
        // The "approved+me" filter is passed as is; the tests use the list's size and its first
        // entry.
        return NetworkHelper.getRetrofit(app).create(CommentService.Calls.class).findForFeed(carla.getTokenID(), 1, "approved+me").execute().body();
    }

    /** Waits until a view with the id shows the text, in the post or in a comment row. */
    private void shown(final int id, final String text) throws Exception {
        assertTrue(text, TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) activity.findViewById(R.id.listView);
                // A height of 8000 pixels binds many rows, so the search can reach comments low in
                // the list.
                ScreenSteps.layOut(list, 8000);
                return find(list, id, text);
            }
        }));
    }

    private static boolean find(View view, int id, String text) {
        // A view matches only if it is a TextView with the id and text and is shown, so hidden
        // copies of the text do not count.
        if (view.getId() == id && view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return true;
        // Depth-first over the children, stopping at the first match.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i), id, text))
                    return true;
        return false;
    }

    @Test
    public void showsThePostWithItsCommentsTakesALikeAndANewComment() throws Exception {
        openPost();
        shown(R.id.commentText, "Can't wait!");
        shown(R.id.commentText, "See you at Gate A.");

        // Carla had liked the post with two others; her tap takes her like back.
        shown(R.id.txtLikeCount, "3");
        activity.findViewById(R.id.like).performClick();
        shown(R.id.txtLikeCount, "2");
        // The server has to agree that the like was taken back, not just the screen.
        assertFalse(NetworkHelper.getRetrofit(app).create(FeedService.Calls.class).get(carla.getTokenID(), 1).execute().body().isLiked());

        ((EditText) activity.findViewById(R.id.messageText)).setText("Count me in");
        activity.findViewById(R.id.sendMessage).performClick();
        shown(R.id.commentText, "Count me in");
        // The new comment is expected as the first entry in the server's list.
        assertEquals("Count me in", commentsOnServer().get(0).getText());
    }

    @Test
    public void theAuthorRemovesHerCommentThroughItsOptions() throws Exception {
        openPost();
        // Counted before adding, so after the add and the removal the server total should be back
        // to this number.
        int comments = commentsOnServer().size();
        ((EditText) activity.findViewById(R.id.messageText)).setText("Running late");
        activity.findViewById(R.id.sendMessage).performClick();
        shown(R.id.commentText, "Running late");

        // The options of her own comment's row.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Opens the options of each row that shows the new comment.
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), R.id.commentText, "Running late"))
                list.getChildAt(i).findViewById(R.id.buttonOptions).performClick();
        // Chooses remove in the popup, then confirms the dialog that follows.
        ScreenSteps.popupItem(app.getString(R.string.action_remove));
        ScreenSteps.confirm();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return app.getString(R.string.toastCommentDeleted).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // The same size as before proves that the comment was removed from the server.
        assertEquals(comments, commentsOnServer().size());
    }

    @Test
    public void anEmptyCommentSaysSoAndSendsNothing() throws Exception {
        openPost();
        int comments = commentsOnServer().size();

        // The message field is left untouched, so the send has nothing to post.
        activity.findViewById(R.id.sendMessage).performClick();

        assertEquals(app.getString(R.string.toastEmptyFields), ShadowToast.getTextOfLatestToast());
        // An unchanged count shows that nothing reached the server.
        assertEquals(comments, commentsOnServer().size());
    }
}
