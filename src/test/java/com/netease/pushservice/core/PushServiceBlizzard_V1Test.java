/*
 * Runs PushServiceBlizzard_V1 under Robolectric against an in-memory broker that each test starts
 * on a free loopback port. setUp writes that port into the preferences the test relies on, then
 * start creates, starts and binds the service. The Paho client subscribed to every topic records
 * each relayed message in a queue, and expect takes from that queue in arrival order. await runs
 * the main looper between polls so that posted work gets done while the test waits. tearDown
 * destroys the service before stopping the broker.
 */
package com.netease.pushservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.netease.pushservice.utils.FileUtil;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs the service against an embedded Moquette broker on 127.0.0.1; a Paho client plays the push
 * server, seeing what the service publishes and publishing the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceBlizzard_V1Test {
    /**
     * Domain used by most tests; topics are built from it, such as D + "/register" or D + "_G6".
     */
    private static final String D = "app.example";
    /**
     * Action of the service's system broadcasts; start() treats the first one as the sign that the
     * connection is up.
     */
    private static final String SYS = "com.netease.pushservice.core.PushServiceBlizzard_V_G6";
    /**
     * Filled on the Paho callback thread and drained by the test thread, each entry holding a
     * topic and its payload.
     */
    private final BlockingQueue<String[]> seen = new LinkedBlockingQueue<>();
    private Context app;
    private int port;
    private Server broker;
    private MqttClient server;
    private PushServiceBlizzard_V1 service;
    private IMessageService push;

    @Before
    public void setUp() throws Exception {
        // A fresh port per test keeps each test's broker separate.
        port = freePort();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        // The broker keeps nothing on disk and allows clients without credentials, so neither
        // client needs a login.
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        server = new MqttClient("tcp://127.0.0.1:" + port, "server", new MemoryPersistence());
        server.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {}
            public void messageArrived(String topic, MqttMessage m) {
                seen.add(new String[] {topic, new String(m.getPayload())});
            }
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });
        server.connect();
        // "#" with QoS 1 subscribes to every topic. The test's own publishes also come back to
        // this client, and expect skips them when their topic differs.
        server.subscribe("#", 1);
        app = RuntimeEnvironment.getApplication();
        // Runs before start, so the preferences already name this broker when the service is
        // created.
        setPort(port);
    }

    @After
    public void tearDown() throws Exception {
        // service is null when a test failed before start. onDestroy runs before the broker stops.
        if (service != null)
            service.onDestroy();
        server.disconnect();
        broker.stopServer();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free loopback port. The socket is closed on return so the
        // broker can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private void setPort(int p) {
        // commit writes before it returns, so the values are in place before the service is built.
        app.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE).edit()
                .putString("NETEASE_POMELO_HOST", "127.0.0.1").putInt("NETEASE_POMELO_PORT", p)
                .commit();
    }

    private void start(Intent intent, boolean connected) throws Exception {
        // create() runs onCreate. onStartCommand and onBind are then called by hand with the same
        // intent, as for a service that is both started and bound.
        service = Robolectric.buildService(PushServiceBlizzard_V1.class).create().get();
        service.onStartCommand(intent, 0, 1);
        push = IMessageService.Stub.asInterface(service.onBind(intent));
        // A connected start waits for the binder to report a connection and for at least one SYS
        // broadcast. A failed-connect test passes false because that pair never comes.
        if (connected)
            await(() -> push.isConnected() && !broadcasts(SYS).isEmpty());
    }

    private void start() throws Exception {
        start(PushServiceBlizzard_V1.getIntent(), true);
    }

    private void command(String extra, String value) {
        // Each command is a fresh intent with one extra, using the same extra names that alarmSet
        // finds in scheduled alarms. It uses start id 2, while the first start uses id 1.
        service.onStartCommand(PushServiceBlizzard_V1.getIntent().putExtra(extra, value), 0, 2);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Waits for at most 500 rounds of 20 ms, roughly 10 seconds plus looper time. The final
        // call decides pass or fail.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /** The next message the broker relays on topic, skipping others. */
    private JSONObject expect(String topic) throws Exception {
        String[] m;
        do {
            // Each poll waits up to 10 seconds. Skipped messages leave the queue for good, so a
            // later expect cannot see them.
            m = seen.poll(10, TimeUnit.SECONDS);
            assertTrue("nothing on " + topic, m != null);
        } while (!m[0].equals(topic));
        return new JSONObject(m[1]);
    }

    private void publish(String topic, String payload) throws Exception {
        server.publish(topic, payload.getBytes(), 1, false);
    }

    /**
     * Scans every broadcast the application sent during the test, in send order, matching the
     * action exactly.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction()))
                found.add(i);
        return found;
    }

    private Intent broadcast(String action) throws Exception {
        await(() -> !broadcasts(action).isEmpty());
        // Returns the earliest match, not the newest.
        return broadcasts(action).get(0);
    }

    private boolean alarmSet(String extra) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Matches by the extra name in the intent that each alarm's PendingIntent wraps, and
        // returns true at the first match.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().hasExtra(extra))
                return true;
        return false;
    }

    @Test
    public void registerReachesServerAndItsAckMarksTheDomainRegistered() throws Exception {
        start();
        push.register("r0", D, "com.example.app", "key", null);
        JSONObject reg = expect(D + "/register");
        assertEquals("r0", reg.getString("msgId"));
        assertEquals("com.example.app", reg.getString("productKey"));
        // Sending register alone does not mark the domain registered; only the server's
        // registerack, with the same msgId, does.
        assertFalse(push.isRegistered(D));

        publish(D + "/registerack", "{\"code\":200,\"msgId\":\"r0\"}");
        assertEquals("{\"code\":200,\"msgId\":\"r0\"}",
                broadcast(D + "/sys_G6").getStringExtra("message"));
        assertTrue(push.isRegistered(D));
    }

    @Test
    public void bindAccountOfUnregisteredDomainSendsBind() throws Exception {
        start();
        push.bindAccount("b1", "u1", D, "com.example.app", "key", "sig", "n", "e", false, null);
        JSONObject bind = expect(D + "/bind");
        assertEquals("u1", bind.getString("user"));
        assertEquals("sig", bind.getString("signature"));
        // With no reconnect data known for u1, the bind carries timestamp "0"; compare the "7" in
        // reconnectMessageFromAppIsSentAndRemembered.
        assertEquals("0", bind.getString("timestamp"));
    }

    @Test
    public void cancelBindReachesServerAndItsAckIsBroadcast() throws Exception {
        start();
        push.cancelBind("c2", D, "u1");
        assertEquals("u1", expect(D + "/cancel_bind").getString("user"));
        publish(D + "/cancel_bindack", "{\"code\":200,\"user\":\"u1\"}");
        // The _S6 broadcast gives domain:user. The ack also leads to a sys broadcast for the
        // domain, which broadcast requires.
        assertEquals(D + ":u1", broadcast(D + "_S6").getStringExtra("message"));
        broadcast(D + "/sys_G6");
    }

    @Test
    public void sendMessageReachesServer() throws Exception {
        start();
        push.sendMessage("s3", D, null);
        assertEquals(D, expect(D + "/ordinary").getString("domain"));
    }

    @Test
    public void reportInfoReachesServer() throws Exception {
        start();
        push.reportInfo("i4", D, null);
        assertEquals("i4", expect(D + "/reportInfo").getString("msgId"));
    }

    @Test
    public void failedConnectIsReportedRetriedAndCallsAnswer530() throws Exception {
        // A fresh port with no broker behind it makes the connect fail.
        setPort(freePort());
        start(PushServiceBlizzard_V1.getIntent(), false);
        // The first system broadcast reports the failure and a reconnect alarm follows. A call
        // made while disconnected is answered on the domain's sys topic with a message containing
        // 530.
        assertTrue(broadcast(SYS).getStringExtra("message").contains("520"));
        await(() -> alarmSet("com.netease.pomelo.reconnect_G6"));
        push.register("r5", D, "com.example.app", "key", null);
        assertTrue(broadcast(D + "/sys_G6").getStringExtra("message").contains("530"));
    }

    @Test
    public void specifyMessageOfBoundDomainIsBroadcastAndAcked() throws Exception {
        start();
        push.bindAccount("b1", "u1", D, "com.example.app", "key", "sig", "n", "e", false, null);
        String msg = "[{\"msgId\":\"m1\",\"user\":\"u1\",\"timestamp\":1700,\"type\":\"t\"}]";
        // The copy on a domain that was never bound must give no broadcast, while the bound
        // domain's copy is broadcast with its topic and payload.
        publish("other.example/specify", msg);
        publish(D + "/specify", msg);
        Intent got = broadcast(D + "_G6");
        assertEquals(D + "/specify", got.getStringExtra("topic"));
        assertEquals(msg, got.getStringExtra("message"));
        assertTrue(broadcasts("other.example_G6").isEmpty());

        // The ack command hands the domain and the original message back to the service. The
        // published ack names the message's user, ids and types, and _S6 records
        // domain:user/timestamp, here D:u1/1700.
        service.onStartCommand(PushServiceBlizzard_V1.getIntent()
                .putExtra("pomelo_ack_domain", D).putExtra("pomelo_ack_message", msg), 0, 2);
        JSONObject ack = expect(D + "/ack");
        assertEquals("u1", ack.getString("user"));
        assertEquals("m1", ack.getString("msgIds"));
        assertEquals("t", ack.getString("types"));
        assertEquals(D + ":u1/1700", broadcast(D + "_S6").getStringExtra("message"));
    }

    @Test
    public void repeatedBroadcastMessageIsDeliveredOnce() throws Exception {
        start();
        publish(D + "/broadcast", "[{\"msgId\":\"m2\",\"timestamp\":5}]");
        // The repeated m2 is dropped, so exactly two broadcasts arrive: m2, then m3.
        publish(D + "/broadcast", "[{\"msgId\":\"m2\",\"timestamp\":5}]");
        publish(D + "/broadcast", "[{\"msgId\":\"m3\",\"timestamp\":6}]");
        await(() -> broadcasts(D + "_G6").size() == 2);
        assertTrue(broadcasts(D + "_G6").get(1).getStringExtra("message").contains("m3"));
    }

    @Test
    public void heartbeatSendsPingAndPongCancelsTheTimeout() throws Exception {
        start();
        // The heartbeat command sends a ping and sets a timeout alarm, and the pong removes that
        // alarm.
        command("com.netease.pomelo.heartbeat_G6", "");
        expect("ping");
        await(() -> alarmSet("com.netease.pomelo.heartbeat.timeout_G6"));
        publish("pong", "{}");
        await(() -> !alarmSet("com.netease.pomelo.heartbeat.timeout_G6"));
    }

    @Test
    public void heartbeatTimeoutDropsAndReconnectSendsTheReconnectData() throws Exception {
        start();
        push.bindAccount("b1", "u1", D, "com.example.app", "key", "sig", "n", "e", false, null);
        // Cancelling u2 by command leaves u2 in the reconnect data with an empty signature. After
        // the forced timeout, reconnect sends entries of the form domain:user:timestamp:signature,
        // here D:u1:0:sig and D:u2:0:.
        command("com.netease.pomelo.cancle_bind_G6", D + ":u2");
        command("com.netease.pomelo.heartbeat.timeout_G6", "");
        await(() -> !push.isConnected() && alarmSet("com.netease.pomelo.reconnect_G6"));

        command("com.netease.pomelo.reconnect_G6", "");
        String users = expect("reconnect2").getString("users");
        assertTrue(users, users.contains(D + ":u1:0:sig") && users.contains(D + ":u2:0:"));
        assertTrue(push.isConnected());
    }

    @Test
    public void reconnectMessageFromAppIsSentAndRemembered() throws Exception {
        start();
        broadcast("com.netease.pomelo.pushservice.reconnect_S6");
        String msg = "{\"deviceId\":\"x\",\"users\":\"" + D + ":u1:7:sig\"}";
        // The app's reconnect message is published unchanged on reconnect2. Its timestamp 7 for u1
        // is reused by the later bind.
        service.onStartCommand(PushServiceBlizzard_V1.getIntent()
                .putExtra("pomelo_reconnect_domain", D)
                .putExtra("pomelo_reconnect_message", msg), 0, 2);
        assertEquals(msg, expect("reconnect2").toString());
        push.bindAccount("b1", "u1", D, "com.example.app", "key", "sig", "n", "e", false, null);
        assertEquals("7", expect(D + "/bind").getString("timestamp"));
    }

    @Test
    public void domainsInTheServersReconnectAckMayReceiveSpecifyMessages() throws Exception {
        start();
        // The domains field is a ";"-separated list. b.example then gets its specify message
        // broadcast without any bind.
        publish("reconnect2_ack", "{\"code\":200,\"domains\":\"a.example;b.example\"}");
        publish("b.example/specify", "[{\"msgId\":\"m1\",\"user\":\"u1\",\"timestamp\":1}]");
        broadcast("b.example_G6");
    }

    @Test
    public void uninstalledDomainIsReportedUntilTheServerAcks() throws Exception {
        start(PushServiceBlizzard_V1.getIntent().putExtra("pomelo_uninstall", D), true);
        assertEquals(D, expect("uninstall").getString("domains"));
        // The uninstall report stays in uninstall.dat until uninstallack arrives.
        assertTrue(FileUtil.dataFileExists("uninstall.dat"));
        publish("uninstallack", "{}");
        await(() -> !FileUtil.dataFileExists("uninstall.dat"));
    }

    @Test
    public void lostNetworkDisconnectsAndItsReturnReconnects() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        // An empty active network and a connectivity broadcast simulate losing the network; the
        // second SYS broadcast reports it. Restoring the saved network info and broadcasting again
        // brings the connection back.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !push.isConnected() && broadcasts(SYS).size() == 2);
        assertTrue(broadcasts(SYS).get(1).getStringExtra("message").contains("500"));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> push.isConnected());
    }
}
