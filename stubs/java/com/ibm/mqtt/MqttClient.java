/*
 * Stand-in for the old IBM MQTT client (com.ibm.mqtt), which no package registry serves. It keeps
 * only the members the push service calls and hands the real work to Eclipse Paho MQTT v3 1.2.5
 * (org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5).
 * The old client named its broker "tcp://host@port" and took the client id at connect time, so
 * the Paho client is made on the first connect. Its server sent a client its messages without
 * subscriptions, while a broker sends only what is subscribed, so every connect subscribes to all
 * topics ("#"). Paho keeps messages in memory, sends the keepalive pings and reports a lost
 * connection and each arrived message to the registered handler.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient, MqttCallback {
    private final String serverUri;
    private org.eclipse.paho.client.mqttv3.MqttClient paho;
    private MqttSimpleCallback handler;

    private MqttClient(String serverUri) {
        this.serverUri = serverUri;
    }

    /** persistence is unused: Paho keeps the messages in memory. */
    public static IMqttClient createMqttClient(String address, Object persistence)
            throws MqttException {
        int at = address.lastIndexOf('@');
        if (at < 0)
            throw new MqttException(new IllegalArgumentException("no port in " + address));
        return new MqttClient(address.substring(0, at) + ":" + address.substring(at + 1));
    }

    @Override
    public void registerSimpleHandler(MqttSimpleCallback handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void connect(String clientId, boolean cleanStart, short keepAlive,
            String willTopic, int willQoS, String willMessage, boolean willRetain)
            throws MqttException {
        try {
            if (paho == null) {
                paho = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId,
                        new MemoryPersistence());
                paho.setCallback(this);
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(cleanStart);
            options.setKeepAliveInterval(keepAlive);
            options.setWill(willTopic, willMessage.getBytes(), willQoS, willRetain);
            paho.connect(options);
            paho.subscribe("#", 1);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public synchronized void disconnect() throws MqttPersistenceException {
        try {
            if (isConnected())
                paho.disconnect();
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            try {
                paho.disconnectForcibly();
            } catch (org.eclipse.paho.client.mqttv3.MqttException ignored) {
                // the connection is gone either way
            }
        }
    }

    @Override
    public boolean isConnected() {
        return paho != null && paho.isConnected();
    }

    @Override
    public void publish(String topic, byte[] payload, int qos, boolean retained)
            throws MqttException {
        if (!isConnected())
            throw new MqttNotConnectedException(null);
        try {
            paho.publish(topic, payload, qos, retained);
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            if (e.getReasonCode()
                    == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED)
                throw new MqttNotConnectedException(e);
            throw new MqttException(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        try {
            if (handler != null)
                handler.connectionLost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (handler != null)
            handler.publishArrived(topic, message.getPayload(), message.getQos(),
                    message.isRetained());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
