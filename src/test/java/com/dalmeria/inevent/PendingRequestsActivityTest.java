/*
 * Exercises the screen that lists and resends requests stored while offline. Failed check-ins are
 * made by posting OnRequestFailedEvent on the event bus, as the services report a failure, and the
 * test waits for each to reach the pending-request table before it opens the screen. Sending
 * starts the sync service, which the test runs by hand from the started-service intent. Afterwards
 * both rows must read sent, the server must list both people as checked in and the send button
 * must be disabled. With an empty table the screen shows its empty state.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.CheckInOutService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestsActivityTest extends ServerTest {

    private static PendingRequestsActivity open(StaffAccess staff) {
        // Built from the staff helper's entry intent for the OFFLINE_SYNC type.
        return Robolectric.buildActivity(PendingRequestsActivity.class, staff.entry(QrCodeScannerHelper.TYPE.OFFLINE_SYNC)).setup().get();
    }

    private static String row(PendingRequestsActivity screen, int position) {
        // Rows are read as their adapter items' toString, so the expected text depends on how an
        // item prints itself.
        return ((ListView) screen.findViewById(R.id.listRequests)).getAdapter().getItem(position).toString();
    }

    @Test
    public void theCheckInsMadeOfflineAreSentNow() throws Exception {
        final StaffAccess staff = new StaffAccess();
        // Two check-ins that could not reach the server, stored as the services hand them back.
        for (int personID = 3; personID <= 4; personID++) {
            // People 3 and 4 are checked in at event 101 with the staff token.
            CheckInOutService.CheckInAtEventEvent checkIn = new CheckInOutService.CheckInAtEventEvent(staff.staff.getTokenID(), 101, personID, "1700000000");
            // The failure event carries the check-in's JSON and its class name; the rows later
            // begin with the class's simple name.
            EventBus.getDefault().post(new ApplicationSubscribers.OnRequestFailedEvent(checkIn.toJson().toString(), checkIn.getClass().getName(), null, null));
            // Expected table size after this post: 1 after person 3, 2 after person 4, so each
            // store is confirmed before the next post.
            final int stored = personID - 2;
            assertTrue(TestServer.await(new TestServer.Condition() {
                @Override
                public boolean holds() {
                    try {
                        // countOf may throw a SQL exception, which is treated as not stored yet.
                        return ContentHelper.getDbHelper(staff.app).getPendingRequestDao().countOf() == stored;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }));
        }
        final PendingRequestsActivity screen = open(staff);
        // The rows keep the order in which the requests were stored.
        assertEquals("CheckInAtEventEvent, person 3: waiting", row(screen, 0));
        assertEquals("CheckInAtEventEvent, person 4: waiting", row(screen, 1));

        screen.findViewById(R.id.buttonSend).performClick();
        // Robolectric does not run a started service by itself, so the intent the button started
        // is taken and handled on an IntentService built from it.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(SyncCheckInService.class, upload).create().handleIntent();

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                // Both rows must switch to sent once the upload has been handled.
                return row(screen, 0).endsWith(": sent") && row(screen, 1).endsWith(": sent");
            }
        }));
        JsonArray present = NetworkHelper.getRetrofit(staff.app).create(CheckInOutService.Calls.class)
                .checkedIn(staff.staff.getTokenID(), 101, null).execute().body().self.getAsJsonArray("ids");
        assertTrue(present.contains(new JsonPrimitive("3")) && present.contains(new JsonPrimitive("4")));
        // With nothing left to send, the button is disabled.
        assertTrue(!screen.findViewById(R.id.buttonSend).isEnabled());
    }

    @Test
    public void withNothingPendingItShowsTheEmptyState() throws Exception {
        PendingRequestsActivity screen = open(new StaffAccess());
        // An empty store leaves the empty text visible and the list with no items.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textEmpty).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.listRequests)).getAdapter().getCount());
    }
}
