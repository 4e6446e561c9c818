/*
 * Lists the signed-in user's flights for the current event, reusing ItineraryFragment's static
 * helpers. onViewCreated calls loadVoucher, which subscribes this fragment to the default EventBus
 * and posts the voucher request only when a user and an event exist. The answer arrives in
 * onGotVoucher, which keeps just the voucher's flight entries, or as a failure in
 * onGetVoucherError, and onDestroyView unsubscribes so later answers do not reach a view that is
 * gone.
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
import com.dalmeria.inevent.adapter.VoucherAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in user's flights to and from the event. Shown as a tab of EventActivity or inside FlightActivity, which hands it its extras as
 * arguments. The flights come with the user's voucher (event.person.voucher) and show as its
 * flight rows.
 */
public class FlightFragment extends InEventFragment implements InEventTab {

    private RecyclerView recyclerView;
    private View layoutNoContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flight, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        // Without a user or an event this only shows the empty state and never subscribes.
        ItineraryFragment.loadVoucher(this, layoutNoContent);
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVoucher(PersonService.GotVoucherEvent ev) {
        // Only the "flight" key is read, each entry parsed as FlightData; a non-200 or empty
        // answer gives an empty list and so the empty state.
        List<VoucherAdapter.Data> flights = ItineraryFragment.travel(ev, "flight", VoucherAdapter.TYPE.FLIGHT, VoucherAdapter.FlightData.class);
        ItineraryFragment.show(getActivity(), recyclerView, layoutNoContent, flights);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherError(PersonService.GetVoucherErrorEvent ev) {
        // A failed request shows a toast and the empty state.
        ItineraryFragment.showError(getActivity(), layoutNoContent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.FLIGHT, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FLIGHT;
    }

    @Override
    public void onTabReSelect() {
    }
}
