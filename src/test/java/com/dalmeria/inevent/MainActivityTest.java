/*
 * Covers two paths through the main screen. The first test loads the tool key and signs in from
 * SignInActivity with an event id. It builds MainActivity from the intent the sign-in started and
 * checks that EventActivity is started with event 101 made current. The second test checks that
 * back still finishes MainActivity after a recreate. The first test uses started to pick a
 * screen's intent out of all recorded starts.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.service.CompanyService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    /**
     * Polls the application's recorded started intents for one whose component is screen,
     * advancing the main looper 50 ms per poll so that delayed work comes due. Each poll drains
     * the whole queue and keeps the last match, so intents for other screens are discarded and a
     * later call cannot see them.
     */
    private static Intent started(final Class<?> screen) throws Exception {
        // A one-element array so the anonymous condition can hand back the intent it finds.
        final Intent[] found = new Intent[1];
        assertTrue(screen.getSimpleName() + " started", TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The event list asks for its events 250 ms after it shows.
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Intent next;
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                        found[0] = next;
                return found[0] != null;
            }
        }));
        return found[0];
    }

    @Test
    public void signingInFromATappedEventOpensThatEvent() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null;
            }
        }));
        // The event list sends an anonymous user who taps event 101 to sign in with its id.
        Intent signIn = new Intent(app, SignInActivity.class);
        signIn.putExtra("eventID", 101);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText("carla@example.com");
        ((EditText) activity.findViewById(R.id.editPassword)).setText("carla-pass");
        activity.findViewById(R.id.buttonNext).performClick();

        TestServer.tutorialSeen();
        // MainActivity is built from the intent the sign-in started, so whatever the sign-in put
        // into that intent reaches the main screen.
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();

        started(EventActivity.class);
        // The current event in GlobalContents must be the tapped one, 101.
        assertEquals(101, GlobalContents.getGlobalContents(app).getCurrentEvent().getEventID());
    }

    @Test
    public void backLeavesTheEventListAfterTheScreenIsRecreated() throws Exception {
        TestServer.tutorialSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() replaces the activity with a new instance, so get() below returns that
        // instance, and back is tested on the recreated screen.
        controller.recreate();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
