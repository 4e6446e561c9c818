/*
 * Asks PersonService over the default EventBus for the current event's "ranking" list and fills
 * the screen when the answer arrives on the main thread. The first three entries fill fixed podium
 * places, and each entry after them gets a row inflated into layoutRanking, all drawn by bind.
 * Registration comes before the post so the answer finds a subscriber, and it is undone in
 * onDestroy.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Ranking of the event's mission points, opened from the missions list: the first three on the
 * podium and the others listed below, each with their points, in the order the server ranks them.
 */
public class GamingPodiumActivity extends ToolbarActivity {

    /**
     * Holds the rows for places four onward; set in onCreate before the load is posted.
     */
    private ViewGroup layoutRanking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.Ranking);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The ranking content is inflated into the shared container, so findViewById here and in
        // the handlers finds its views.
        getLayoutInflater().inflate(R.layout.content_gaming_podium, (ViewGroup) findViewById(R.id.container));
        layoutRanking = (ViewGroup) findViewById(R.id.layoutRanking);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // Registered before posting; a reply arriving with no subscriber would otherwise be lost.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new PersonService.LoadPeopleRankingListEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent(), "ranking"));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleRankingList(PersonService.PeopleRankingListEvent e) {
        // A non-200 code or a null body only shows the error and leaves whatever was drawn before.
        if (e.response.code() != 200 || e.response.body() == null) {
            SnackbarHelper.error(findViewById(R.id.coordinatorLayout), R.string.toastNetworkError);
            return;
        }
        List<JsonResponse> people = e.response.body();
        // Podium places in rank order. With two people, first and second are bound and third turns
        // INVISIBLE, so it keeps its space in the layout.
        int[] podium = {R.id.podiumFirst, R.id.podiumSecond, R.id.podiumThird};
        for (int i = 0; i < podium.length; i++) {
            View place = findViewById(podium[i]);
            place.setVisibility(i < people.size() ? View.VISIBLE : View.INVISIBLE);
            if (i < people.size())
                bind(place, people.get(i));
        }
        // Cleared first so a repeated answer replaces rows instead of appending to them. With five
        // people, rows are added for indexes 3 and 4.
        layoutRanking.removeAllViews();
        for (int i = podium.length; i < people.size(); i++) {
            View row = getLayoutInflater().inflate(R.layout.adapter_gaming_podium_person, layoutRanking, false);
            bind(row, people.get(i));
            layoutRanking.addView(row);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent e) {
        SnackbarHelper.error(findViewById(R.id.coordinatorLayout), R.string.toastNetworkError);
    }

    /**
     * Fills a place or row from the entry's position, name and points fields, with points
     * formatted by the gaming_points string.
     */
    private void bind(View view, JsonResponse person) {
        ((TextView) view.findViewById(R.id.textPosition)).setText(person.self.get("position").getAsString());
        ((TextView) view.findViewById(R.id.textName)).setText(person.self.get("name").getAsString());
        ((TextView) view.findViewById(R.id.textPoints)).setText(getString(R.string.gaming_points, person.self.get("points").getAsInt()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
