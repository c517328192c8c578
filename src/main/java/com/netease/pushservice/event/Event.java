/*
 * One push event handed to an EventHandler: its type, whether it succeeded, the error when it did
 * not, and the server's JSON reply it came from.
 */
package com.netease.pushservice.event;

import org.json.JSONObject;

public class Event {
    private EventType type;
    private boolean success;
    private Error error;
    private JSONObject msg;

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setMsg(JSONObject msg) {
        this.msg = msg;
    }
}
