package com.dalmeria.inevent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Bruno (staff) signed in with event 101 open and its tool loaded, and the access-control menu opened as the
 * event's menu opens it; entry() taps one of its entries and hands back the screen it starts.
 */
public class StaffAccess {

    public final Context app = RuntimeEnvironment.getApplication();
    public final Person staff;
    public final AccessControllerActivity menu;

    public StaffAccess() throws Exception {
        staff = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "bruno@dalmeria.example", "bruno-staff").execute().body().self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(staff);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app)
                .create(EventService.Calls.class).get(staff.getTokenID(), 101).execute().body());
        // The event's tool, as the event screen loads it.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(app, 101));
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return ContentHelper.getKey(app, "tool") != null && GlobalContents.getTool(app).isAccessControl();
            }
        }));
        MenuFragment.handleAccessControl(Robolectric.buildActivity(EventActivity.class).get());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        menu = Robolectric.buildActivity(AccessControllerActivity.class, open).setup().get();
    }

    /** Taps the menu's entry of this type and returns the intent of the screen it starts. */
    public Intent entry(QrCodeScannerHelper.TYPE type) {
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.recyclerView);
        ScreenSteps.layOut(list, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            AccessControllerAdapter.ViewHolder row = (AccessControllerAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (row.data.type == type) {
                row.itemView.performClick();
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError(type + " not in the access-control menu");
    }
}
