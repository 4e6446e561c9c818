/*
 * Robolectric tests of the sign-in screen. Unlike the other screen tests, this class runs the test
 * server itself: it starts the server once for the class, loads the company's tool before each
 * test and resets after each one. signIn opens SignInActivity for event 101, fills the form, taps
 * next and waits on a condition the test passes in. The tests cover a successful sign-in, the
 * binding of the push token to the account, a wrong password, and the two-factor choice and code
 * forms. shown builds a condition that the fragment with a given tag is resumed.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    /**
     * Set inside signIn before its condition is awaited, because the conditions read it.
     */
    private SignInActivity activity;

    @BeforeClass
    public static void startServer() {
        // The server starts once for the whole class; per-test state is cleared by reset instead.
        TestServer.start();
    }

    /** Nobody signed in (each test ends with a sign-out), and the company's tool loaded as the splash loads it. */
    @Before
    public void signedOutWithTheTool() throws Exception {
        assertNull(user());
        // Posting LoadToolEvent on the default EventBus starts the load; the wait ends once a
        // "tool" key is stored.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(RuntimeEnvironment.getApplication()));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(RuntimeEnvironment.getApplication(), "tool") != null;
            }
        }));
    }

    @After
    public void reset() throws Exception {
        // The next test's setup asserts that no user is held, so this reset must leave nobody
        // signed in.
        TestServer.reset();
    }

    private static Person user() {
        return GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser();
    }

    /** Opens the sign-in screen as the event list does for a tapped event 101, fills the form and presses sign in. */
    private void signIn(String username, String password, TestServer.Condition until) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class);
        intent.putExtra("eventID", 101);
        // Assigned before the click, so the condition passed in can already use it.
        activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.buttonNext).performClick();
        // assertTrue fails if the condition never holds within await's wait.
        assertTrue(TestServer.await(until));
    }

    @Test
    public void signingInHoldsTheUserAndOpensTheMainScreenForTheEvent() throws Exception {
        signIn("carla@example.com", "carla-pass", new TestServer.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        });

        // The held token is one the server issued to Carla.
        Person carla = user();
        // Asking the server for the account with the held token shows which person that token
        // belongs to.
        Person owner = NetworkHelper.getRetrofit(activity).create(PersonService.Calls.class)
                .getPerson(carla.getTokenID(), Constants.COMPANY_ID).execute().body();
        assertEquals("Carla Costa", owner.getName());
        assertEquals(owner.getPersonID(), carla.getPersonID());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The event id from the sign-in intent is passed on to the main screen, and the sign-in
        // screen closes with result code 106.
        assertEquals(101, next.getIntExtra("eventID", 0));
        assertEquals(106, shadowOf(activity).getResultCode());
    }

    @Test
    public void signingInBindsTheDeviceWithItsPushTokenAndANewTokenMovesTheBinding() throws Exception {
        signIn("carla@example.com", "carla-pass", new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Waits until the account's device keys include the current push token.
                return TestServer.server.getDeviceKeys("carla@example.com").contains(FirebaseInstanceId.getInstance().getToken());
            }
        });
        final String first = FirebaseInstanceId.getInstance().getToken();

        // The push library tells the app of its token; later the token is made anew (the kept id is gone) and it tells again.
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 1);
        activity.getSharedPreferences(FirebaseInstanceId.class.getName(), 0).edit().clear().commit();
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 2);
        final String second = FirebaseInstanceId.getInstance().getToken();
        // The binding has moved only once the new token is on the account and the old one is gone.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                List<String> keys = TestServer.server.getDeviceKeys("carla@example.com");
                return keys.contains(second) && !keys.contains(first);
            }
        }));
    }

    // Rules the sign-in rests on: a wrong password, and a two-factor account's second step.

    @Test
    public void aWrongPasswordSignsNobodyInAndSaysSo() throws Exception {
        signIn("carla@example.com", "not-her-pass", new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The message is read from the snackbar's text view in the design library.
                TextView message = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
                return message != null && message.getText().toString().equals(activity.getString(R.string.passwordIncorrect));
            }
        });

        assertNull(user());
        assertFalse(activity.isFinishing());
        // The same message is also set as the password field's error.
        assertEquals(activity.getString(R.string.passwordIncorrect),
                ((EditText) activity.findViewById(R.id.editPassword)).getError().toString());
    }

    @Test
    public void aTwoFactorAccountGoesToTheCodeFormSignedOutAndAfterAWrongCodeChoosesAgain() throws Exception {
        // The two-factor account stops at the choice form, with no user stored yet.
        signIn("diego@example.com", "diego-pass", shown(SignInTwoFactorSelectFormFragment.TAG));

        assertNull(user());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.buttonVerifyByEmail).performClick();
        assertTrue(TestServer.await(shown(SignInTwoFactorCodeFormFragment.TAG)));
        ((EditText) activity.findViewById(R.id.editCode)).setText("wrong");
        activity.findViewById(R.id.buttonNext).performClick();
        // A wrong code leads back to the choice form, not to an error on the code form.
        assertTrue(TestServer.await(shown(SignInTwoFactorSelectFormFragment.TAG)));

        // Back at the choice after the 403, a tap sends a code again.
        activity.findViewById(R.id.buttonVerifyByEmail).performClick();
        assertTrue(TestServer.await(shown(SignInTwoFactorCodeFormFragment.TAG)));
    }

    private TestServer.Condition shown(final String tag) {
        return new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Resumed, not only present, so a fragment still being replaced does not count as
                // shown.
                android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment != null && fragment.isResumed();
            }
        };
    }
}
