/*
 * Lists the signed-in user's flights, transfers and stays for the current event in one list
 * ordered by start time. loadVoucher sends the request, and the answer arrives on the default
 * EventBus in onGotVoucher or onGetVoucherError. travel, show and showError turn that answer into
 * rows and are package-level statics that FlightFragment calls too, so a change to them changes
 * both screens. The fragment is subscribed only inside loadVoucher and unsubscribed in
 * onDestroyView.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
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
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in user's travel itinerary for the event. Shown as a tab of EventActivity or inside ItineraryActivity, which hands it its extras as
 * arguments. Its flights, transfers (shuttles) and stays come with the user's voucher
 * (event.person.voucher) and show in date order as the voucher's rows.
 */
public class ItineraryFragment extends InEventFragment implements InEventTab {

    private RecyclerView recyclerView;
    private View layoutNoContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_itinerary, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        loadVoucher(this, layoutNoContent);
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVoucher(PersonService.GotVoucherEvent ev) {
        // Each kind is parsed under its own key and then merged, so the three kinds interleave
        // only after sorting.
        List<VoucherAdapter.Data> items = travel(ev, "flight", VoucherAdapter.TYPE.FLIGHT, VoucherAdapter.FlightData.class);
        items.addAll(travel(ev, "shuttle", VoucherAdapter.TYPE.SHUTTLE, VoucherAdapter.ShuttleData.class));
        items.addAll(travel(ev, "lodging", VoucherAdapter.TYPE.HOTEL, VoucherAdapter.HotelData.class));
        // Sorted ascending by date(), with unknown dates as 0 and so first; a flight at 200, a
        // stay checking in at 100 and a transfer with no date come out as transfer, stay, flight,
        // and the stable sort keeps equal dates in flight, transfer, stay order.
        Collections.sort(items, new Comparator<VoucherAdapter.Data>() {
            @Override
            public int compare(VoucherAdapter.Data lhs, VoucherAdapter.Data rhs) {
                // Long.compareTo avoids the overflow that subtracting two longs into an int could
                // give.
                return Long.valueOf(date(lhs)).compareTo(date(rhs));
            }
        });
        show(getActivity(), recyclerView, layoutNoContent, items);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherError(PersonService.GetVoucherErrorEvent ev) {
        showError(getActivity(), layoutNoContent);
    }

    /** When the item begins: a flight's or a transfer's departure, a stay's check-in (0 when unknown). */
    private static long date(VoucherAdapter.Data data) {
        // The date fields are Long and may be null; an item of any other Data subclass also gets
        // 0.
        Long date = null;
        if (data instanceof VoucherAdapter.FlightData) {
            date = ((VoucherAdapter.FlightData) data).dateBegin;
        } else if (data instanceof VoucherAdapter.ShuttleData) {
            date = ((VoucherAdapter.ShuttleData) data).dateBegin;
        } else if (data instanceof VoucherAdapter.HotelData) {
            date = ((VoucherAdapter.HotelData) data).checkIn;
        }
        return date == null ? 0 : date;
    }

    /**
     * Asks for the signed-in user's voucher in the current event, the answer going to the fragment;
     * without a user or an event it shows the empty state.
     */
    static void loadVoucher(InEventFragment fragment, View layoutNoContent) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(fragment.getActivity());
        // Without a user or an event the fragment is never subscribed, so neither voucher handler
        // runs.
        if (globalContents.getAuthenticatedUser() == null || globalContents.getCurrentEvent() == null) {
            layoutNoContent.setVisibility(View.VISIBLE);
            return;
        }
        // Subscribes before posting so the fragment is already registered when the answer is
        // posted.
        EventBusHelper.register(EventBus.getDefault(), fragment);
        EventBus.getDefault().post(new PersonService.GetVoucherEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    /** The voucher's items under the key (flight, shuttle or lodging), as rows of the given type. */
    static List<VoucherAdapter.Data> travel(PersonService.GotVoucherEvent ev, String key, VoucherAdapter.TYPE type,
                                            Class<? extends VoucherAdapter.Data> dataClass) {
        List<VoucherAdapter.Data> items = new ArrayList<>();
        // A non-200 code, a missing body or a missing self gives an empty list rather than an
        // error, so the caller shows the empty state.
        if (ev.response.code() != 200 || ev.response.body() == null || ev.response.body().self == null) {
            return items;
        }
        // A missing key or a value that is not an array also gives an empty list.
        JsonElement list = ev.response.body().self.get(key);
        if (list != null && list.isJsonArray()) {
            for (JsonElement element : list.getAsJsonArray()) {
                // The row type comes from the argument and is set after parsing, not read from the
                // JSON.
                VoucherAdapter.Data data = new Gson().fromJson(element, dataClass);
                data.type = type;
                items.add(data);
            }
        }
        return items;
    }

    static void show(Activity activity, RecyclerView recyclerView, View layoutNoContent, List<VoucherAdapter.Data> items) {
        // A new adapter for each answer replaces any previous rows outright.
        VoucherAdapter adapter = new VoucherAdapter(GlobalContents.getGlobalContents(activity), GlobalContents.getTool(activity));
        adapter.setDataList(items);
        recyclerView.setAdapter(adapter);
        // The empty state shows whenever no rows remain, including after an answer with nothing
        // usable.
        layoutNoContent.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    static void showError(Activity activity, View layoutNoContent) {
        ToastHelper.make(R.string.toastCantSynchronize, activity);
        layoutNoContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.ITINERARY, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.ITINERARY;
    }

    @Override
    public void onTabReSelect() {
    }
}
