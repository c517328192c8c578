/*
 * Stand-in for the old IBM MQTT client (com.ibm.mqtt), which no package registry serves. It keeps
 * only the members the push service calls and hands the real work to Eclipse Paho MQTT v3 1.2.5
 * (org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5).
 * Thrown when Paho cannot keep a message in its store.
 */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }
}
