/*
 * Starts an in-memory MQTT broker on a free local port, points the push service at it, and plays
 * the server's part of each exchange by hand. Every publish that reaches the broker goes into
 * atBroker, and awaitAtBroker drains it while idling the main looper so the service's posted work
 * and broadcasts can run. The steps must run in order: connect, register, bind an account, then
 * push one message on domain/specify. The app's receiver acknowledges that message with an ack
 * intent to the service, and the test then waits for the publish on domain/ack.
 */
package com.netease.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.netease.pushservice.core.IMessageService;
import com.netease.pushservice.core.PushServiceBlizzard_V1;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The binding app's part, run with `mvn -Pexample test`: a Moquette broker on 127.0.0.1 stands for
 * the push server; the app points the service at it, starts and binds it, registers, binds an
 * account, receives a message published on its topic and acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceExample {
    private static final String DOMAIN = "app.example";
    /**
     * Pairs of topic and UTF-8 payload. The broker's interceptor adds them on its own threads and
     * the test thread polls them; a LinkedBlockingQueue allows that handoff.
     */
    private final BlockingQueue<String[]> atBroker = new LinkedBlockingQueue<>();
    /**
     * This is a field rather than a local because the receiver is registered before the service is
     * built, and it reads the service when a broadcast arrives.
     */
    private PushServiceBlizzard_V1 service;

    @Test
    public void run() throws Exception {
        int port;
        // Port 0 makes the system pick a free loopback port. The socket closes at the end of the
        // block so the broker can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        // With persistence off the broker keeps sessions only in memory, so every run starts with
        // no stored state.
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() { return "example"; }
            public void onSessionLoopError(Throwable error) {}
            // Records each publish the broker reports to this handler before passing it on.
            public void onPublish(InterceptPublishMessage m) {
                atBroker.add(new String[] {m.getTopicName(), m.getPayload().toString(StandardCharsets.UTF_8)});
                super.onPublish(m);
            }
        }));
        System.out.println("broker on 127.0.0.1:" + port);

        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host and port are in place before the service is
        // created below.
        app.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE).edit()
                .putString("NETEASE_POMELO_HOST", "127.0.0.1").putInt("NETEASE_POMELO_PORT", port)
                .commit();

        IntentFilter filter = new IntentFilter(DOMAIN + "_G6");
        filter.addAction(DOMAIN + "/sys_G6");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                System.out.println("app received " + intent.getAction() + " "
                        + intent.getStringExtra("topic") + " " + message);
                // Only a message on domain/specify is acknowledged. Its message extra goes back to
                // the service in an ack intent with startId 2, following the first start's 1.
                if ((DOMAIN + "/specify").equals(intent.getStringExtra("topic")))
                    service.onStartCommand(PushServiceBlizzard_V1.getIntent()
                            .putExtra("pomelo_ack_domain", DOMAIN)
                            .putExtra("pomelo_ack_message", message), 0, 2);
            }
        }, filter, Context.RECEIVER_EXPORTED);

        Intent intent = PushServiceBlizzard_V1.getIntent();
        service = Robolectric.buildService(PushServiceBlizzard_V1.class, intent).create()
                .startCommand(0, 1).get();
        IMessageService push = IMessageService.Stub.asInterface(service.onBind(intent));
        // Up to 500 rounds of idling and 20 ms sleeps, about 10 seconds. The loop stops early once
        // connected and never fails on its own, so the printed value shows the outcome.
        for (int i = 0; i < 500 && !push.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("service connected: " + push.isConnected());

        push.register("r0", DOMAIN, "com.example.app", "app-key", null);
        String reply = awaitAtBroker(DOMAIN + "/register");
        // The register request is JSON. Its msgId is read so that the registerack below carries
        // the same id, with code 200, which Code describes as success.
        String msgId = new org.json.JSONObject(reply).getString("msgId");
        serverSends(broker, DOMAIN + "/registerack", "{\"code\":200,\"msgId\":\"" + msgId + "\"}");
        for (int i = 0; i < 500 && !push.isRegistered(DOMAIN); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        push.bindAccount("b1", "alice", DOMAIN, "com.example.app", "app-key", "signature",
                "nonce", "0", false, null);
        // No bindack is sent back; the test only waits for the reg_bind publish.
        awaitAtBroker(DOMAIN + "/reg_bind");

        // A JSON array holding one message for the account that was just bound.
        serverSends(broker, DOMAIN + "/specify",
                "[{\"msgId\":\"m1\",\"user\":\"alice\",\"timestamp\":1700000000000,\"type\":\"text\",\"content\":\"hello\"}]");
        // The test expects this only after the receiver has turned the delivered message into an
        // ack intent.
        awaitAtBroker(DOMAIN + "/ack");

        service.onDestroy();
        broker.stopServer();
    }

    /**
     * Publishes as a client named server, at QoS 1 and with message id 1 on every call.
     * copiedBuffer copies the UTF-8 bytes into a new buffer.
     */
    private static void serverSends(Server broker, String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic)
                .qos(MqttQoS.AT_LEAST_ONCE).messageId(1)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "server");
    }

    /** Prints what reaches the broker until a message on topic arrives; returns its payload. */
    private String awaitAtBroker(String topic) throws Exception {
        // Each of the 500 rounds idles the main looper and takes at most one message. It sleeps 20
        // ms only when the queue is empty, so a backlog drains at once. Messages on other topics
        // are printed and dropped, and they count toward the 500.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] m = atBroker.poll();
            if (m == null) {
                Thread.sleep(20);
                continue;
            }
            System.out.println("broker got " + m[0] + " " + m[1]);
            if (m[0].equals(topic))
                return m[1];
        }
        throw new AssertionError("nothing on " + topic);
    }
}
