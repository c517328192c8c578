/*
 * What the service remembers of one domain to resume after a reconnect: each bound user's last
 * received time and signature, and the times of the last broadcast and attachment message.
 * Times are millisecond strings, "0" until a message has arrived.
 */
package com.netease.pushservice.core;

import java.util.HashMap;
import java.util.Map;

public class ReconnectData {
    private Map<String, String> users = new HashMap<String, String>();
    private Map<String, String> signatures = new HashMap<String, String>();
    private String broadcast = "0";
    private String attachment = "0";

    public Map<String, String> getUsers() {
        return users;
    }

    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

    public Map<String, String> getSignatures() {
        return signatures;
    }

    public void setSignatures(Map<String, String> signatures) {
        this.signatures = signatures;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
