package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Local database row of the offline queue: a request that could not reach the server, kept as the
 * request's JSON (jsonEvent) and the name of its class (module), so SyncCheckInService can rebuild
 * and send it again. sended turns true once the server has answered it.
 */
public class PendingRequest extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String jsonEvent;
    @DatabaseField
    private String module;
    @DatabaseField
    private boolean sended;

    public PendingRequest() {

    }

    public PendingRequest(String jsonEvent, String module, boolean sended) {
        this.jsonEvent = jsonEvent;
        this.module = module;
        this.sended = sended;
    }

    public int getId() {
        return id;
    }

    public boolean isSended() {
        return sended;
    }

    public String getJsonEvent() {
        return jsonEvent;
    }

    public String getModule() {
        return module;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }
}
