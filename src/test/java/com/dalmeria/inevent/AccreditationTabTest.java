/*
 * Robolectric test that the company's admin sees exactly three tabs in the company-level bottom
 * bar and that the kiosk tab opens the access-control fragment. Before MainActivity is built, it
 * recreates what the splash leaves behind: the company tool is loaded through the event bus, and a
 * user signed in against the test server is stored as the authenticated user.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccreditationTabTest extends ServerTest {

    @Test
    public void theCompanysAdminHasTheAccreditationTab() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // The company's tool, loaded as the splash loads it, and Ana (the company's admin) signed in.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app));
        // The tool loads asynchronously; the test goes on only once a "tool" key is stored.
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null;
            }
        }));
        // Signs in with a synchronous Retrofit call and makes the returned self record the
        // authenticated user. A failed response would leave body() null and throw here.
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(new Person(NetworkHelper.getRetrofit(app)
                .create(SignInService.Calls.class).signIn("test", Constants.COMPANY_ID, "ana@dalmeria.example", "ana-admin")
                .execute().body().self));
        TestServer.tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        BottomNavigationView bar = (BottomNavigationView) main.findViewById(R.id.bottomBar);
        Menu tabs = bar.getMenu();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < tabs.size(); i++)
            ids.add(tabs.getItem(i).getItemId());
        // Exactly these three tabs in this order; an extra, missing or moved tab fails the test.
        assertEquals(Arrays.asList(R.id.tab_event_list, R.id.tab_kiosk, R.id.tab_profile), ids);

        bar.setSelectedItemId(R.id.tab_kiosk);
        // Runs main-looper work queued in the next second, so the tab's fragment transaction
        // commits before the container is checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccessControllerFragment);
    }
}
