/*
 * Checks two paths through the QR scanner screen under Robolectric, against the test event server
 * that ServerTest starts. The first opens the scanner from the staff access-control menu built by
 * StaffAccess and presses back. The second opens it in sign-in mode, hands a decoded code straight
 * to its helper, and waits on the main looper until the screen finishes. Camera permission is
 * granted on the shadow application before each activity is built.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest extends ServerTest {

    @Test
    public void backFromTheCheckInScannerReturnsToTheAccessControlList() throws Exception {
        StaffAccess staff = new StaffAccess();
        // entry() taps the check-in row in the menu and returns the intent that row started. The
        // assertion checks that the intent targets the scanner before the screen is built from it.
        Intent open = staff.entry(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT);
        assertEquals(ScannerActivity.class.getName(), open.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // setup() runs the lifecycle through resume, so the scanner is fully started before back
        // is pressed.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, open).setup().get();

        scanner.onBackPressed();

        // The scanner ends and starts nothing: the access-control list below it shows again.
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // The menu that StaffAccess opened is checked too, so the test also shows that back closed
        // only the top screen.
        assertTrue(!staff.menu.isFinishing());
    }

    @Test
    public void aScannedSignInCodeSignsThePersonInToItsEvent() throws Exception {
        // The code shown to Carla, signed in elsewhere: personID_tokenID_eventID, with a token the server issued.
        final Person carla = new Person(NetworkHelper.getRetrofit(RuntimeEnvironment.getApplication())
                .create(SignInService.Calls.class).signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass")
                .execute().body().self);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra("eventID", 101).putExtra("type", QrCodeScannerHelper.TYPE.LOGIN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        final ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, open).setup().get();

        // The decoded result goes straight to the helper without the camera. Only getContents() is
        // overridden, and it returns the person ID, the token ID and 101 joined by underscores,
        // which matches the eventID extra.
        scanner.qrCodeScannerHelper.handleResult(new Result() {
            @Override
            public String getContents() {
                return carla.getPersonID() + "_" + carla.getTokenID() + "_101";
            }
        });

        // await idles the main looper, polling every 10 ms for up to ten seconds, until the
        // scanner has finished.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return scanner.isFinishing();
            }
        }));
        // Finishing alone is not enough. The session user must now hold the scanned token, and the
        // next screen must be enrollment for the event named in the code.
        assertEquals(carla.getTokenID(), GlobalContents.getGlobalContents(scanner).getAuthenticatedUser().getTokenID());
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(EventEnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("eventID", 0));
    }
}
