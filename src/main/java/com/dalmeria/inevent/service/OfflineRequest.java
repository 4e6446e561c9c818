package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.PendingRequest;
import com.google.gson.JsonObject;

import java.util.Iterator;

/**
 * A request event that can be kept and sent again later. toJson gives what is stored in a
 * PendingRequest row (with the class name as its module); fromJson, called on an instance made
 * through the public no-argument constructor, rebuilds the request from it.
 *
 * A request replayed by SyncCheckInService carries the batch's iterator and its own row, which the
 * service handling it passes back in ApplicationSubscribers' result events. Both are null for a
 * request posted by a screen.
 */
public abstract class OfflineRequest {

    private Iterator<PendingRequest> iterator = null;
    private PendingRequest targetPendingRequest = null;

    public abstract JsonObject toJson();

    public abstract OfflineRequest fromJson(JsonObject jsonObject);

    public Iterator<PendingRequest> getIterator() {
        return iterator;
    }

    public void setIterator(Iterator<PendingRequest> iterator) {
        this.iterator = iterator;
    }

    public PendingRequest getTargetPendingRequest() {
        return targetPendingRequest;
    }

    public void setTargetPendingRequest(PendingRequest targetPendingRequest) {
        this.targetPendingRequest = targetPendingRequest;
    }
}
