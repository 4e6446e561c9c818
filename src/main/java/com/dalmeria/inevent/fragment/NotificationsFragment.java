/*
 * Lists the event's notifications newest first, with pull-to-refresh. It registers on the default
 * EventBus in onResume and unregisters in onPause. Each onResume calls onRefresh, which posts
 * LoadNotificationsEvent, and the list or error event that answers it stops the spinner. When the
 * arguments set DIALOG_EXTRA, the text in DIALOG_EXTRA_MSG is shown in a dialog when the screen is
 * first created.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.NotificationService;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The event's notifications (news pushed by the organisers). Shown as a tab of EventActivity or inside NotificationsActivity, which hands it its extras as
 * arguments.
 */
public class NotificationsFragment extends InEventFragment implements InEventTab, RecyclerRefreshLayout.OnRefreshListener {

    private NotificationAdapter adapter;
    private RecyclerRefreshLayout pullToRefreshLayout;
    /**
     * Shown when an answer holds no notifications.
     */
    private View textNoContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new NotificationAdapter();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);
        textNoContent = view.findViewById(R.id.textNoContent);

        // A pushed notice opens this screen with its text, shown first in a dialog.
        Bundle arguments = getArguments();
        // A null savedInstanceState means the screen is newly created, so recreating it, as on
        // rotation, does not show the dialog again.
        if (savedInstanceState == null && arguments != null && arguments.getBoolean("DIALOG_EXTRA", false)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.newsTitle)
                    .setMessage(arguments.getString("DIALOG_EXTRA_MSG"))
                    .setPositiveButton(R.string.buttonOk, null)
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.NOTIFICATION, (ToolbarActivity) getActivity());
        }
        // Registered before the request, so its answer is not missed; coming back reloads the list.
        EventBusHelper.register(EventBus.getDefault(), this);
        onRefresh();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onRefresh() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();
        // Without a user or an event, the spinner is stopped and nothing is requested.
        if (user == null || event == null) {
            pullToRefreshLayout.setRefreshing(false);
            return;
        }
        // The spinner is switched on here for loads started by onResume too, not only by a pull.
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new NotificationService.LoadNotificationsEvent(user, event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationList(NotificationService.NotificationListEvent ev) {
        // The spinner is stopped before the result is checked, so it also stops on failure.
        pullToRefreshLayout.setRefreshing(false);
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            return;
        }

        List<Notification> notifications = ev.response.body();
        // Sorted in place, newest first: dates 100, 300 and 200 become 300, 200, 100. Long.compare
        // avoids the overflow a subtraction could cause.
        Collections.sort(notifications, new Comparator<Notification>() {
            @Override
            public int compare(Notification a, Notification b) {
                return Long.compare(b.getDate(), a.getDate());
            }
        });
        // The whole list is replaced, not appended to.
        adapter.setDataList(notifications);
        textNoContent.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationError(NotificationService.NotificationErrorEvent ev) {
        // On error the list already shown stays as it is.
        pullToRefreshLayout.setRefreshing(false);
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.NOTIFICATION;
    }

    @Override
    public void onTabReSelect() {
    }
}
