package com.dalmeria.inevent.service;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Application-wide subscriber for the outcome of offline requests (see OfflineRequest). A request
 * that fails for the first time is stored as an unsent PendingRequest, which SyncCheckInService
 * sends again later. A failed retry already has its row, which SyncCheckInService marks itself.
 */
public class ApplicationSubscribers {

    private final InEvent application;

    public ApplicationSubscribers(InEvent application) {
        this.application = application;
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailed(OnRequestFailedEvent event) {
        if (event.targetPendingRequest != null) {
            return;
        }

        try {
            Dao<PendingRequest, Integer> dao = ContentHelper.getDbHelper(application).getPendingRequestDao();
            dao.create(new PendingRequest(event.jsonEvent, event.module, false));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted when the server answered an offline request, whatever the HTTP status.
     */
    public static class OnRequestSuccessEvent {
        public final Iterator<PendingRequest> iterator;
        public final PendingRequest targetPendingRequest;

        public OnRequestSuccessEvent(Iterator<PendingRequest> iterator, PendingRequest targetPendingRequest) {
            this.iterator = iterator;
            this.targetPendingRequest = targetPendingRequest;
        }
    }

    /**
     * Posted when an offline request did not reach the server. jsonEvent is the request's toJson()
     * text and module its class name, as a PendingRequest row stores them.
     */
    public static class OnRequestFailedEvent {
        public final String jsonEvent;
        public final String module;
        public final Iterator<PendingRequest> iterator;
        public final PendingRequest targetPendingRequest;

        public OnRequestFailedEvent(String jsonEvent, String module, Iterator<PendingRequest> iterator, PendingRequest targetPendingRequest) {
            this.jsonEvent = jsonEvent;
            this.module = module;
            this.iterator = iterator;
            this.targetPendingRequest = targetPendingRequest;
        }
    }
}
