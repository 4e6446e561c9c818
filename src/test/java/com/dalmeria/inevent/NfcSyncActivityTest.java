/*
 * Covers the NFC binding screen and the NFC mode of the check-in scanner. A staff user opens the
 * binding screen, searches and picks an attendee, and the test delivers a tag-discovered intent
 * built around a mock Tag; the outcome is read from the snackbar text. Online, the binding reaches
 * the server and the same tag then checks person 3 in at the scanner. Offline, with the test
 * server stopped, the screen reports background handling, the scanner still resolves the tag on
 * the device and the check-in is queued as a pending request. A tag read with nobody picked only
 * brings a prompt to pick an attendee.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonPrimitive;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NfcSyncActivityTest extends ServerTest {

    /**
     * One fixed tag ID is used for every read, so the binding made on the sync screen and the
     * later scanner read refer to the same tag.
     */
    private static final byte[] TAG_ID = {0x04, (byte) 0xA2, 0x1F, 0x33};

    /** The intent the platform delivers to the screen in the foreground when a tag is held to the device. */
    private static Intent tagRead() throws Exception {
        // Tag has no public constructor, so its hidden createMockTag factory is called by
        // reflection with this ID, empty technology and extras arrays and 0 as the last argument.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, TAG_ID, new int[0], new Bundle[0], 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        return intent;
    }

    private static boolean says(NfcSyncActivity screen, int text) {
        // The snackbar's text view is found by the design library's ID; when no snackbar is
        // showing it is null, and that counts as not saying the text.
        TextView message = (TextView) screen.findViewById(android.support.design.R.id.snackbar_text);
        return message != null && message.getText().toString().equals(screen.getString(text));
    }

    private static ActivityController<NfcSyncActivity> open(StaffAccess staff) {
        // setup drives the activity up to resumed, so the tests can interact with it at once.
        return Robolectric.buildActivity(NfcSyncActivity.class, staff.entry(QrCodeScannerHelper.TYPE.NFC_SYNC)).setup();
    }

    /** Finds Carla by the search and picks her. */
    private static void pickCarla(NfcSyncActivity screen) throws Exception {
        ((EditText) screen.findViewById(R.id.editSearch)).setText("Carla");
        screen.findViewById(R.id.buttonSearch).performClick();
        final ListView list = (ListView) screen.findViewById(R.id.listPeople);
        // The search answers asynchronously, so the test waits until the list has an adapter
        // holding exactly one match before reading it.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }));
        assertEquals("Carla Costa", list.getAdapter().getItem(0));
        // Picks the single match by position; no view is passed with the click.
        list.performItemClick(null, 0, 0);
    }

    /** The scanner at the event's check-in, switched to NFC, as the access-control menu opens it. */
    private static ActivityController<ScannerActivity> nfcScanner(StaffAccess staff) {
        // The camera permission is granted before the scanner starts in its check-in mode; NFC
        // mode is reached only afterwards, through the menu item.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class,
                staff.entry(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT)).setup();
        shadowOf(scanner.get()).clickMenuItem(R.id.action_nfc);
        return scanner;
    }

    @Test
    public void aTagHeldForAPickedAttendeeChecksThemInAtTheScanner() throws Exception {
        final StaffAccess staff = new StaffAccess();
        ActivityController<NfcSyncActivity> controller = open(staff);
        final NfcSyncActivity screen = controller.get();
        pickCarla(screen);
        // The event's people preload (source 0) answering meanwhile leaves the search's list as it is.
        EventBus.getDefault().post(new PersonService.PeopleListEvent(
                Response.success(Arrays.asList(new Person(), new Person())), null, staff.staff, 0));
        // After a two-person preload for source 0, the list still holds the one search result, so
        // a preload answer must not replace it.
        assertEquals(1, ((ListView) screen.findViewById(R.id.listPeople)).getAdapter().getCount());

        // newIntent hands the tag to the running activity, as the platform does for a screen in
        // the foreground.
        controller.newIntent(tagRead());

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return says(screen, R.string.nfc_sync_success);
            }
        }));
        // The server now resolves this tag to person 3 in event 101, which shows the binding was
        // stored remotely.
        assertEquals(3, NetworkHelper.getRetrofit(staff.app).create(PersonService.Calls.class)
                .eventGetPersonByNfc(staff.staff.getTokenID(), 101, "04A21F33").execute().body().getPersonID());

        // At the event's check-in scanner, in NFC mode, the same tag checks Carla in.
        nfcScanner(staff).newIntent(tagRead());
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    // Check-ins for event 101 come back as an ids array of strings, so person 3 is
                    // matched as the string "3".
                    return NetworkHelper.getRetrofit(staff.app).create(CheckInOutService.Calls.class)
                            .checkedIn(staff.staff.getTokenID(), 101, null).execute().body()
                            .self.getAsJsonArray("ids").contains(new JsonPrimitive("3"));
                } catch (Exception e) {
                    // An exception from the lookup counts as not checked in yet, so await sees
                    // false instead of an error.
                    return false;
                }
            }
        }));
    }

    @Test
    public void offlineTheBoundTagFindsTheAttendeeOnTheDevice() throws Exception {
        final StaffAccess staff = new StaffAccess();
        ActivityController<NfcSyncActivity> controller = open(staff);
        final NfcSyncActivity screen = controller.get();
        pickCarla(screen);
        // Stopping the test server makes the requests fail, which is how the offline path is
        // reached.
        TestServer.server.stop();
        try {
            controller.newIntent(tagRead());
            assertTrue(TestServer.await(new TestServer.Condition() {
                @Override
                public boolean holds() {
                    // With the server down, the binding cannot be sent now and the screen says it
                    // will carry on in the background.
                    return says(screen, R.string.nfc_sync_background);
                }
            }));
            // Still offline, the scanner finds Carla by the tag on the device; her check-in waits to be sent.
            nfcScanner(staff).newIntent(tagRead());
            assertTrue(TestServer.await(new TestServer.Condition() {
                @Override
                public boolean holds() {
                    try {
                        // Queued requests store the event's class name as their module; one whose
                        // JSON holds personID 3 is the attendee's waiting check-in.
                        for (PendingRequest waiting : ContentHelper.getDbHelper(staff.app).getPendingRequestDao()
                                .queryForEq("module", CheckInOutService.CheckInAtEventEvent.class.getName()))
                            if (waiting.getJsonEvent().contains("\"personID\":3"))
                                return true;
                    } catch (Exception e) {
                    }
                    return false;
                }
            }));
        } finally {
            // The server is restarted in finally, so later tests find it running even if an
            // assertion here failed.
            TestServer.start();
        }
    }

    @Test
    public void aTagReadWithNoAttendeePickedSaysSo() throws Exception {
        ActivityController<NfcSyncActivity> controller = open(new StaffAccess());
        final NfcSyncActivity screen = controller.get();

        // No attendee has been picked when the tag arrives.
        controller.newIntent(tagRead());

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return says(screen, R.string.nfc_sync_pick_attendee);
            }
        }));
    }
}
