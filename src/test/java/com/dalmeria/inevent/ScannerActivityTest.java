package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmeria.inevent.helper.QrCodeScannerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest extends ServerTest {

    @Test
    public void backFromTheCheckInScannerReturnsToTheAccessControlList() throws Exception {
        StaffAccess staff = new StaffAccess();
        Intent open = staff.entry(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT);
        assertEquals(ScannerActivity.class.getName(), open.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, open).setup().get();

        scanner.onBackPressed();

        // The scanner ends and starts nothing: the access-control list below it shows again.
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertTrue(!staff.menu.isFinishing());
    }
}
