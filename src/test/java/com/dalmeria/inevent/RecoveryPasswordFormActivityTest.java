/*
 * Follows the password recovery flow. A real session token goes on a MainActivity intent flagged
 * for recovery, the main screen must hand off to the password form, and the test opens that form
 * from the intent it started. save fills both fields and presses save, and signInCode tries a
 * sign-in and returns only the HTTP status. A matching pair must finish the form, show the changed
 * toast and swap which password the server accepts. An empty or differing confirmation must show
 * its own toast, post no change event and leave the old password working.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecoveryPasswordFormActivityTest extends ServerTest {

    private SignInService.Calls signIn;
    private RecoveryPasswordFormActivity form;

    /** Carla's recovery link (a session token of hers) opens the main screen, which opens the form. */
    @Before
    public void openTheFormFromARecoveryLink() throws Exception {
        // The service proxy is kept in a field and reused by signInCode.
        signIn = NetworkHelper.getRetrofit(RuntimeEnvironment.getApplication()).create(SignInService.Calls.class);
        String token = signIn.signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass")
                .execute().body().self.get("tokenID").getAsString();
        // Marks the tutorial as seen, so that the next started activity checked below is the form.
        TestServer.tutorialSeen();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        link.putExtra("forRecovery", true);
        link.putExtra("tokenID", token);
        Robolectric.buildActivity(MainActivity.class, link).setup();
        // MainActivity only starts the form; the form itself is built separately from that
        // recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RecoveryPasswordFormActivity.class.getName(), next.getComponent().getClassName());
        form = Robolectric.buildActivity(RecoveryPasswordFormActivity.class, next).setup().get();
    }

    private void save(String password, String again) {
        ((EditText) form.findViewById(R.id.editPassword)).setText(password);
        ((EditText) form.findViewById(R.id.editPasswordConfirm)).setText(again);
        form.findViewById(R.id.buttonSave).performClick();
    }

    private int signInCode(String password) throws Exception {
        return signIn.signIn("test", Constants.COMPANY_ID, "carla@example.com", password).execute().code();
    }

    @Test
    public void theNewPasswordReplacesTheOld() throws Exception {
        save("carla-new", "carla-new");
        // Finishing is how the form shows the change went through; the wait covers the request's
        // round trip.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return form.isFinishing();
            }
        }));
        assertEquals(form.getString(R.string.toastPasswordChanged), ShadowToast.getTextOfLatestToast());
        assertEquals(200, signInCode("carla-new"));
        // 401 for the old password shows it was replaced, and not only a new one added.
        assertEquals(401, signInCode("carla-pass"));
    }

    @Test
    public void anEmptyOrRepeatedWrongPasswordIsRefusedAndNothingSent() throws Exception {
        Requests requests = new Requests();
        // The counter is registered before either save, so a change event from either attempt
        // would be counted.
        EventBus.getDefault().register(requests);
        save("carla-new", "");
        assertEquals(form.getString(R.string.toastFillBothPasswords), ShadowToast.getTextOfLatestToast());
        save("carla-new", "carla-neu");
        assertEquals(form.getString(R.string.toastPasswordsDiffer), ShadowToast.getTextOfLatestToast());

        // No change events means both refusals happened on the form and nothing was posted.
        assertEquals(0, requests.changes);
        assertFalse(form.isFinishing());
        // The old password still signs in, so no change reached the server.
        assertEquals(200, signInCode("carla-pass"));
    }

    /** Counts the password changes asked for on the bus, as they are posted. */
    public static class Requests {
        /**
         * Counts change events seen by this subscriber since it was registered.
         */
        int changes;

        /**
         * POSTING delivers on the posting thread, so the count is already updated when post
         * returns and the test reads it with no wait.
         */
        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onChange(SignInService.ChangePasswordEvent ev) {
            changes++;
        }
    }
}
