/*
 * Fetches the event's points ranking and lists it. Once the view exists it reads the signed-in
 * user and the current event, subscribes to the default EventBus and posts a load request. The
 * reply arrives on the main thread in onPeopleRankingList, which turns each JSON row into an
 * adapter row and shows the empty text when there are none. The subscription ends in
 * onDestroyView. As a tab it sets the toolbar title on resume and scrolls back to the top when
 * reselected.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendees ranked by their points in the event's game. Shown as a tab of EventActivity or inside PeopleRankingActivity, which hands it its extras as
 * arguments. The signed-in user's row is in bold; a tap opens the person.
 */
public class PeopleRankingFragment extends InEventFragment implements InEventTab {

    private PeopleAdapter adapter;
    private RecyclerView recyclerView;
    private View textEmpty;
    /**
     * The signed-in user, read in onViewCreated; its personID marks which ranking row is the
     * user's own.
     */
    private Person user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_people_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();

        adapter = new PeopleAdapter(getActivity());
        textEmpty = view.findViewById(R.id.textEmpty);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // A plain top-to-bottom list, not reversed, so the first ranked person is at position 0.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Without a user or a current event nothing subscribes and nothing is requested, so the
        // list stays empty.
        if (user != null && globalContents.getCurrentEvent() != null) {
            // Registration comes before the post so that a reply sent back at once is not missed.
            EventBusHelper.register(EventBus.getDefault(), this);
            EventBus.getDefault().post(new PersonService.LoadPeopleRankingListEvent(user, globalContents.getCurrentEvent(), "ranking"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleRankingList(PersonService.PeopleRankingListEvent ev) {
        // A reply can arrive after the view is gone, when the adapter and empty text no longer
        // belong to anything on screen.
        if (getView() == null) {
            return;
        }
        List<PeopleAdapter.Data> rows = new ArrayList<>();
        // Any code other than 200, or a null body, gives no rows, so a failed load shows the empty
        // text rather than an error.
        if (ev.response.code() == 200 && ev.response.body() != null) {
            for (JsonResponse json : ev.response.body()) {
                // Each row's self object must hold personID, position, name, image and points;
                // e.g. position 3, name X and 120 points give the title "3. X" and the points text
                // from ranking_points formatted with 120.
                int personID = json.self.get("personID").getAsInt();
                rows.add(new PeopleAdapter.Data(personID,
                        json.self.get("position").getAsString() + ". " + json.self.get("name").getAsString(),
                        json.self.get("image").getAsString(),
                        getString(R.string.ranking_points, json.self.get("points").getAsInt()),
                        personID == user.getPersonID()));
            }
        }
        // The whole list is replaced on each reply, not merged with earlier rows.
        adapter.setDataList(rows);
        // The empty text shows exactly when no rows were built.
        textEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Stops ranking replies from reaching this fragment once its view is gone.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set through EventActivity.screenTabTitle with the RANKING type, and only
        // when the host is a ToolbarActivity.
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.RANKING, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        // Tells the tab host that this fragment is the ranking tab.
        return Tab.Type.RANKING;
    }

    @Override
    public void onTabReSelect() {
        // A reselect that comes before the view exists does nothing.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
