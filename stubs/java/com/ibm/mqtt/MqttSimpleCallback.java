/*
 * Stand-in for the old IBM MQTT client (com.ibm.mqtt), which no package registry serves. It keeps
 * only the members the push service calls and hands the real work to Eclipse Paho MQTT v3 1.2.5
 * (org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5).
 * What the client tells its user: a lost connection and each arrived message.
 */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
    void connectionLost() throws Exception;

    void publishArrived(String topic, byte[] payload, int qos, boolean retained) throws Exception;
}
