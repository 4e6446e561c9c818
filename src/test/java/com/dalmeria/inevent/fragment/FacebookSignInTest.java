/*
 * Tests SignInActivity's Facebook path without a real Facebook login. facebookAnswers loads the
 * company tool, opens the sign-in screen and taps the Facebook button. It then builds the result
 * that Facebook's login activity would return for a granted token and delivers it to the activity.
 * Each test then waits for its own condition. A token the server knows signs that account in and
 * moves on to MainActivity; an unknown token leaves nobody signed in and shows the network-error
 * toast.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.CompanyService;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest extends ServerTest {

    private SignInActivity activity;

    private static Person user() {
        return GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser();
    }

    /**
     * With the company's tool loaded, opens the sign-in screen, taps the Facebook button and answers the Facebook
     * login screen it starts as that screen answers a granted login: the login result with the token, under the
     * request that the SDK sent it.
     */
    private void facebookAnswers(String token, TestServer.Condition until) throws Exception {
        // The tool load runs through EventBus, so the test waits until the "tool" key is stored
        // before it opens the sign-in screen.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(RuntimeEnvironment.getApplication()));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(RuntimeEnvironment.getApplication(), "tool") != null;
            }
        }));
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.buttonFacebook).performClick();

        // The button starts FacebookActivity for a result, and the intent carries the SDK's login
        // request, which the answer has to echo back.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The request is read from the bundle under the SDK's own keys, so the answer is built for
        // that same request object.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken granted = new AccessToken(token, FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // createTokenResult is not public, so the test calls it through reflection with
        // setAccessible to build a real result object.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, granted));
        // receiveResult delivers the answer as if FacebookActivity had returned RESULT_OK, and the
        // SDK then handles it through its login callback.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, answer);
        // The exchange with the server is asynchronous, so the caller's condition decides when the
        // test may go on.
        assertTrue(TestServer.await(until));
    }

    @Test
    public void aFacebookLoginSignsInTheAccountThatHoldsTheToken() throws Exception {
        facebookAnswers("eva-facebook-token", new TestServer.Condition() {
            @Override
            public boolean holds() {
                // The screen finishing is the sign that sign-in succeeded and the app moved on.
                return activity.isFinishing();
            }
        });

        assertEquals("Eva Esteves", user().getName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTokenThatNoAccountHoldsSignsNobodyIn() throws Exception {
        facebookAnswers("unknown-facebook-token", new TestServer.Condition() {
            @Override
            public boolean holds() {
                return activity.getString(R.string.toastNetworkError).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // No authenticated user and a screen that has not finished show that the failed exchange
        // left the sign-in state as it was.
        assertNull(user());
        assertFalse(activity.isFinishing());
    }
}
