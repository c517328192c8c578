/*
 * What an Event reports: the answer to one of an app's requests, or a change of the service's
 * connection.
 */
package com.netease.pushservice.event;

public enum EventType {
    REGISTER, BIND_ACCOUNT, CANCEL_BIND_ACCOUNT, REPORT_INFORMATION,
    SERVICE_CONNECT, SERVICE_CONNECT_FAILED, SERVICE_DISCONNECT, SERVICE_SEND_FAILED,
    SERVICE_HEARTBEAT_FAILED
}
