/*
 * Drives the LinkedIn sign-in screen end to end against two local servers: the app's test server
 * and a LinkedIn server whose base URL reaches the app through a system property. signInOnLinkedIn
 * opens the screen, posts the member's credentials to the page its WebView was told to load, and
 * passes the resulting redirect to the WebView's client. It then waits for the screen to finish.
 * One test signs in a new member with an account made from the LinkedIn profile and lands on the
 * main screen. The other sets the link flag, attaches the profile to the user already signed in,
 * and lands on the profile screen.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import linkedin.LinkedInServer;

@RunWith(RobolectricTestRunner.class)
public class LinkedInFragmentTest {

    /**
     * Shared by every test in the class, so it is started once, and its URL is set before any
     * activity is built.
     */
    private static LinkedInServer linkedIn;
    private SignInWithLinkedInActivity activity;

    @BeforeClass
    public static void startServers() {
        // This class does not extend ServerTest, so it starts the app's test server itself. The
        // LinkedIn server's actual base URL is read back from the running server and published
        // through the property.
        TestServer.start();
        linkedIn = LinkedInServer.start(0);
        System.setProperty(LinkedInService.URL_PROPERTY, linkedIn.getBaseUrl());
    }

    @AfterClass
    public static void stopLinkedIn() {
        // Only the LinkedIn server is stopped here. The property is cleared so it does not outlive
        // this class.
        linkedIn.stop();
        System.clearProperty(LinkedInService.URL_PROPERTY);
    }

    @After
    public void reset() throws Exception {
        // Resets the test server after each test, since both tests create or change accounts on
        // it.
        TestServer.reset();
    }

    private static Person user() {
        return GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).getAuthenticatedUser();
    }

    /**
     * Opens the LinkedIn screen as SignInFragment does, signs the member in on the LinkedIn page that its
     * WebView opened, and hands LinkedIn's redirect to the screen's WebViewClient as the WebView would.
     */
    private void signInOnLinkedIn(Intent intent, String email, String password) throws Exception {
        activity = Robolectric.buildActivity(SignInWithLinkedInActivity.class, intent).setup().get();
        WebView browser = (WebView) activity.findViewById(R.id.webview);
        // Robolectric's WebView fetches nothing, so the URL it was last told to load is read from
        // its shadow. Its LinkedIn prefix is then swapped for the local server's base URL.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(browser).getLastLoadedUrl()
                .replace("https://www.linkedin.com/", linkedIn.getBaseUrl())).openConnection();
        // Redirects are not followed, so the 302 status and its Location header, the redirect
        // meant for the app, can be read directly.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        // The credentials go as a form body joined without encoding, so they must not contain & or
        // = characters.
        page.getOutputStream().write(("session_key=" + email + "&session_password=" + password).getBytes("UTF-8"));
        assertEquals(302, page.getResponseCode());
        // Handing the Location URL to the client's shouldOverrideUrlLoading does what the WebView
        // would do on that redirect. The screen then talks to the servers on its own until it
        // finishes, and the test waits for that.
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, page.getHeaderField("Location"));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        }));
    }

    @Test
    public void aNewMemberIsSignedInWithTheAccountMadeFromTheirLinkedInProfile() throws Exception {
        signInOnLinkedIn(new Intent(RuntimeEnvironment.getApplication(), SignInWithLinkedInActivity.class),
                "eva.lima@example.org", "eva-in");

        // The person is fetched back from the server with the signed-in token, so the name and
        // email checked are the ones the server stored. The server's person id must also match the
        // signed-in user's.
        Person eva = user();
        Person owner = NetworkHelper.getRetrofit(activity).create(PersonService.Calls.class)
                .getPerson(eva.getTokenID(), Constants.COMPANY_ID).execute().body();
        assertEquals("Eva Lima", owner.getName());
        assertEquals("eva.lima@example.org", owner.getEmail());
        assertEquals(owner.getPersonID(), eva.getPersonID());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheLinkFlagTheMemberIsLinkedToTheSignedInUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Person carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        // The app user is signed in before the screen opens, so the link has an account to attach
        // to. Note that the LinkedIn password used below differs from the app password.
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(carla);

        Intent intent = new Intent(app, SignInWithLinkedInActivity.class);
        intent.putExtra(LinkedInFragment.LinkLinkedInFlag, true);
        signInOnLinkedIn(intent, "carla@example.com", "carla-in");

        // The toast, the unchanged token and the stored profile URL together show that linking
        // kept the same user instead of signing a new one in.
        assertEquals(app.getString(R.string.toastAccountLinked), ShadowToast.getTextOfLatestToast());
        assertEquals(carla.getTokenID(), user().getTokenID());
        Person owner = NetworkHelper.getRetrofit(app).create(PersonService.Calls.class)
                .getPerson(carla.getTokenID(), Constants.COMPANY_ID).execute().body();
        assertEquals("https://www.linkedin.com/in/cC7qL2xa", owner.getLinkedIn());
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
