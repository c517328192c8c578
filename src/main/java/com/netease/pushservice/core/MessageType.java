/*
 * The kinds of message the push service exchanges with the server. A constant's name is the
 * message-type part of its MQTT topic ("domain/registerack", or "pong" alone), so valueOf turns
 * the type read from an arrived topic back into its constant.
 */
package com.netease.pushservice.core;

public enum MessageType {
    // sent by the service
    verify, register, bind, reg_bind, cancel_bind, ordinary, reportInfo, ack, ping,
    reconnect, reconnect2, offline, uninstall,
    // sent by the server
    registerack, bindack, cancel_bindack, ordinaryack, reportInfoack, pong, uninstallack,
    reconnect2_ack, specify, broadcast, attachment,
    // service state told to the apps
    service_connect, service_connect_failed, service_disconnect, service_send_failed,
    service_heartbeat_failed
}
