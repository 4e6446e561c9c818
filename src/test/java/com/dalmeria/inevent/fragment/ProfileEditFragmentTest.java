/*
 * Robolectric tests of the profile edit screen against the test server. Each test signs a user in,
 * opens ProfileEditActivity, changes form fields or interest chips, and taps save. It then polls
 * the server until the change shows before checking the rest. The fields calls, token and activity
 * are shared by the helpers, so openProfileForm, or the test's own setup, must fill them before
 * saveAndAwait or serverTags runs. Interests are checked from the server's raw JSON, while role,
 * company and city are read through the Retrofit calls.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.inevent.ProfileActivityTest;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditFragmentTest extends ServerTest {

    /**
     * Retrofit person calls built from the app's own Retrofit instance; the polling conditions and
     * the final checks both go through it.
     */
    private PersonService.Calls calls;
    /**
     * Token of the user signed in by the test; it is read only after sign-in has stored that user,
     * and serverTags and the conditions need it.
     */
    private String token;
    private ProfileEditActivity activity;

    /** Carla signed in and in event 101 (which stores her interests), and her form open as ProfileFragment opens it. */
    private void openProfileForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        calls = NetworkHelper.getRetrofit(app).create(PersonService.Calls.class);
        // Must come before the token is read, because this step is what stores the authenticated
        // user in GlobalContents.
        ProfileActivityTest.enterTheSummitAsCarla();
        token = GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTokenID();
        // setup() takes the activity through create, start and resume, so the form already holds
        // the stored values when the test reads it.
        activity = Robolectric.buildActivity(ProfileEditActivity.class, new Intent(app, ProfileEditActivity.class)).setup().get();
    }

    /** Taps the screen's save action, which closes it, and waits until the server shows the change. */
    private void saveAndAwait(TestServer.Condition saved) throws Exception {
        // assertTrue fails here if the save item is not found or not handled by the screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertTrue(activity.isFinishing());
        // A save must end with result code 100 before the server is polled.
        assertEquals(100, shadowOf(activity).getResultCode());
        // The save reaches the server asynchronously, so the test waits on the condition;
        // assertTrue fails if await gives up first.
        assertTrue(TestServer.await(saved));
    }

    /** Her tags in the server's raw answer (a Person read from it would fall back to the stored tags). */
    private String serverTags() throws Exception {
        // A plain OkHttp call with action, event and token query parameters, bypassing the app's
        // Retrofit and its Person parsing.
        String answer = new OkHttpClient().newCall(new Request.Builder().url(TestServer.server.getBaseUrl()
                + "?action=event.person.get&eventID=101&tokenID=" + token).build()).execute().body().string();
        // The answer is read as data[0].tags, an array of objects with a name each; an answer
        // without that shape throws, and the polling conditions catch it as "not saved yet".
        JsonArray tags = new JsonParser().parse(answer).getAsJsonObject().getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonArray("tags");
        // Names are joined with commas in server order, so tags Networking and Design give
        // "Networking,Design", and an empty array gives "".
        String names = "";
        for (int i = 0; i < tags.size(); i++)
            names += (i > 0 ? "," : "") + tags.get(i).getAsJsonObject().get("name").getAsString();
        return names;
    }

    @Test
    public void savingTheEditedProfileReachesTheServerAndTheStoredUser() throws Exception {
        openProfileForm();
        EditText role = (EditText) activity.findViewById(R.id.editTextUserRole);
        EditText company = (EditText) activity.findViewById(R.id.editTextUserCompany);
        // The form opens filled with the role and company already stored for this user.
        assertEquals("Developer", role.getText().toString());
        assertEquals("Acme", company.getText().toString());
        role.setText("Tech lead");
        company.setText("Globex");

        // Polls the event-level person until the new role appears; any failed call counts as not
        // yet saved.
        saveAndAwait(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    return "Tech lead".equals(calls.eventGetPerson(token, 101).execute().body().getRole());
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Company is checked only once the role shows, since both go out in the same save.
        assertEquals("Globex", calls.eventGetPerson(token, 101).execute().body().getCompany());
        // The account-level person, read by company id, is a separate record from the event-level
        // one; the save must update both.
        Person account = calls.getPerson(token, Constants.COMPANY_ID).execute().body();
        assertEquals("Tech lead", account.getRole());
        assertEquals("Globex", account.getCompany());

        // The user stored on the device has them too, with the headline built from them.
        Person stored = ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity);
        assertEquals("Tech lead", stored.getRole());
        assertEquals("Globex", stored.getCompany());
        assertEquals("Tech lead @ Globex", stored.getHeadline());
        // Reading the row again by person id from the database shows the headline was persisted
        // and not only set on the in-memory user.
        assertEquals("Tech lead @ Globex", ContentHelper.getDbHelper(activity).getPersonDao().queryForId(stored.getPersonID()).getHeadline());
    }

    @Test
    public void droppingOneInterestKeepsTheOthersOnTheServer() throws Exception {
        openProfileForm();
        // Precondition: exactly these two tags are on the server before any edit.
        assertEquals("Networking,Design", serverTags());
        ViewGroup chips = (ViewGroup) activity.findViewById(R.id.layoutTags);
        assertEquals(2, chips.getChildCount());
        // Each chip carries its Tag as the view tag, so the one named Design is found by name and
        // not by position.
        for (int i = 0; i < chips.getChildCount(); i++)
            if ("Design".equals(((Tag) chips.getChildAt(i).getTag()).getName()))
                chips.getChildAt(i).performClick();

        saveAndAwait(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    // Done once Design is gone; the exact comparison after the wait then checks
                    // that Networking was kept.
                    return !serverTags().contains("Design");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals("Networking", serverTags());
    }

    @Test
    public void savingKeepsTheTwitterAndInstagramAlreadyOnHerAccount() throws Exception {
        // This test builds its own setup instead of openProfileForm, because it needs another
        // account and an edit made before the form opens.
        Application app = RuntimeEnvironment.getApplication();
        calls = NetworkHelper.getRetrofit(app).create(PersonService.Calls.class);
        // Ana added them earlier, on another device; the form opens as ProfileFragment opens it.
        String earlier = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "ana@dalmeria.example", "ana-admin").execute().body().self).getTokenID();
        // A direct edit with a separate sign-in token, sending a JSON array of key/value pairs, so
        // these values exist only on the server when the form opens.
        calls.edit(earlier, "[{\"key\":\"twitter\",\"value\":\"anaalmeida\"},{\"key\":\"instagram\",\"value\":\"ana.almeida\"}]").execute();
        // The app then signs in to the same account, and the token used for polling is read from
        // that sign-in.
        ProfileActivityTest.enterTheSummit("ana@dalmeria.example", "ana-admin");
        token = GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTokenID();
        activity = Robolectric.buildActivity(ProfileEditActivity.class, new Intent(app, ProfileEditActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUserCity)).setText("Sintra");

        saveAndAwait(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    // Polls the account-level person until the new city appears.
                    return "Sintra".equals(calls.getPerson(token, Constants.COMPANY_ID).execute().body().getCity());
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Person account = calls.getPerson(token, Constants.COMPANY_ID).execute().body();
        // The form changed only the city, so these values surviving shows the save does not wipe
        // fields the form leaves untouched.
        assertEquals("anaalmeida", account.getTwitter());
        assertEquals("ana.almeida", account.getInstagram());
    }
}
