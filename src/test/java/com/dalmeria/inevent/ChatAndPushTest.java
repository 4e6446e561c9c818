/*
 * Robolectric tests against the test server, each signed in beforehand as an attendee of event
 * 101, covering the chat with person 4 and the handling of pushed messages. The chat tests poll
 * the ChatAdapter's count, because messages load and are confirmed asynchronously; a message
 * counts as confirmed once it has a positive chat ID. The push tests feed a data bundle straight
 * into the messaging service, then follow the notification's content intent through
 * FcmIntentActivity to the screen it starts.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.helper.Constants;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Carla (attendee) at event 101 chats with Diego, and a pushed chat message opens that chat; an older push still opens its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndPushTest extends ServerTest {

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each one starts signed in to event 101.
        SignedIn.inEvent("carla@example.com", "carla-pass", 101);
    }

    @Test
    public void chatListsTheConversationAndSendsAMessage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("personID", 4);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        final ChatAdapter adapter = (ChatAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        assertTrue("conversation listed", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return adapter.getCount() == 2;
            }
        }));

        activity.findViewById(R.id.sendMessage).performClick();
        // Sending with an empty text box shows the too-short error and adds nothing, so the count
        // stays at 2.
        assertEquals(activity.getString(R.string.errTextTooShort), ShadowToast.getTextOfLatestToast());
        assertEquals(2, adapter.getCount());

        ((EditText) activity.findViewById(R.id.messageText)).setText("See you at the keynote");
        activity.findViewById(R.id.sendMessage).performClick();
        assertTrue("message confirmed by the server", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The new message is appended at index 2 and counts as sent only once the server
                // has given it a chat ID above zero.
                return adapter.getCount() == 3 && adapter.getItem(2).getChatID() > 0;
            }
        }));
        assertEquals("See you at the keynote", adapter.getItem(2).getMessage());
    }

    @Test
    public void theConversationStaysOpenWhenTheScreenIsRecreated() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("personID", 4);
        final ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TestServer.Condition listed = new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Reads the list through controller.get() on each check, so after recreation it
                // looks at the new activity's list.
                return ((ListView) controller.get().findViewById(R.id.listView)).getAdapter().getCount() > 0;
            }
        };
        assertTrue("conversation listed", TestServer.await(listed));
        // recreate() destroys and rebuilds the activity as a configuration change would; the new
        // instance must stay open and list the conversation again.
        controller.recreate();
        assertFalse(controller.get().isFinishing());
        assertTrue("conversation listed again", TestServer.await(listed));
    }

    @Test
    public void scrollingToTheTopAddsTheOlderMessagesAboveTheNewerOnes() throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("personID", 4);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        final ChatAdapter adapter = (ChatAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return adapter.getCount() > 0;
            }
        }));
        // More messages than one page holds.
        while (adapter.getCount() <= Constants.API_LIMIT) {
            // Each pass sends one message and waits for it to be confirmed at index count; the
            // loop stops once the count exceeds API_LIMIT.
            final int count = adapter.getCount();
            ((EditText) activity.findViewById(R.id.messageText)).setText("Message " + count);
            activity.findViewById(R.id.sendMessage).performClick();
            assertTrue(TestServer.await(new TestServer.Condition() {
                @Override
                public boolean holds() {
                    return adapter.getCount() == count + 1 && adapter.getItem(count).getChatID() > 0;
                }
            }));
        }
        // The total the reopened screen must reach once both pages are loaded.
        final int messages = adapter.getCount();

        // The reopened screen's first load is checked only as holding at least API_LIMIT messages.
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        final ListView list = (ListView) reopened.findViewById(R.id.listView);
        assertTrue("the newest page", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() >= Constants.API_LIMIT;
            }
        }));
        // Scrolling to the top is the trigger under test; afterwards the count must reach the full
        // total.
        list.setSelection(0);
        assertTrue("the older page above it", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == messages;
            }
        }));
    }

    /** A push for event 101, as the push service hands it to the app. */
    private static void push(String uri, String value, String message) {
        // uri picks the kind of screen and value its ID; the tests below pass "4" as the chat
        // partner and "1" as the quiz.
        Bundle data = new Bundle();
        data.putString("companyID", String.valueOf(Constants.COMPANY_ID));
        data.putString("eventID", "101");
        data.putString("uri", uri);
        data.putString("value", value);
        data.putString("message", message);
        // Creates the service through Robolectric and calls onMessageReceived directly, so no real
        // push delivery takes part.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushedChatPostsANotificationThatOpensTheChat() throws Exception {
        push(FcmIntentActivity.URI_CHAT, "4", "Thanks, see you there.");

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One push must post exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's channel must carry the app's raw notification sound, compared as an
        // android.resource URI.
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound,
                String.valueOf(manager.getNotificationChannel(notification.getChannelId()).getSound()));

        // The saved intent is what tapping the notification delivers; it is handed to
        // FcmIntentActivity, which starts the target screen.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        FcmIntentActivity router = Robolectric.buildActivity(FcmIntentActivity.class, tapped).setup().get();
        Intent opened = shadowOf(router).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The push's value "4" becomes the personID extra of the started chat.
        assertEquals(4, opened.getIntExtra("personID", -1));
    }

    @Test
    public void anOlderPushKeepsItsTapWhenAnotherArrives() throws Exception {
        push(FcmIntentActivity.URI_QUIZ, "1", "A quiz is open.");
        Thread.sleep(2); // a kind's notification ID is the time in milliseconds of its first push
        push(FcmIntentActivity.URI_CHAT, "4", "Thanks, see you there.");

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The quiz and chat kinds get separate IDs, so both notifications remain.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // Taps only the quiz notification, found by the uri extra in its saved intent. send()
        // fires the pending intent, so the application records the started activity.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (FcmIntentActivity.URI_QUIZ.equals(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("uri")))
                notification.contentIntent.send();

        Intent tapped = shadowOf(app).getNextStartedActivity();
        FcmIntentActivity router = Robolectric.buildActivity(FcmIntentActivity.class, tapped).setup().get();
        Intent opened = shadowOf(router).getNextStartedActivity();
        // The older quiz push still routes to quiz 1, even though a chat push arrived after it.
        assertEquals(QuizActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("quizID", -1));
    }
}
