/*
 * Loads the event's lodgings and shows them as rows, each opening its lodging on tap. When a user
 * and an event are present, onViewCreated registers on the default EventBus and posts
 * LoadLodgingsEvent. The answer comes back on the main thread as LodgingListEvent, which rebuilds
 * the rows, or LodgingErrorEvent, which shows the empty layout. onDestroyView unregisters through
 * EventBusHelper.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LodgingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The event's lodging: what is offered and the signed-in user's rooms. Shown as a tab of EventActivity or inside LodgingIntroductionActivity, which hands it its extras as
 * arguments. A tap on a lodging opens it in LodgingActivity.
 */
public class LodgingIntroductionFragment extends InEventFragment implements InEventTab {

    /**
     * The container is emptied and refilled on each list event.
     */
    private ViewGroup layoutLodgings;
    private View layoutNoContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutLodgings = (ViewGroup) view.findViewById(R.id.layoutLodgings);
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        // Without a user or an event, nothing is registered or requested; only the empty layout
        // shows.
        if (globalContents.getAuthenticatedUser() == null || globalContents.getCurrentEvent() == null) {
            layoutNoContent.setVisibility(View.VISIBLE);
            return;
        }
        // Registration comes before the post, because the answer can only reach a subscriber that
        // is already registered.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new LodgingService.LoadLodgingsEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgings(LodgingService.LodgingListEvent ev) {
        // Old rows are removed first, so a repeated event does not add duplicate rows.
        layoutLodgings.removeAllViews();
        // A failed response or a null body adds no rows, and the child count below then shows the
        // empty layout.
        if (ev.response.isSuccessful() && ev.response.body() != null) {
            for (final Lodging lodging : ev.response.body()) {
                View row = LodgingActivity.lodgingView(getLayoutInflater(), layoutLodgings, lodging);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LodgingActivity.class);
                        // Only the lodging's ID is passed, under the extra "lodgingID".
                        intent.putExtra("lodgingID", lodging.getLodgingID());
                        startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
                layoutLodgings.addView(row);
            }
        }
        // Zero rows shows layoutNoContent; one or more hides it.
        layoutNoContent.setVisibility(layoutLodgings.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingError(LodgingService.LodgingErrorEvent ev) {
        // Rows from an earlier successful load stay, with the empty layout shown as well.
        ToastHelper.make(R.string.toastCantSynchronize, getActivity());
        layoutNoContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab title is set only when the host is a ToolbarActivity.
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.LODGING, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LODGING;
    }

    @Override
    public void onTabReSelect() {
    }
}
