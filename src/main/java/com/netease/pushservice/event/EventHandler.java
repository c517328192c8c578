/*
 * Implemented by an app to be told of push events; Utils.processEvent calls it once per event.
 */
package com.netease.pushservice.event;

public interface EventHandler {
    void processEvent(Event event);
}
