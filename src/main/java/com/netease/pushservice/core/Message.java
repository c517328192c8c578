/*
 * One arrived push message kept in the service's queue of recent messages. Two messages are the
 * same when topic and JSON text match, so a message delivered again is recognised as a duplicate.
 */
package com.netease.pushservice.core;

import org.json.JSONObject;

public class Message {
    private final String topic;
    private final JSONObject msg;

    public Message(String topic, JSONObject msg) {
        this.topic = topic;
        this.msg = msg;
    }

    public JSONObject getMsg() {
        return msg;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message))
            return false;
        Message other = (Message) o;
        return topic.equals(other.topic) && msg.toString().equals(other.msg.toString());
    }

    @Override
    public int hashCode() {
        return topic.hashCode() * 31 + msg.toString().hashCode();
    }
}
