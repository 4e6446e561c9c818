/*
 * Queues two print-log requests as unsent rows in the pending-request table, runs
 * SyncCheckInService by hand, and waits until no row is left unsent. The test subscribes to
 * PrintLogEvent on the default EventBus and counts what arrives, so each queued request must come
 * through exactly once. A first run with an empty queue checks that the service does not leave
 * itself registered on the bus.
 */
package com.dalmeria.inevent.offlinesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.TestServer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncCheckInServiceTest extends ServerTest {

    /**
     * onPrintLog bumps this and the test reads it after the wait. An atomic keeps the count exact
     * if delivery happens on another thread.
     */
    private final AtomicInteger sent = new AtomicInteger();

    @Subscribe
    public void onPrintLog(PersonService.PrintLogEvent event) {
        sent.incrementAndGet();
    }

    /**
     * Calls onHandleIntent directly instead of starting the service, so handling begins on the
     * test thread.
     */
    private static SyncCheckInService run() {
        SyncCheckInService service = Robolectric.buildIntentService(SyncCheckInService.class).create().get();
        service.onHandleIntent(new Intent(SyncCheckInService.ACTION));
        return service;
    }

    @Test
    public void eachQueuedRequestIsSentOnceAndMarkedSent() throws Exception {
        // A run with nothing to send must not stay subscribed to later runs' results.
        SyncCheckInService idle = run();
        assertFalse(EventBus.getDefault().isRegistered(idle));

        String token = NetworkHelper.getRetrofit(RuntimeEnvironment.getApplication()).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute()
                .body().self.get("tokenID").getAsString();
        final Dao<PendingRequest, Integer> dao = ContentHelper.getDbHelper(RuntimeEnvironment.getApplication()).getPendingRequestDao();
        // Persons 3 and 4 give the two requests that the final count of 2 expects.
        for (int personID = 3; personID <= 4; personID++) {
            PersonService.PrintLogEvent print = new PersonService.PrintLogEvent(token, 101, personID, "1700000000");
            dao.create(new PendingRequest(print.toJson().toString(), PersonService.PrintLogEvent.class.getName(), false));
        }
        EventBus.getDefault().register(this);

        run();

        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                try {
                    return dao.queryBuilder().where().eq("sended", false).countOf() == 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        // The wait ends once the rows are marked sent, which does not prove that each event has
        // reached onPrintLog. The pause lets late deliveries land before the count is checked.
        Thread.sleep(500);
        assertEquals(2, sent.get());
    }
}
