/*
 * Drives FeedActivity against the test server, covering posting, liking, reporting, removing,
 * approving, empty posts and the form that replaces the feed under the FORM tab's extras. openFeed
 * signs in an attendee, sets event 101 as the current event and starts the activity. row and find
 * look up a list row by its text, and optionally by its position. onServer reads the posts back
 * through FeedService to confirm what reached the server. The last test keeps two activities alive
 * to check that each one handles only its own EventBus events.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScreenSteps;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.SignedIn;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Person carla;
    private FeedActivity activity;

    /** Carla signed in with event 101 current, and the feed opened as the menu opens it (or with the FORM tab's arguments). */
    private void openFeed(Intent intent) throws Exception {
        carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        globalContents.setAuthenticatedUser(carla);
        // The current event is fetched from the server, so the feed has event 101 to load posts
        // for.
        globalContents.setCurrentEvent(NetworkHelper.getRetrofit(app).create(EventService.Calls.class)
                .get(carla.getTokenID(), 101).execute().body());
        activity = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
    }

    private List<Feed> onServer() throws Exception {
        // Event 101's posts as the server holds them; the post test expects the newest one first.
        return NetworkHelper.getRetrofit(app).create(FeedService.Calls.class).find(carla.getTokenID(), 101, null, null).execute().body();
    }

    /** The row that shows the text (at the position, when one is given), once the list shows it. */
    private View row(final int position, final String text) throws Exception {
        // Wraps find in a polling wait and fails with the text as the message if the row never
        // shows.
        final View[] found = new View[1];
        assertTrue(text, TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                found[0] = find(position, text);
                return found[0] != null;
            }
        }));
        return found[0];
    }

    private View find(int position, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // A tall layout attaches many rows at once, since find scans only attached children.
        ScreenSteps.layOut(list, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView shown = (TextView) child.findViewById(R.id.text);
            // A negative position accepts any position; for example, row(0, text) requires the
            // text at adapter position 0, the top of the list.
            if ((position < 0 || list.getChildAdapterPosition(child) == position)
                    && shown != null && text.equals(shown.getText().toString()))
                return child;
        }
        return null;
    }

    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.txtLikeCount)).getText().toString();
    }

    @Test
    public void writesAPostThatHeadsTheListAndLikesAPost() throws Exception {
        openFeed(new Intent(app, FeedActivity.class));
        row(-1, "Who else arrives tomorrow morning?");

        ((EditText) activity.findViewById(R.id.editPost)).setText("Anyone for lunch?");
        activity.findViewById(R.id.buttonPost).performClick();
        // Position 0 checks that the new post heads the list, not just that it appears somewhere
        // in it.
        row(0, "Anyone for lunch?");
        assertEquals("Anyone for lunch?", onServer().get(0).getText());

        // Carla likes her own post (Ana liked it before).
        View post = row(-1, "Who else arrives tomorrow morning?");
        // The count starts at "1" from the earlier like, so a successful like from this account
        // shows "2".
        assertEquals("1", likes(post));
        // The like is sent as a raw ACTION_UP touch event on the like view rather than a
        // performClick.
        post.findViewById(R.id.like).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                View post = find(-1, "Who else arrives tomorrow morning?");
                // The row is found again on each poll, because after the update the list may bind
                // the post to a different view.
                return post != null && likes(post).equals("2");
            }
        }));
    }

    /** Taps the options button of the row that shows the text, then the menu's item with the title. */
    private void option(String text, int title) throws Exception {
        row(-1, text).findViewById(R.id.buttonFeedOptions).performClick();
        // ScreenSteps.popupItem picks the popup menu item by its displayed title.
        ScreenSteps.popupItem(app.getString(title));
    }

    @Test
    public void reportsAPostThroughItsOptions() throws Exception {
        openFeed(new Intent(app, FeedActivity.class));
        option("The summit starts soon: see the schedule.", R.string.action_report);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return app.getString(R.string.toastPostReported).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void theAuthorRemovesHerPostThroughItsOptions() throws Exception {
        // The post is created through the API before the feed opens, so the list loads it already
        // owned by the signed-in author.
        NetworkHelper.getRetrofit(app).create(FeedService.Calls.class).create(
                SignedIn.inEvent("carla@example.com", "carla-pass", 101).getTokenID(), 101, "Lost: a blue scarf.").execute();
        openFeed(new Intent(app, FeedActivity.class));
        // Counted after the feed has opened, so the removal is measured against the list the
        // screen loaded.
        int posts = onServer().size();
        option("Lost: a blue scarf.", R.string.action_remove);
        // Removal asks for confirmation, and ScreenSteps.confirm answers that dialog.
        ScreenSteps.confirm();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return find(-1, "Lost: a blue scarf.") == null;
            }
        }));
        assertEquals(posts - 1, onServer().size());
    }

    @Test
    public void anAdminApprovesAWaitingPost() throws Exception {
        FeedService.Calls calls = NetworkHelper.getRetrofit(app).create(FeedService.Calls.class);
        calls.create(SignedIn.inEvent("carla@example.com", "carla-pass", 101).getTokenID(), 101, "Shall we share a taxi?").execute();
        Person ana = SignedIn.inEvent("ana@dalmeria.example", "ana-admin", 101);
        // The activity opens without openFeed, so this test never sets the attendee as the
        // authenticated user.
        activity = Robolectric.buildActivity(FeedActivity.class, new Intent(app, FeedActivity.class)).setup().get();

        View post = row(-1, "Shall we share a taxi?");
        // The new post first shows as waiting; the test taps the row's action button and then
        // waits until that marker is hidden.
        assertTrue(post.findViewById(R.id.waitingForApproval).isShown());
        post.findViewById(R.id.buttonAction).performClick();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                View post = find(-1, "Shall we share a taxi?");
                return post != null && !post.findViewById(R.id.waitingForApproval).isShown();
            }
        }));
    }

    @Test
    public void anEmptyPostSaysSoAndSendsNothing() throws Exception {
        openFeed(new Intent(app, FeedActivity.class));
        row(-1, "Who else arrives tomorrow morning?");
        int posts = onServer().size();

        ((EditText) activity.findViewById(R.id.editPost)).setText("   ");
        // "   " is whitespace only, so the post is refused with a toast and the server's post
        // count stays the same.
        activity.findViewById(R.id.buttonPost).performClick();

        // Checked at once with no wait, so the refusal happens on the tap itself, before any
        // network call.
        assertEquals(app.getString(R.string.toastEmptyFields), ShadowToast.getTextOfLatestToast());
        assertEquals(posts, onServer().size());
    }

    @Test
    public void theFormTabShowsThePreQualificationFormInsteadOfTheFeedAndSendsIt() throws Exception {
        // The arguments that EventActivity's FORM tab hands the fragment.
        Intent intent = new Intent(app, FeedActivity.class);
        intent.putExtra("eventID", 101);
        intent.putExtra("preQualify", true);
        intent.putExtra("fullscreen", true);
        openFeed(intent);

        // The form lives in scrollView, which becomes visible once its questions load, while
        // layoutFeed stays hidden.
        final View form = activity.findViewById(R.id.scrollView);
        // The registration form's questions (FeedbackHelper builds them into the form's layout).
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return form.getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFeed).getVisibility());

        // Carla's answers on file fill the form; sending it reaches the server.
        activity.findViewById(R.id.buttonSend).performClick();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The thanks toast is the sign that the form reached the server.
                return app.getString(R.string.toastThanksFeedback).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void theFormTabAndTheFeedEachAnswerOnlyTheirOwnEvents() throws Exception {
        // A post of this test's own, which nobody has liked.
        NetworkHelper.getRetrofit(app).create(FeedService.Calls.class).create(
                SignedIn.inEvent("ana@dalmeria.example", "ana-admin", 101).getTokenID(), 101, "Dinner is at eight, in the garden.").execute();
        // EventActivity's FORM tab and its feed, open together.
        openFeed(new Intent(app, FeedActivity.class).putExtra("eventID", 101).putExtra("preQualify", true));
        // Keeps the first activity, because the second openFeed call overwrites the activity field
        // and signs in again.
        final FeedActivity form = activity;
        openFeed(new Intent(app, FeedActivity.class));
        View post = row(-1, "Dinner is at eight, in the garden.");
        // A post nobody has liked starts at "0", so "1" after the tap can only come from this
        // like.
        assertEquals("0", likes(post));
        post.findViewById(R.id.like).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                View post = find(-1, "Dinner is at eight, in the garden.");
                // The form must still be visible after the like, showing that the like's events
                // did not disturb the form screen.
                return post != null && likes(post).equals("1") && form.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE;
            }
        }));
        // The form's send is thanked once, by the form alone.
        form.findViewById(R.id.buttonSend).performClick();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.shownToastCount() > 0;
            }
        }));
        // The test waits for any toast and then requires exactly one, so the feed screen did not
        // react to the form's send. EventBus logs a "Could not dispatch" message under its tag
        // when a subscriber throws, and no such message may appear.
        assertEquals(1, ShadowToast.shownToastCount());
        // Neither screen's subscriber threw on the other's events.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus"))
            assertFalse(item.msg, item.msg.startsWith("Could not dispatch"));
    }
}
