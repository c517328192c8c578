/*
 * Stand-in for the old IBM MQTT client (com.ibm.mqtt), which no package registry serves. It keeps
 * only the members the push service calls and hands the real work to Eclipse Paho MQTT v3 1.2.5
 * (org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5).
 * Thrown when a message is published while the client is not connected.
 */
package com.ibm.mqtt;

public class MqttNotConnectedException extends MqttException {
    public MqttNotConnectedException(Throwable cause) {
        super(cause);
    }
}
