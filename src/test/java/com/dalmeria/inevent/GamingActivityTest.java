package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamingActivityTest extends ServerTest {

    @Test
    public void theMissionsAreListedByName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Person carla = new Person(NetworkHelper.getRetrofit(app).create(SignInService.Calls.class)
                .signIn("test", Constants.COMPANY_ID, "carla@example.com", "carla-pass").execute().body().self);
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(carla);
        GlobalContents.getGlobalContents(app).setCurrentEvent(NetworkHelper.getRetrofit(app)
                .create(EventService.Calls.class).get(carla.getTokenID(), 101).execute().body());
        // Opened as the menu's missions entry opens it.
        GamingActivity activity = Robolectric.buildActivity(GamingActivity.class, new Intent(app, GamingActivity.class)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertTrue(TestServer.await(new TestServer.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() == 3;
            }
        }));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        String[] names = {"Check in", "Ask a question", "Rate a talk"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.textName)).getText().toString());
    }
}
