/*
 * Robolectric test of the sign-in screen's options once the company's tool is loaded, with the
 * server run by ServerTest. It opens SignInActivity without extras and checks that the Facebook
 * button is visible. LinkedIn opens SignInWithLinkedInActivity for a result, and the QR button
 * opens ScannerActivity with the LOGIN scanner type.
 */
package com.dalmeria.inevent.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.service.CompanyService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInOptionsTest extends ServerTest {

    @Test
    public void theCompanysSignInOffersQrCodeAndLinkedIn() throws Exception {
        // The company's tool, loaded as the splash loads it.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(RuntimeEnvironment.getApplication()));
        // The screen is built only after the tool is stored, so the checks below see the options
        // it enables.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(RuntimeEnvironment.getApplication(), "tool") != null;
            }
        }));
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonFacebook).getVisibility());

        activity.findViewById(R.id.buttonLinkedIn).performClick();
        // LinkedIn is started for a result, so its intent is read from the for-result queue, not
        // from the plain started-activity queue.
        Intent linkedIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignInWithLinkedInActivity.class.getName(), linkedIn.getComponent().getClassName());

        activity.findViewById(R.id.buttonQrCode).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner type travels as a serializable enum extra and is compared by value.
        assertEquals(QrCodeScannerHelper.TYPE.LOGIN, scanner.getSerializableExtra("type"));
    }
}
