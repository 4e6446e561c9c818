package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.SignInService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @After
    public void reset() throws Exception {
        TestServer.reset();
    }

    /** The event list's row of the event, once listed. */
    private static View row(MainActivity main, String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textEventName)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /** The person signed in taps the summit on the event list and enters it on the screen that the list opens. */
    public static EventActivity enterTheSummit(String username, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(new Person(NetworkHelper.getRetrofit(app)
                .create(SignInService.Calls.class).signIn("test", Constants.COMPANY_ID, username, password)
                .execute().body().self));
        TestServer.tutorialSeen();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return row(main, "Dalmeria Tech Summit") != null;
            }
        }));
        row(main, "Dalmeria Tech Summit").performClick();
        final Intent[] next = new Intent[1];
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(main).getNextStartedActivity();
                return next[0] != null && next[0].getComponent().getClassName().equals(EventActivity.class.getName());
            }
        }));
        return Robolectric.buildActivity(EventActivity.class, next[0]).setup().get();
    }

    /** Carla enters the summit; its first tab, the event's information, asks for the event, its tags and her place in it. */
    public static void enterTheSummitAsCarla() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        enterTheSummit("carla@example.com", "carla-pass");
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return !GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTags(app).isEmpty();
            }
        }));
    }

    @Test
    public void afterEnteringTheEventHerProfileShowsHerInterests() throws Exception {
        enterTheSummitAsCarla();
        // As the event's menu opens it.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tags = (ViewGroup) profile.findViewById(R.id.layoutTags);
        assertEquals(2, tags.getChildCount());
        assertEquals("DESIGN", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("NETWORKING", ((TextView) tags.getChildAt(1)).getText().toString());
    }
}
