/*
 * Stand-in for the old IBM MQTT client (com.ibm.mqtt), which no package registry serves. It keeps
 * only the members the push service calls and hands the real work to Eclipse Paho MQTT v3 1.2.5
 * (org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5).
 * The client's calls; MqttClient implements them.
 */
package com.ibm.mqtt;

public interface IMqttClient {
    void connect(String clientId, boolean cleanStart, short keepAlive, String willTopic,
            int willQoS, String willMessage, boolean willRetain) throws MqttException;

    void disconnect() throws MqttPersistenceException;

    boolean isConnected();

    void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    void registerSimpleHandler(MqttSimpleCallback handler);
}
