/*
 * Runs a long-lived Android background service that holds one MQTT connection to a push server and
 * relays traffic between that server and client apps. Apps bind to the stub to register, bind or
 * unbind accounts, send messages or report info, and each call becomes a JSON payload from Utils
 * published on a domain-qualified topic. Incoming publishes reach the MQTT callback, are checked
 * for duplicates against a bounded queue and go back to apps as broadcast intents whose action is
 * a domain plus a suffix. Heartbeats, heartbeat timeouts and reconnect retries are AlarmManager
 * alarms that restart the service with a marker extra, and prepareStart dispatches on that extra.
 * Per-domain status, reconnect data and the verified-domain list are shared by binder threads,
 * worker threads and receivers.
 */
package com.netease.pushservice.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the Service and the MQTT callback: init registers this instance, so the client
 * calls connectionLost and publishArrived here.
 */
@SuppressWarnings("deprecation")
public class PushServiceBlizzard_V1 extends Service implements MqttSimpleCallback {
	// this is the log tag
	private static final String LOGTAG = LogUtil
			.makeLogTag(PushServiceBlizzard_V1.class);
	
	// some constants for service
	private static final int DISCONNECTED = 0;
	/**
	 * The status values are ordered so that register() can test CONNECTED through REGISTER_FAILED
	 * as a range; reordering them changes which domains may register.
	 */
	private static final int CONNECTED = 1;
	private static final int REGISTER_FAILED = 2;
	private static final int REGISTERED = 3;

	/**
	 * Maps each domain to one of the four status values. It is static, so it outlives a service
	 * instance. getStatus fills it lazily, registerack sets REGISTERED or REGISTER_FAILED, and
	 * doConnectionLostWork clears it on every teardown.
	 */
	private static Hashtable<String, Integer> serviceMap = new Hashtable<String, Integer>();

	// the host name of the server we will connect to
	private String host;
	// the port at which the broker is running
	private int port;

	// this is the client and connection itself.
	private IMqttClient client;

	// preferences
	private SharedPreferences sharedPrefs;

	/**
	 * Read from preferences in onCreate, with "error" as the fallback, and placed in the verify
	 * payload that tryToConnect passes to connect.
	 */
	private String sdkKey;

	private String sdkVersion;

	/**
	 * Device identifier from Utils.generateUUID; most outgoing payloads carry it.
	 */
	private String uuid;

	/**
	 * MQTT client id, built once by generateClientId and reused on every connect.
	 */
	private String clientId;

	/**
	 * Recently seen non-specify messages, compared against incoming ones to drop duplicates;
	 * addReceivedMessageToStore keeps it near 101 entries.
	 */
	private ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<Message>();

	/**
	 * Static and shared by all instances: 60 s by default, 120 s when the network receiver sees
	 * Wi-Fi, doubled by sendHeartBeat up to 10 minutes, and set back to 60 s by
	 * doConnectionLostWork.
	 */
	private static long heart_beat_interval = 60 * 1000L;

	/**
	 * Domain to ReconnectData (per-user last times, signatures, broadcast and attachment times).
	 * It stays null until setReconnectData or transformDataToReconnectMap first runs, and
	 * tryToConnect uses that null to decide whether to ask apps for reconnect data.
	 */
	private Map<String, ReconnectData> reconnectMap = null;

	/**
	 * Domains allowed to deliver specify messages while canReceiveMessage is false. It is replaced
	 * on each connect and filled by bindAccount and by reconnect2_ack replies; duplicates are
	 * allowed.
	 */
	private List<String> availableDomains = null;

	private NetworkConnectionIntentReceiver netReceiver;

	private ServiceStartReceiver startReceiver;

	/**
	 * Raised by each reconnect alarm and reset to 0 after a successful connect; tryToReconnect
	 * picks the backoff from it.
	 */
	private int retry;

	/**
	 * isReconnected keeps one pending reconnect per loss: it is set true before scheduling and
	 * cleared by a successful connect or by doConnectionLostWork. isStarted marks that connect()
	 * has already been launched.
	 */
	private boolean isStarted, isReconnected;

	/**
	 * Set by prepareStart; onCreate checks it on old platforms so prepareStart is not run twice,
	 * and disconnectFromBroker clears it.
	 */
	private boolean isPrepared;

	/**
	 * Set when a newer service takes over, so the next plain start in prepareStart re-runs
	 * onCreate to rebuild the client.
	 */
	private boolean isStopped;

	/**
	 * Pings sent at the current interval. sendHeartBeat doubles the interval once this reaches 5
	 * and then resets it.
	 */
	private int heartbeat_times;

	/**
	 * Domains read from uninstall.dat on connect; sendUninstallMessage sends them and sets this
	 * back to null.
	 */
	private Set<String> uninstallSet;

	/**
	 * While false, specify messages for domains outside availableDomains are refused. It becomes
	 * true once stored reconnect data is sent, or after three refusals.
	 */
	private boolean canReceiveMessage;

	/**
	 * Newest timestamps seen per message kind, taken from the last element of each delivered
	 * batch.
	 */
	private long lastReceivedSpecifyTime, lastReceivedBroadcastTime,
			lastReceivedAttachmentTime;

	/**
	 * Delay in milliseconds for the next reconnect alarm, chosen by tryToReconnect.
	 */
	private int waitTime;

	/**
	 * Users of one fixed domain whose reconnect entries carry a non-empty signature; a
	 * reconnect2_ack reply matches failed users against them and then clears the list.
	 */
	private List<String> reconnectUsers = new ArrayList<String>();

	/**
	 * Expected server IPs from local_ip.dat, split on '&'. checkDomain compares against them and
	 * HttpGetResult picks from them.
	 */
	private String[] storeIPs;

	/**
	 * Count of refused specify messages; when it reaches exactly 3, canReceiveMessage is opened.
	 */
	private int refuseTimes;

	/**
	 * Major platform version parsed in onCreate. Below 4, the start callbacks pass on only intents
	 * that carry a marker extra.
	 */
	private int android_version;

	/**
	 * The single partial wake lock, or null when none is held; acquireWakeLock and releaseWakeLock
	 * keep at most one alive.
	 */
	private PowerManager.WakeLock wakeLock = null;

	// service stub, this interface object will be passed to client.
	private IMessageService.Stub mBinder = new IMessageService.Stub() {

		// Sends a register request only when the domain's status is CONNECTED or REGISTER_FAILED.
		// Otherwise it answers locally with a registerack broadcast: code 530 when disconnected,
		// code 440 when already REGISTERED. This way the caller always gets a registerack.
		@Override
		public void register(String msgId, String domain, String pkgName,
				String appKey, Map params) throws RemoteException {
			LogUtil.d(LOGTAG, "register()...");
			// getStatus may add the domain to serviceMap or raise a stored DISCONNECTED to
			// CONNECTED as a side effect.
			Integer status = getStatus(domain);

			if (status >= CONNECTED && status <= REGISTER_FAILED) {
				String msg = Utils.transformJSONData(MessageType.register,
						params, null, uuid, Build.MODEL,
						Build.VERSION.RELEASE, sdkVersion, appKey, pkgName,
						msgId);

				send(MessageType.register, domain, msg);
				LogUtil.i(LOGTAG, "send register message, domain is " + domain);

			} else {
				JSONObject obj = new JSONObject();

				// send message broadcast: bad message
				if (status == DISCONNECTED) {
					LogUtil.i(LOGTAG, "service is not connected.");

					// obtain json format message and broadcast it
					try {
						obj.put("msgId", msgId);
						obj.put("code", 530);
					} catch (JSONException e) {
						LogUtil.e(LOGTAG,
								"send register request put json error");
					}

				} else {
					try {
						obj.put("msgId", msgId);
						obj.put("code", 440);
					} catch (JSONException e) {
						LogUtil.e(LOGTAG,
								"send register request put json error");
					}

					LogUtil.i(LOGTAG, domain + " has registered before.");
				}

				broadcastReceivedMessage(MessageType.registerack, domain,
						domain + "/" + MessageType.registerack, obj.toString());
			}
		}

		// Reads serviceMap directly rather than through getStatus, so it never adds or refreshes
		// entries; an unknown domain gives false.
		@Override
		public boolean isRegistered(String domain) throws RemoteException {
			LogUtil.d(LOGTAG, "isRegistered()...");

			// according to the register status array, return the correct info
			Integer status = serviceMap.get(domain);
			if (status != null && status == REGISTERED) {
				LogUtil.i(LOGTAG, domain + " is registered before.");
				return true;
			} else {
				LogUtil.i(LOGTAG, domain + " is not registered before.");
				return false;
			}
		}

		// Binds a user account to a domain. When disconnected it answers locally with a bindack of
		// code 530. When connected it looks up the user's stored last-received time ("0" if none)
		// and sends it with the request, so the server knows where the user left off.
		@Override
		public void bindAccount(String msgId, String user, String domain,
				String pkgName, String appKey, String signature, String extra,
				String info, boolean enforce, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "bindAccount()...");
			String lastTime = "0";

			// determine the service is connected or not
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");

				// obtain json format message and broadcast it
				JSONObject obj = new JSONObject();
				try {
					obj.put("msgId", msgId);
					obj.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG, "send bind account request put json error");
				}

				broadcastReceivedMessage(MessageType.bindack, domain, domain
						+ "/" + MessageType.bindack, obj.toString());
				return;
			} else {
				if (reconnectMap != null && reconnectMap.containsKey(domain)) {
					Map<String, String> users = reconnectMap.get(domain)
							.getUsers();

					if (users != null) {
						if (users.containsKey(user)) {
							lastTime = users.get(user);
						}
					}
				}

				// Adding the domain before sending lets specify messages for it pass the
				// canReceiveMessage gate in publishArrived even before any ack arrives.
				if (availableDomains == null)
					availableDomains = new ArrayList<String>();
				availableDomains.add(domain);

				// Records the user and signature before sending, so the next reconnect payload
				// from getReconnectData includes this user even if no bindack ever arrives.
				setReconnectData(domain, MessageType.bind, user, signature);

				// if the domain has registered before, system will verify user
				// information right now
				if (isRegistered(domain)) {
					LogUtil.i(LOGTAG, domain
							+ " is registered and is binding account: " + user);

					String msg = Utils.transformJSONData(MessageType.reg_bind,
							params, null, enforce ? "yes" : "no", user, uuid,
							lastTime, msgId, signature, pkgName,
							extra, info);

					send(MessageType.reg_bind, domain, msg);
					LogUtil.i(LOGTAG, "send a reg_bind message and domain is "
							+ domain + " account is " + user);
				}
				// else system will send bind request to server
				else {
					LogUtil.i(LOGTAG, domain
							+ " is unregister and is binding account: " + user);

					String msg = Utils.transformJSONData(MessageType.bind,
							params, null, uuid, Build.MODEL,
							Build.VERSION.RELEASE, sdkVersion, appKey, pkgName,
							msgId, user, lastTime, signature, extra, info);

					send(MessageType.bind, domain, msg);
					LogUtil.i(LOGTAG, "send a bind message and domain is "
							+ domain + " account is " + user);
				}
			}
		}

		// Only the request is sent here. The user's reconnect data is removed later, in
		// publishArrived, once a cancel_bindack with code 200 arrives.
		@Override
		public void cancelBind(String msgId, String domain, String user)
				throws RemoteException {
			LogUtil.d(LOGTAG, "cancelBind()...");

			// determine the service is connected or not
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");

				// obtain json format message and broadcast it
				JSONObject obj = new JSONObject();
				try {
					obj.put("msgId", msgId);
					obj.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG,
							"send cancel bind request put json error");
				}

				broadcastReceivedMessage(MessageType.cancel_bindack, domain,
						domain + "/" + MessageType.cancel_bindack,
						obj.toString());
				return;
			} else {
				String msg = Utils.transformJSONData(MessageType.cancel_bind,
						null, null, user, msgId, uuid);

				send(MessageType.cancel_bind, domain, msg.toString());
				LogUtil.i(LOGTAG, "send a cancel_bind message and domain is "
						+ domain + " account is " + user);
			}
		}

		// Publishes an app message on the ordinary topic when connected; otherwise it answers
		// locally with an ordinaryack of code 530.
		@Override
		public void sendMessage(String msgId, String domain, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "sendMessage()...");
			// determine the service is connected or not
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");

				// obtain json format message and broadcast it
				JSONObject obj = new JSONObject();
				try {
					obj.put("msgId", msgId);
					obj.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG, "send ordinary request put json error");
				}

				broadcastReceivedMessage(MessageType.ordinaryack, domain,
						domain + "/" + MessageType.ordinaryack, obj.toString());
				return;
			} else {
				String msg = Utils.transformJSONData(MessageType.ordinary,
						params, null, msgId, domain, uuid);

				send(MessageType.ordinary, domain, msg.toString());
				LogUtil.i(LOGTAG, "send an ordinary message and domain is "
						+ domain);
			}
		}

		// Same pattern as sendMessage, using the reportInfo topic and reportInfoack for the local
		// code 530 reply.
		@Override
		public void reportInfo(String msgId, String domain, Map params)
				throws RemoteException {
			LogUtil.d(LOGTAG, "reportInfo()...");
			// determine the service is connected or not
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");

				// obtain json format message and broadcast it
				JSONObject obj = new JSONObject();
				try {
					obj.put("msgId", msgId);
					obj.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG, "send report info request put json error");
				}

				broadcastReceivedMessage(MessageType.reportInfoack, domain,
						domain + "/" + MessageType.reportInfoack, obj.toString());
				return;
			} else {
				String msg = Utils.transformJSONData(MessageType.reportInfo,
						params, null, msgId, domain, uuid);

				send(MessageType.reportInfo, domain, msg.toString());
				LogUtil.i(LOGTAG,
						"send an report information message and domain is "
								+ domain);
			}
		}

		// Reports only the live client state, without checking any domain status.
		@Override
		public boolean isConnected() throws RemoteException {
			LogUtil.d(LOGTAG, "isConnected()...");
			if (client != null && client.isConnected())
				return true;

			return false;
		}
	};

	/**
	 * The order matters: saveLocalIP must fill storeIPs before HttpGetResult runs checkDomain, and
	 * the host must be settled before init builds the broker address. A second call, from
	 * prepareStart after a takeover, keeps the existing clientId.
	 */
	@Override
	public void onCreate() {
		// read host and port of server from shared preferences
		sharedPrefs = this.getSharedPreferences("NetEasePushService",
				Context.MODE_PRIVATE);
		this.host = sharedPrefs.getString("NETEASE_POMELO_HOST",
				"messaging.example");
		this.port = sharedPrefs.getInt("NETEASE_POMELO_PORT", 6006);

		// read sdk version and sdk key from shared preferences
		this.sdkVersion = sharedPrefs.getString("NETEASE_SDK_VERSION", "0.1.0");
		this.sdkKey = sharedPrefs.getString("NETEASE_SDK_KEY", "error");

		saveLocalIP();
		
		generateClientId();

		// generate a uuid with a series of device information
		uuid = Utils.generateUUID(this);

		// resolve the server address when the default host is configured
		if (host.equals("messaging.example")) {
			FutureTask<String> futureTask = new FutureTask<String>(
					new HttpGetResult());
			new Thread(futureTask).start();

			// waiting for resolving host name
			while (!futureTask.isDone()) {
				try {
					this.host = futureTask.get();
				} catch (InterruptedException e) {
					LogUtil.e(LOGTAG,
							"Http get request thread failed --> iterrupted exception",
							e);
				} catch (ExecutionException e) {
					LogUtil.e(LOGTAG,
							"Http get request thread failed --> excution exception",
							e);
				}
			}
		}

		// create mqtt client
		init(host, port);

		// Takes the first dotted part of the release string, for example "4.4.2" gives 4. Any
		// string that does not parse gives 5, which counts as a modern platform.
		try {
			android_version = Integer.parseInt((Build.VERSION.RELEASE)
					.split("\\.")[0]);
		} catch (Exception e) {
			this.android_version = 5;
		}

		// On old platforms the start callbacks drop plain start intents, so onCreate calls
		// prepareStart with null here and the default intent triggers the first connect.
		if (android_version < 4) {
			if (!isPrepared)
				prepareStart(null, 1);
		}
	}

	/**
	 * Legacy start callback. On old platforms a null intent, or one without any of the seven
	 * marker extras, is ignored.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.d(LOGTAG, "onStart()...");

		if (android_version < 4) {
			if (intent == null)
				return;

			if (!intent.hasExtra("pomelo_uninstall")
					&& !intent.hasExtra("pomelo_ack_message")
					&& !intent.hasExtra("pomelo_reconnect_message")
					&& !intent
							.hasExtra("com.netease.pomelo.cancle_bind_G6")
					&& !intent
							.hasExtra("com.netease.pomelo.heartbeat_G6")
					&& !intent
							.hasExtra("com.netease.pomelo.heartbeat.timeout_G6")
					&& !intent
							.hasExtra("com.netease.pomelo.reconnect_G6"))
				return;
		}

		prepareStart(intent, startId);
	}

	/**
	 * Applies the same marker filter as onStart, then dispatches. START_STICKY asks the system to
	 * restart the service after it is killed, and such a restart brings a null intent, which old
	 * platforms drop here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(LOGTAG, "onStartCommand()...");

		if (android_version < 4) {
			if (intent == null)
				return Service.START_STICKY;

			if (!intent.hasExtra("pomelo_uninstall")
					&& !intent.hasExtra("pomelo_ack_message")
					&& !intent.hasExtra("pomelo_reconnect_message")
					&& !intent
							.hasExtra("com.netease.pomelo.cancle_bind_G6")
					&& !intent
							.hasExtra("com.netease.pomelo.heartbeat_G6")
					&& !intent
							.hasExtra("com.netease.pomelo.heartbeat.timeout_G6")
					&& !intent
							.hasExtra("com.netease.pomelo.reconnect_G6"))
				return Service.START_STICKY;
		}

		// prepare to start and connect to the server
		try {
			prepareStart(intent, startId);
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "prepare start failed", e);
		}

		return Service.START_STICKY;
	}

	/**
	 * Central dispatcher for every start intent. Log level and takeover checks run first.
	 * Uninstall is recorded and then falls through. Ack, reconnect data, cancel-bind and the three
	 * alarm markers each handle their case and return. Only an intent that matches none of these
	 * starts a connection.
	 */
	private void prepareStart(final Intent intent, final int startId) {
		LogUtil.d(LOGTAG, "prepareStart()...");
		isPrepared = true;
		// use the default service intent when none is given
		Intent startIntent = null;
		if (intent != null) {
			startIntent = intent;
		} else {
			startIntent = getIntent();
		}

		// Registered once per instance and released by disconnectFromBroker; it reacts to the
		// start broadcast that start() sends.
		if (startReceiver == null) {
			LogUtil.i(LOGTAG, "register start service listener.");
			startReceiver = new ServiceStartReceiver();
			registerReceiver(startReceiver, new IntentFilter(
					"com.netease.pomelo.startservice_G6"));
		}

		if (startIntent.hasExtra("logLevel")) {
			int logLevel = startIntent.getIntExtra("logLevel", 3);
			LogUtil.setLevel(logLevel);
		}

		// A takeover notice stops only an instance that has not started yet; a running instance
		// ignores it.
		if (startIntent.hasExtra("pomelo_has_service") && !isStarted) {
			LogUtil.d(LOGTAG,
					"device has another larger version service, no need this service");
			onDestroy();
			stopSelf();
			return;
		}

		// Drops the domain's reconnect data and appends it to uninstall.dat, to be sent on the
		// next connect. There is no return, so a plain start can still follow.
		if (startIntent.hasExtra("pomelo_uninstall")) {
			LogUtil.d(LOGTAG, "receive uninstall message");
			String domain = startIntent.getStringExtra("pomelo_uninstall");
			setReconnectData(domain, MessageType.uninstall, null, null);
			FileUtil.writeValue("uninstall.dat", domain);
		}

		// Both extras must be present. The ack is handled without touching the connection state.
		if (startIntent.hasExtra("pomelo_ack_domain")
				&& startIntent.hasExtra("pomelo_ack_message")) {
			LogUtil.d(LOGTAG, "receive ack message extra");
			ackMessage(startIntent.getStringExtra("pomelo_ack_domain"),
					startIntent.getStringExtra("pomelo_ack_message"));
			return;
		}

		// Merges the app-supplied reconnect data into reconnectMap, then publishes the same text
		// as reconnect2 on the bare topic.
		if (startIntent.hasExtra("pomelo_reconnect_message")
				&& startIntent.hasExtra("pomelo_reconnect_domain")) {
			LogUtil.d(LOGTAG, "receive reconnect message");
			transformDataToReconnectMap(startIntent
					.getStringExtra("pomelo_reconnect_domain"), startIntent
					.getStringExtra("pomelo_reconnect_message"));

			send(MessageType.reconnect2, null, startIntent
					.getStringExtra("pomelo_reconnect_message"));
			return;
		}

		// The extra has the form "domain:user", for example "a.example:alice" gives domain
		// a.example and user alice. A value without a colon is ignored. The user is recorded with
		// an empty signature rather than removed.
		if (startIntent.hasExtra("com.netease.pomelo.cancle_bind_G6")) {
			LogUtil.d(LOGTAG, "receive cancel bind message");
			String info = startIntent.getStringExtra("com.netease.pomelo.cancle_bind_G6");

			if (!info.contains(":"))
				return;

			if (info.split(":").length < 2)
				return;

			String domain = info.split(":")[0];
			String user = info.split(":")[1];
			setReconnectData(domain, MessageType.bind, user, "");
			
			return;
		}

		// The ping runs on a worker thread because send is synchronized on this service and
		// publishes over the network.
		if (startIntent.hasExtra("com.netease.pomelo.heartbeat_G6")) {
			LogUtil.d(LOGTAG, "Heartbeat receiver is running...");

			new Thread(new Runnable() {

				@Override
				public void run() {
					sendHeartBeat();
				}
			}).start();
			return;
		}
		
		// Teardown runs on a worker thread, while the reconnect alarm is scheduled here, and only
		// if none is pending.
		if (startIntent.hasExtra("com.netease.pomelo.heartbeat.timeout_G6")) {
			LogUtil.d(LOGTAG, "Heartbeat timeout task is running...");
			new Thread(new Runnable() {

				@Override
				public void run() {
					doConnectionLostWork();
				}
			}).start();

			if (!isReconnected) {
				LogUtil.d(LOGTAG, "heart beat is timeout and try to reconnect");
				isReconnected = true;
				tryToReconnect();
			}
			return;
		}

		// retry is increased before the attempt, so a failure that calls tryToReconnect gets a
		// longer backoff. A successful tryToConnect resets it to 0.
		if (startIntent.hasExtra("com.netease.pomelo.reconnect_G6")) {
			LogUtil.d(LOGTAG, "Reconnect time receiver is running...");
			
			retry++;
			
			if (!isConnected()) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						LogUtil.i(LOGTAG, "try to connect.");
						tryToConnect();
					}
				}).start();
			}
			return;
		}

		// if service has been stopped just because there is larger version
		// service in device, but now
		// there is not larger version service in device, then it differs from
		// being started, and it needs
		// to start
		if (this.isStopped) {
			onCreate();
			connect(startIntent, startId);
			isStopped = false;
			isStarted = true;
		} else if (!isStarted) {
			if (Utils.getServiceVersion(this) > 1)
				return;

			connect(startIntent, startId);
			isStarted = true;
		}
	}

	// get the status of the service of device
	private Integer getStatus(String domain) {
		LogUtil.d(LOGTAG, "getStatus()...");
		Integer ret = DISCONNECTED;

		if (serviceMap.containsKey(domain)) {
			ret = serviceMap.get(domain);
			if (ret == DISCONNECTED) {
				if (isConnected())
					ret = CONNECTED;
				else
					ret = DISCONNECTED;

				serviceMap.put(domain, ret);
			}
		} else {
			if (isConnected()) {
				ret = CONNECTED;
			}

			serviceMap.put(domain, ret);
		}

		return ret;
	}

	/**
	 * The service's own intent action, which setAlarm and cancelAlarm also use so that alarms
	 * restart this service.
	 */
	public static Intent getIntent() {
		LogUtil.d(LOGTAG, "getIntent()...");
		return new Intent("netease.pomelo.blizzard.push.messageservice_V1");
	}

	/**
	 * Called by the MQTT client. Without a network it only broadcasts code 500 and leaves
	 * reconnecting to the network receiver. With a network, and while the client is disconnected,
	 * it tears down, broadcasts code 510 and schedules a single reconnect.
	 */
	@Override
	public void connectionLost() throws Exception {
		LogUtil.d(LOGTAG, "connectionLost()...");

		// determine the network state
		if (!this.isNetworkOpened()) {
			LogUtil.i(LOGTAG, "network is not available now, service will wait.");
			broadcastSystemInfo(MessageType.service_disconnect, 500);
			return;
		}

		if (!isConnected()) {
			doConnectionLostWork();
			broadcastSystemInfo(MessageType.service_disconnect, 510);
			
			if (!isReconnected) {
				LogUtil.d(LOGTAG,
						"connection is lost and try to reconnect");
				isReconnected = true;
				tryToReconnect();
			}
		}
	}

	/**
	 * A topic of the form "domain/type" is routed to apps; for example "a.example/bindack" gives
	 * domain a.example and type bindack. A topic with more or fewer parts is dropped. A topic with
	 * no slash is a control message named by its MessageType.
	 */
	@Override
	public void publishArrived(String topic, byte[] payload, int qos,
			boolean retained) {
		LogUtil.d(LOGTAG, "publishArrived()...");

		String topic_arrived = topic;
		String msg_arrived = new String(payload);
		LogUtil.d(LOGTAG, "topic : " + topic_arrived + " message: "
				+ msg_arrived);

		// the message arrived
		String domain = null;
		String type = null;
		String msg = msg_arrived;

		// begin to analysis message
		if (topic_arrived.contains("/")) {
			String[] topic_sign = topic_arrived.split("/");
			if (topic_sign.length != 2) {
				LogUtil.i(LOGTAG, "message arrived is missing information.");
				return;
			}

			domain = topic_sign[0];
			type = topic_sign[1];
			LogUtil.d(LOGTAG, "domain: " + domain + " type: " + type);
		} else {
			// MessageType.valueOf throws IllegalArgumentException for a name that is not a
			// constant, so an unknown bare topic ends this callback with an exception.
			MessageType messageType = MessageType.valueOf(topic_arrived);
			switch (messageType) {
			case pong:
				LogUtil.d(LOGTAG, "it is a heartbeat ack message");
				// The pong cancels the 20 s timeout alarm armed by sendHeartBeat, using the same
				// action and request code 1 so the PendingIntent matches.
				cancelAlarm("com.netease.pomelo.heartbeat.timeout_G6", 1);
				break;
			case uninstallack:
				LogUtil.d(LOGTAG, "it is a uninstallack message.");
				FileUtil.deleteFile("uninstall.dat");
				break;
			// The reply lists the verified domains, which are always stored. With code 400 it also
			// lists failed users: each loses its reconnect data and apps are told through an _S6
			// broadcast. Failed users of the fixed domain that are also in reconnectUsers are
			// joined with ';' and broadcast as failedUsers.
			case reconnect2_ack:
				getDomains(msg_arrived);
				if (isSuccess(msg, 400)) {
					Map<String, List<String>> usersMap = getFailedUsers(msg);
					String failedUsers = "";
					for (String key : usersMap.keySet()) {
						if (usersMap.containsKey(key)) {
							if (key.equals("memo.example")) {
								List<String> users = usersMap.get(key);
								for (int i = 0; i < users.size(); i++) {
									if (reconnectUsers.contains(users.get(i))) {
										failedUsers += users.get(i);
										if (i != users.size() - 1)
											failedUsers += ";";
									}
								}
								reconnectUsers.clear();
							}

							for (String user : usersMap.get(key)) {
								setReconnectData(key,
										MessageType.cancel_bindack, user,
										null);

								broadcastServiceMessage(key,
										MessageType.cancel_bindack.toString(),
										key + ":" + user,
										"_S6");
							}
						}
					}

					if (!failedUsers.equals(""))
						broadcastServiceMessage("memo.example",
								"failedUsers", failedUsers,
								"_G6");
				}

				return;

			default:
				break;
			}

			return;
		}

		// get the message type and broadcast message to relative client
		MessageType message = MessageType.valueOf(type);
		LogUtil.d(LOGTAG, "it is a " + message + " message.");

		switch (message) {
		case reportInfoack:
		case bindack:
			broadcastReceivedMessage(message, domain, topic_arrived, msg);
			break;

		/*
		 * if the arraived message is regitserack, determine if it is succeed or
		 * not. If it is succeed, then register the client information to the
		 * register status array
		 */
		case registerack:
			// Only code 200 marks the domain REGISTERED. Any other code, or a reply that does not
			// parse, gives REGISTER_FAILED, and register() will accept a new attempt.
			if (isSuccess(msg, 200))
				serviceMap.put(domain, REGISTERED);
			else
				serviceMap.put(domain, REGISTER_FAILED);

			broadcastReceivedMessage(message, domain, topic_arrived, msg);
			break;

		// if the cancel bind succeeded, forget the user's reconnect data
		case cancel_bindack:
			if (isSuccess(msg, 200)) {
				String user = extractUser(msg);
				setReconnectData(domain, MessageType.cancel_bindack, user,
						null);
				broadcastServiceMessage(domain,
						MessageType.cancel_bindack.toString(),
						domain + ":" + user, "_S6");
			}

			broadcastReceivedMessage(message, domain, topic_arrived, msg);
			break;

		/*
		 * cache the arrived messages and broadcast the ones that are not
		 * duplicated
		 */
		case specify:
		case broadcast:
		case attachment:
			JSONArray store_msgs;

			if (type.equals("specify")) {
				if (!canReceiveMessage) {
					if (availableDomains == null
							|| !availableDomains.contains(domain)) {
						LogUtil.d(LOGTAG,
								"domain is not verified, cannot receive message.");

						refuseTimes++;
						if (refuseTimes == 3)
							canReceiveMessage = true;

						return;
					}
				}

				// Specify messages are checked for duplicates but not cached (isSpecify true);
				// broadcast and attachment messages are cached.
				store_msgs = addReceivedMessageToStore(topic_arrived, msg, true);
			} else {
				store_msgs = addReceivedMessageToStore(topic_arrived, msg,
						false);
			}

			// An empty result means every element was a duplicate or the payload did not parse, so
			// nothing is broadcast.
			if (store_msgs.length() == 0)
				return;

			broadcastReceivedMessage(message, domain, topic_arrived,
					store_msgs.toString());
			break;

		default:
			LogUtil.i(LOGTAG, "the message is error format.");
			return;
		}

		return;
	}

	// determine the arrived register acknowledge message
	private boolean isSuccess(String msg, int verifyCode) {
		LogUtil.d(LOGTAG, "isSuccess()...");
		int code = 0;

		try {
			JSONObject msgJson = new JSONObject(msg);
			code = msgJson.getInt("code");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message code failed --> JSON exception", e);
		}

		return code == verifyCode ? true : false;
	}

	/**
	 * Adds the reply's semicolon-separated "domains" to availableDomains; for example "a;b" adds a
	 * and b. A missing field is logged and nothing is added.
	 */
	private void getDomains(String msg) {
		LogUtil.d(LOGTAG, "getDomains()...");

		if (this.availableDomains == null)
			availableDomains = new ArrayList<String>();

		try {
			JSONObject msgJson = new JSONObject(msg);
			String domains = msgJson.getString("domains");
			if (domains == null || domains.equals(""))
				return;

			if (!domains.contains(";")) {
				availableDomains.add(domains);
				return;
			}

			String[] splitDomains = domains.split(";");
			for (String tmp : splitDomains)
				availableDomains.add(tmp);
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception", e);
		}
	}

	/**
	 * Groups the reply's "users" field by domain, for example "d1:u1;d1:u2;d2:u3" gives
	 * {d1:[u1,u2], d2:[u3]}. An empty or missing field gives an empty map.
	 */
	private Map<String, List<String>> getFailedUsers(String msg) {
		LogUtil.d(LOGTAG, "getFailedUsers()...");
		Map<String, List<String>> usersMap = new HashMap<String, List<String>>();

		try {
			JSONObject msgJson = new JSONObject(msg);
			String usersString = msgJson.getString("users");
			if (usersString == null || usersString.equals(""))
				return usersMap;

			String[] users = usersString.split(";");

			for (String u : users) {
				String domain = u.split(":")[0];
				String user = u.split(":")[1];
				List<String> usersList = null;
				if (!usersMap.containsKey(domain)) {
					usersList = new ArrayList<String>();
				} else {
					usersList = usersMap.get(domain);
				}

				usersList.add(user);

				usersMap.put(domain, usersList);
			}

		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
					e);
		}

		return usersMap;
	}

	/**
	 * Returns the reply's "user" field, or null when it is missing or the text does not parse.
	 */
	private String extractUser(String msg) {
		LogUtil.d(LOGTAG, "extractUser()...");

		String user = null;
		try {
			JSONObject msgJson = new JSONObject(msg);
			user = msgJson.getString("user");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG,
					"get message user failed --> JSON exception", e);
		}

		return user;
	}

	private void init(String host, int port) {
		// create the client and connection themselves
		String brokerAddress = "tcp://" + host + "@" + port;

		try {
			this.client = MqttClient.createMqttClient(brokerAddress, null);
			this.client.registerSimpleHandler(this);
		} catch (MqttException e) {
			this.client = null;
			LogUtil.e(LOGTAG, "create client failed --> mqtt exception", e);
		}
	}

	// connect to the server in a new thread
	private void connect(final Intent intent, final int startId) {
		LogUtil.d(LOGTAG, "connect()...");
		LogUtil.d(LOGTAG, "client is connect to host: " + host + ", port: "
				+ port);

		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.i(LOGTAG, "start to connect the server.");
				start(intent, startId);
			}
		}, "ServiceConnection").start();
	}

	// start to connect to the server
	synchronized void start(final Intent intent, final int startId) {
		LogUtil.d(LOGTAG, "start()...");
		if (client == null) {
			LogUtil.i(LOGTAG, "client is null, stop service.");
			onDestroy();
			stopSelf();
			return;
		}

		// send service start message
		broadcastServiceAction("com.netease.pomelo.startservice_G6");

		// if network is available, then try to connect
		if (isNetworkOpened()) {
			this.tryToConnect();
		}

		// if there is no listener to determine the network is changed or not
		// then register it
		if (netReceiver == null) {
			LogUtil.i(LOGTAG, "register network listener.");
			netReceiver = new NetworkConnectionIntentReceiver();
			registerReceiver(netReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	// send a broadcast with the given action
	private void broadcastServiceAction(String action) {
		LogUtil.d(LOGTAG, "broadcastServiceAction()...");

		Intent mIntent = new Intent();
		mIntent.setAction(action);

		sendBroadcast(mIntent);
	}

	// send a message to server with specific topic
	synchronized void send(MessageType type, String domain, String msg) {
		LogUtil.d(LOGTAG, "send()...");
		String topic = null;
		if (domain == null) {
			topic = type.toString();
		} else {
			topic = Utils.transformTopic(type, domain);
		}

		LogUtil.d(LOGTAG, "send topic: " + topic + " domain: " + domain
				+ " message : " + msg);

		try {
			if (this.client != null) {
				acquireWakeLock();
				client.publish(topic, msg.getBytes(), 1, false);
			} else {
				// A missing client shuts the service down instead of publishing.
				onDestroy();
			}
		} catch (MqttNotConnectedException e) {
			LogUtil.e(LOGTAG, "send message failed --> connection is broken ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed, 530);
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "send message failed --> persistence exception ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed, 540);
		} catch (IllegalArgumentException e) {
			LogUtil.e(LOGTAG,
					"send message failed --> illegalArgument exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, 550);
		} catch (MqttException e) {
			LogUtil.e(LOGTAG, "send message failed --> mqtt exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, 560);
		} finally {
			releaseWakeLock();
		}
	}

	/**
	 * Acks go to the domain's "/sys" receiver action. Data batches first record the last element's
	 * timestamp in the reconnect data and tell apps through an _S6 broadcast, then are delivered.
	 * If the batch does not parse, msgs stays null and broadcastMessage sends nothing.
	 */
	private void broadcastReceivedMessage(MessageType type, String domain,
			String key, String msg) {
		LogUtil.d(LOGTAG, "broadcastReceivedMessage()...");

		switch (type) {
		case registerack:
		case bindack:
		case cancel_bindack:
		case reportInfoack:
			broadcastServiceMessage(domain + "/sys", key, msg, "_G6");
			break;

		case specify:
		case broadcast:
		case attachment:
			JSONArray msgs = null;
			try {
				msgs = new JSONArray(msg);
				JSONObject obj = msgs.getJSONObject(msgs.length() - 1);

				if (type == MessageType.broadcast) {
					lastReceivedBroadcastTime = obj.getLong("timestamp");
					setReconnectData(domain, MessageType.broadcast, null,
							String.valueOf(lastReceivedBroadcastTime));
					broadcastServiceMessage(domain,
							MessageType.broadcast.toString(),
							String.valueOf(lastReceivedBroadcastTime),
							"_S6");
				} else if (type == MessageType.attachment) {
					lastReceivedAttachmentTime = obj.getLong("timestamp");
					setReconnectData(domain, MessageType.attachment, null,
							String.valueOf(lastReceivedAttachmentTime));
					broadcastServiceMessage(domain,
							MessageType.attachment.toString(),
							String.valueOf(lastReceivedAttachmentTime),
							"_S6");
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG,
						"new JSONObject failed --> JSON exception ", e);
			}

			broadcastMessage(domain, key, msgs);
			break;

		default:
			LogUtil.e(LOGTAG,
					"broadcast message is error format --> Message is error.");
			return;
		}
	}

	// broadcast the messages in chunks of at most 100
	private void broadcastMessage(String domain, String key, JSONArray store_msgs) {
		if (store_msgs != null) {
			if (store_msgs.length() > 100) {
				int size = store_msgs.length();
				int count = 0;
				do {
					JSONArray array = new JSONArray();
					for (int i = 0; i < 100; i++) {
						if (count + i >= size)
							break;

						try {
							array.put(store_msgs.get(count + i));
						} catch (JSONException e) {
							LogUtil.e(LOGTAG,
									"get message failed --> JSON exception.", e);
						}
					}

					count += 100;

					broadcastServiceMessage(domain, key, array.toString(),
							"_G6");
				} while (count < size);
			} else {
				broadcastServiceMessage(domain, key, store_msgs.toString(),
						"_G6");
			}
		}
	}

	// determine if the client is connected or not
	protected boolean isConnected() {
		LogUtil.d(LOGTAG, "isConnected()...");
		return (this.client != null && this.client.isConnected()) ? true
				: false;
	}

	// determine the network is connected or not
	private boolean isNetworkOpened() {
		LogUtil.d(LOGTAG, "isNetworkOpened()...");
		try {
			ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			if (conn.getActiveNetworkInfo() != null
					&& conn.getActiveNetworkInfo().isAvailable()
					&& conn.getActiveNetworkInfo().isConnected()) {
				LogUtil.d(LOGTAG, "network is available.");
				return true;
			} else {
				LogUtil.d(LOGTAG, "network is unavailable.");
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Opens the session with the stored clientId, cleanStart false and a keep-alive of
	 * Short.MAX_VALUE (32767 s), with the verify payload as the QoS 1 will message. After
	 * connecting it arms the heartbeat, resets the retry state and resends either stored or
	 * requested reconnect data and any pending uninstalls.
	 */
	private boolean tryToConnect() {
		LogUtil.d(LOGTAG, "tryToConnect()...");
		boolean ret = true;
		// combine connecting message for pomelo system
		String msg = Utils.transformJSONData(MessageType.verify, null, null,
				this.sdkKey, String.valueOf(6006));

		try {
			if (client == null) {
				onDestroy();
				stopSelf();
				ret = false;
			} else {
				acquireWakeLock();
				// The gate and verified domains are reset before connecting, so only domains
				// confirmed on this connection pass, until reconnect data is sent.
				canReceiveMessage = false;
				availableDomains = new ArrayList<String>();

				// try to connect server
				this.client.connect(clientId, false, Short.MAX_VALUE,
						MessageType.verify.toString(), 1, msg, false);
				// Arms the first heartbeat alarm (request code 0) one interval after connecting.
				this.setAlarm("com.netease.pomelo.heartbeat_G6", 0,
						heart_beat_interval);

				isReconnected = false;
				retry = 0;

				// With no reconnect data yet, apps are asked to supply it; they answer with
				// intents that prepareStart handles. With data, it is sent at once and the specify
				// gate opens.
				if (reconnectMap == null) {
					broadcastServiceMessage(
							"com.netease.pomelo.pushservice.reconnect",
							MessageType.reconnect.toString(), "",
							"_S6");
				} else {
					canReceiveMessage = true;

					String reconnectMsg = getReconnectData();
					send(MessageType.reconnect2, null, reconnectMsg);
				}

				// uninstall.dat is deleted only when an uninstallack arrives, so pending
				// uninstalls are resent on every connect until acknowledged.
				if (FileUtil.dataFileExists("uninstall.dat")) {
					uninstallSet = FileUtil.getValues("uninstall.dat");
					sendUninstallMessage();
				}

				// send broadcast to client
				this.broadcastSystemInfo(MessageType.service_connect, 200);
			}
		} catch (MqttException e) {
			LogUtil.e(LOGTAG, "connect to the server failed --> mqtt exception ",
					e);
			broadcastSystemInfo(MessageType.service_connect_failed, 520);
			doConnectionLostWork();

			tryToReconnect();
			ret = false;
		} finally {
			releaseWakeLock();
		}

		return ret;
	}

	// if connection lost or connect failed, system will implement to reconnect
	private void tryToReconnect() {
		LogUtil.d(LOGTAG, "tryToReconnect()...");

		if (this.retry == 0) {
			// first try to connect
			this.waitTime = Utils.randomWaitTime(30 * 1000);
			LogUtil.d(LOGTAG, "first time to reconnect and sleep " + waitTime
					+ "ms");
		} else {
			// wait longer with each retry, at most 5 minutes
			LogUtil.d(LOGTAG, "now it has retried " + this.retry
					+ " times to connect to the server");
			if (this.retry <= 5)
				waitTime = Utils.randomWaitTime(this.retry * 60 * 1000);
			if (this.retry > 5)
				waitTime = 5 * 60 * 1000;

			LogUtil.d(LOGTAG, "now wait " + waitTime + "ms");
		}

		setAlarm("com.netease.pomelo.reconnect_G6", 2, this.waitTime);
	}

	/**
	 * Concatenates the current millisecond time and ANDROID_ID and keeps at most 22 characters,
	 * the client-id limit of MQTT 3.1. For example a 13-digit time and a 16-character id give 29
	 * characters, cut to 22. Runs only while clientId is null.
	 */
	private void generateClientId() {
		LogUtil.d(LOGTAG, "generateClientId()...");
		if (clientId == null) {
			String time = "" + (new Date()).getTime();
			String android_id = Settings.System.getString(this
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			clientId = time + android_id;
			if (clientId.length() > 22) {
				clientId = clientId.substring(0, 22);
			}

			LogUtil.i(LOGTAG, "client id is: " + clientId);
		}
	}

	// add received message to queue for caching
	private JSONArray addReceivedMessageToStore(String topic, String message,
			boolean isSpecify) {
		LogUtil.d(LOGTAG, "addReceivedMessageToStore()...");
		JSONArray displayMessages = new JSONArray();
		try {
			JSONArray msgs = new JSONArray(message);
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject msg = msgs.getJSONObject(i);
				Message mq_msg = new Message(topic, msg);

				boolean isDuplicate = messageQueue.contains(mq_msg);
				if (isDuplicate) {
					LogUtil.d(LOGTAG,
							"message is duplicated and will be threw away.");
				}

				if (messageQueue.size() > 100)
					messageQueue.poll();

				if (!isDuplicate) {
					if (!isSpecify) {
						LogUtil
								.d(LOGTAG,
										"it is not a specify message, so add into cache queue.");
						messageQueue.add(mq_msg);
					}

					displayMessages.put(mq_msg.getMsg());
					LogUtil
							.i(
									LOGTAG,
									"add message to cache queue and prepare to broadcast. Right now the queue size is "
											+ messageQueue.size());
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "new JSONArray failed --> JSON exception", e);
		}

		return displayMessages;
	}

	// unregister the receivers and disconnect from the server
	private void disconnectFromBroker() {
		LogUtil.d(LOGTAG, "disconnectFromBroker()...");
		// unregister network listener
		try {
			if (netReceiver != null) {
				LogUtil.i(LOGTAG, "unregister NetworkConnectionIntentReceiver.");
				unregisterReceiver(netReceiver);
				netReceiver = null;
			}
			
			if (startReceiver != null) {
				LogUtil.i(LOGTAG, "unregister ServiceStartReceiver.");
				unregisterReceiver(startReceiver);
				startReceiver = null;
			}
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "unregister failed", e);
		}

		// disconnect from the server normally
		try {
			if (this.client != null) {
				LogUtil.i(LOGTAG, "disconnect from server.");
				this.client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil
					.e(LOGTAG, "disconnect failed --> persistence exception",
							e);
		} finally {
			client = null;
			isStarted = false;
			isPrepared = false;
		}
	}

	/**
	 * Sends one message listing every pending domain, after removing those domains from serviceMap
	 * so a later register starts from a fresh status.
	 */
	private void sendUninstallMessage() {
		LogUtil.d(LOGTAG, "sendUninstallMessage()...");

		if (uninstallSet == null || uninstallSet.size() <= 0)
			return;

		String msg = Utils.transformJSONData(MessageType.uninstall, null,
				uninstallSet, uuid);

		for (String domain : uninstallSet) {
			serviceMap.remove(domain);
		}

		send(MessageType.uninstall, null, msg);
		uninstallSet = null;
	}

	// broadcast message to relative client which is bound to this service
	private void broadcastServiceMessage(String domain,
			String topic, String msg, String action) {
		LogUtil.d(LOGTAG, "broadcastServiceMessage()...");

		Intent mIntent = new Intent();
		// add this flag to access broadcast receiver
		mIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		// add all the information to intent
		mIntent.setAction(domain + action);
		mIntent.putExtra("topic", topic);
		mIntent.putExtra("message", msg);

		sendBroadcast(mIntent);
	}

	/**
	 * System events go to a fixed action prefix plus "_G6", with the code wrapped by
	 * Utils.transformJSONData.
	 */
	private void broadcastSystemInfo(MessageType type, int code) {
		LogUtil.d(LOGTAG, "broadcastSystemInfo()...");
		String msg = Utils.transformJSONData(type, null, null, String
				.valueOf(code));
		String domain = "com.netease.pushservice.core.PushServiceBlizzard_V";

		broadcastServiceMessage(domain, type.toString(), msg, "_G6");
	}

	/**
	 * Puts the interval back to 60 s, clears every domain status, cancels both heartbeat alarms
	 * and disconnects. It keeps the client object, so tryToConnect can reuse it.
	 */
	private void doConnectionLostWork() {
		LogUtil.d(LOGTAG, "doConnectionLostWork()...");
		heartbeat_times = 0;
		heart_beat_interval = 60 * 1000L;
		serviceMap.clear();
		isReconnected = false;
		
		cancelAlarm("com.netease.pomelo.heartbeat.timeout_G6", 1);
		cancelAlarm("com.netease.pomelo.heartbeat_G6", 0);
		
		try {
			if (this.client != null) {
				acquireWakeLock();
				this.client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil
					.e(LOGTAG, "disconnect failed --> persistence exception",
							e);
		} finally {
			releaseWakeLock();
		}

		LogUtil.i(LOGTAG, "reset heart beat and now the heart beat interval is "
				+ heart_beat_interval + "ms");
	}

	/**
	 * Splits the stored list on '&', for example "a&b" gives [a, b]. When no list is stored, it
	 * writes the default address and uses that alone.
	 */
	private void saveLocalIP() {
		LogUtil.d(LOGTAG, "saveLocalIP()...");
		String ips = FileUtil.getProperty("local_ip.dat", "serverIP");

		if (ips != null) {
			if (ips.indexOf("&") != -1) {
				storeIPs = ips.split("&");
			} else {
				storeIPs = new String[1];
				storeIPs[0] = ips;
			}
		} else {
			FileUtil.writeProperty("local_ip.dat", "serverIP", "203.0.113.10");
			storeIPs = new String[1];
			storeIPs[0] = "203.0.113.10";
		}

	}

	/**
	 * True when any address that the host name resolves to matches a stored IP. A lookup failure
	 * or empty storeIPs gives false.
	 */
	private boolean checkDomain(String domain) {
		LogUtil.d(LOGTAG, "checkDomain()...");
		InetAddress[] addresses = null;
		try {
			addresses = InetAddress.getAllByName(domain);
		} catch (UnknownHostException e) {
			LogUtil.e(LOGTAG, "get ip address error");
		}

		if (addresses != null) {
			if (this.storeIPs != null) {
				for (String ip : this.storeIPs) {
					for (InetAddress dip : addresses) {
						if (ip.equals(dip.getHostAddress()))
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The content is a JSON array from an app, checked for duplicates and cached under
	 * "domain/specify". The last element supplies the user, the timestamp and an optional server
	 * lastTime. The client's stored time is reported only when it is older: stored 1000 and server
	 * 2000 report 1000, while stored 3000 reports nothing.
	 */
	private void ackMessage(String domain, String content) {
		LogUtil.d(LOGTAG, "ackMessage()...");
		LogUtil.d(LOGTAG, "receive ack message : " + content);

		try {
			JSONArray syArray = addReceivedMessageToStore(domain + "/"
					+ MessageType.specify.toString(), content, false);

			if (syArray.length() == 0) {
				LogUtil.d(LOGTAG, "ack message is duplicated");
				return;
			}

			JSONObject obj = syArray.getJSONObject(syArray.length() - 1);
			String user = obj.getString("user");
			String serverLastTime = null;

			if (obj.has("lastTime"))
				serverLastTime = obj.getString("lastTime");

			// only report the client's last time when it is older than the
			// server's
			String clientLastTime = null;
			
			if (reconnectMap != null) {
				ReconnectData rData = reconnectMap.get(domain);
				if (rData != null) {
					String userLastTime = rData.getUsers().get(user);
					if (serverLastTime != null && userLastTime != null) {
						if (Long.parseLong(userLastTime) < Long
								.parseLong(serverLastTime))
							clientLastTime = userLastTime;
					}
				}
			}
			

			// The ack is sent on its own thread; its send waits for this service's monitor, like
			// other publishes.
			new AckThread(domain, syArray, clientLastTime).start();

			lastReceivedSpecifyTime = obj.getLong("timestamp");
			setReconnectData(domain, MessageType.specify, user,
					String.valueOf(lastReceivedSpecifyTime));
			broadcastServiceMessage(domain, MessageType.specify.toString(),
					domain + ":" + user + "/" + String.valueOf(lastReceivedSpecifyTime),
					"_S6");
			LogUtil.i(LOGTAG, "last received specify message timestamp: "
					+ lastReceivedSpecifyTime);
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "ack message is error format.", e);
		}
	}

	// service stop operation, disconnect from the server
	@Override
	public void onDestroy() {
		LogUtil.d(LOGTAG, "onDestroy()...");
		disconnectFromBroker();
		doConnectionLostWork();
	}

	// define the methods to override
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(LOGTAG, "onBind()...");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d(LOGTAG, "onUnBind()...");
		return false;
	}

	/**
	 * Builds one ack covering a batch: every msgId goes into a set, so repeats merge. The user
	 * comes from the last element that parsed. Types are joined with ';' with empty slots kept:
	 * types a, none and b give "a;;b".
	 */
	private class AckThread extends Thread {
		private final String LOGTAG = LogUtil.makeLogTag(AckThread.class);
		private String domain;
		private JSONArray syArray;
		private String lastReceiveTime;

		public AckThread(String domain, JSONArray syArray, String lastReceiveTime) {
			this.domain = domain;
			this.syArray = syArray;
			this.lastReceiveTime = lastReceiveTime;
		}

		@Override
		public void run() {
			LogUtil.d(LOGTAG, "AckThread run()...");
			Set<String> timestampSet = new HashSet<String>();

			if (syArray == null) {
				LogUtil.d(LOGTAG, "ack message is null.");
				return;
			}

			String user = null;
			String ackType = "";
			for (int i = 0; i < syArray.length(); i++) {
				try {
					JSONObject obj = syArray.getJSONObject(i);
					user = obj.getString("user");
					timestampSet.add(obj.getString("msgId"));

					if (obj.has("type"))
						ackType += obj.getString("type");

					if (i != syArray.length() - 1)
						ackType += ";";
				} catch (JSONException e) {
					LogUtil.e(LOGTAG,
							"resolve specify message failed --> JSON exception ",
							e);
				}
			}

			LogUtil.i(LOGTAG, "ack user:" + user);

			String ackMessage = Utils.transformJSONData(MessageType.ack, null,
					timestampSet, user, ackType, lastReceiveTime);
			send(MessageType.ack, domain, ackMessage);
		}

	}

	/**
	 * If the host already resolves to a stored IP, it returns the default host name. Otherwise it
	 * fetches the public IP list, replaces storeIPs, saves them joined with '&' and returns a
	 * random stored IP. An empty list keeps the previous storeIPs.
	 */
	private class HttpGetResult implements Callable<String> {
		String result = "messaging.example";

		@Override
		public String call() throws Exception {
			LogUtil.d(LOGTAG, "begin future task...");

			if (!checkDomain(host)) {
				LogUtil.d(LOGTAG, "domain cannot be mapped to local ips");
				String httpResult = Utils
						.getHttpResponse("http://stats.messaging.example/dns/publicIps?domain=messaging.example");
				if (!httpResult.equals("") && httpResult != null) {
					String ipstr = "";
					try {
						JSONObject jsonObj = new JSONObject(httpResult);
						JSONArray ips = jsonObj.getJSONArray("publicIps");
						if (ips.length() != 0) {
							storeIPs = new String[ips.length()];
						}

						for (int i = 0; i < ips.length(); i++) {
							storeIPs[i] = ips.getString(i);
							ipstr += ips.getString(i);
							if (i != ips.length() - 1)
								ipstr += "&";
						}
					} catch (JSONException e) {
						LogUtil
								.e(LOGTAG, "public ips parse error --> JSON exception");
					}

					if (!ipstr.equals(""))
						FileUtil.writeProperty("local_ip.dat", "serverIP",
								ipstr);
				}

				if (storeIPs.length != 0)
					result = storeIPs[Utils.getRandomNum(storeIPs.length)];
			}

			return result;
		}
	}

	/**
	 * Updates one domain's reconnect data by type. Uninstall removes the domain. Bind stores the
	 * signature and starts the user at "0". Broadcast and attachment keep the larger number
	 * (stored 100 with info 90 stays 100). Specify raises times only for known users.
	 * Cancel_bindack removes the user.
	 */
	private synchronized void setReconnectData(String domain, MessageType type,
			String user, String info) {
		LogUtil.d(LOGTAG, "setReconnectData()...");

		if (reconnectMap == null)
			reconnectMap = new HashMap<String, ReconnectData>();

		ReconnectData data = null;

		if (reconnectMap.containsKey(domain))
			data = reconnectMap.get(domain);
		else
			data = new ReconnectData();

		// info is signature when type is bind
		if (type == MessageType.uninstall) {
			if (reconnectMap.containsKey(domain))
				reconnectMap.remove(domain);
		} else {
			switch (type) {
			case bind:
				Map<String, String> signatureMap = data.getSignatures();
				signatureMap.put(user, info);
				data.setSignatures(signatureMap);
				if (!data.getUsers().containsKey(user))
					data.getUsers().put(user, "0");
				break;
			case broadcast:
				if (Long.parseLong(info) > Long.parseLong(data.getBroadcast()))
					data.setBroadcast(info);
				break;
			case attachment:
				if (Long.parseLong(info) > Long
						.parseLong(data.getAttachment()))
					data.setAttachment(info);
				break;
			case specify:
				Map<String, String> userMap = data.getUsers();
				if (userMap.get(user) != null) {
					if (Long.parseLong(info) > Long.parseLong(userMap
							.get(user))) {
						userMap.put(user, info);
						data.setUsers(userMap);
					}
				}
				break;
			case cancel_bindack:
				Map<String, String> signature = data.getSignatures();
				if (signature.containsKey(user))
					signature.remove(user);

				Map<String, String> info_user = data.getUsers();
				if (info_user.containsKey(user))
					info_user.remove(user);

				data.setUsers(info_user);
				data.setSignatures(signature);
				break;
			}

			reconnectMap.put(domain, data);
		}
	}

	/**
	 * Serialises all reconnect data as ';'-joined lists: users as
	 * "domain:user:lastTime:signature", and times as "domain:time". For example user u with time
	 * 5, signature s and broadcast 7 gives "d:u:5:s" and "d:7". It needs reconnectMap to be
	 * non-null and also collects reconnectUsers.
	 */
	private synchronized String getReconnectData() {
		LogUtil.d(LOGTAG, "getReconnectData()...");
		String broadcastTime = "";
		String attachmentTime = "";
		String users = "";
		for (String key : reconnectMap.keySet()) {
			if (!reconnectMap.containsKey(key)) {
				LogUtil.d(LOGTAG, key + " reconnect map is null.");
				continue;
			}

			ReconnectData rData = reconnectMap.get(key);
			Map<String, String> userMap = rData.getUsers();
			Map<String, String> siMap = rData.getSignatures();

			for (String user : userMap.keySet()) {
				String lastTime = userMap.get(user) == null ? "0" : userMap
						.get(user);
				String signature = siMap.get(user) == null ? "" : siMap
						.get(user);
				if (key.equals("memo.example")) {
					if (!signature.equals("") && signature != null) {
						if (!reconnectUsers.contains(user))
							this.reconnectUsers.add(user);
					}
				}
				users += key + ":" + user + ":" + lastTime + ":" + signature
						+ ";";
			}

			broadcastTime += key + ":" + rData.getBroadcast() + ";";
			attachmentTime += key + ":" + rData.getAttachment() + ";";
		}

		if (!users.equals(""))
			users = users.substring(0, users.length() - 1);
		if (!broadcastTime.equals(""))
			broadcastTime = broadcastTime.substring(0,
					broadcastTime.length() - 1);
		if (!attachmentTime.equals(""))
			attachmentTime = attachmentTime.substring(0, attachmentTime
					.length() - 1);

		String reconnectInfo = Utils.transformJSONData(
				MessageType.reconnect2, null, null, uuid,
				broadcastTime, attachmentTime, users);

		return reconnectInfo;
	}

	/**
	 * Parses app-supplied reconnect text for one domain and strips the "domain:" prefixes. Each
	 * user entry must split into exactly three parts, for example "d:u:5:s" gives u with time 5
	 * and signature s. Java's split drops trailing empty fields, so "u:5:" has two parts. A bad
	 * entry ends the method before the map is updated; for a domain already in the map, entries
	 * applied before it are kept.
	 */
	private synchronized void transformDataToReconnectMap(String domain,
			String message) {
		LogUtil.d(LOGTAG, "transformDataToReconnectMap()...");

		if (reconnectMap == null)
			reconnectMap = new HashMap<String, ReconnectData>();

		ReconnectData data = null;

		if (reconnectMap.containsKey(domain))
			data = reconnectMap.get(domain);
		else
			data = new ReconnectData();

		try {
			JSONObject jsonObj = new JSONObject(message);
			if (jsonObj.has("broadcast")) {
				String info = jsonObj.getString("broadcast");
				if (info.contains(domain + ":")) {
					info = info.replace(domain + ":", "");
					data.setBroadcast(info);
				}
			}

			if (jsonObj.has("attachment")) {
				String info = jsonObj.getString("attachment");
				if (info.contains(domain + ":")) {
					info = info.replace(domain + ":", "");
					data.setAttachment(info);
				}
			}

			if (jsonObj.has("users")) {
				String info = jsonObj.getString("users");
				String[] infos;

				if(info.contains(";"))
					infos = info.split(";");
				else {
					infos = new String[1];
					infos[0] = info;
				}
				
				for (String in : infos) {
					if (in.contains(domain + ":")) {
						in = in.replace(domain + ":", "");
					}

					String[] userInfos = null;

					if (in.contains(":"))
						userInfos = in.split(":");
					
					if (userInfos == null || userInfos.length != 3) {
						LogUtil.d(LOGTAG,
								"reconnect data is error format.");
						return;
					} else {
						data.getUsers().put(userInfos[0], userInfos[1]);
						data.getSignatures().put(userInfos[0],
								userInfos[2]);
						
						if (domain.equals("memo.example")) {
							if (userInfos[2] != null && !userInfos[2].equals("")) {
								if (!reconnectUsers.contains(userInfos[0]))
									this.reconnectUsers.add(userInfos[0]);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "transform data failed --> JSON exception", e);
		}

		reconnectMap.put(domain, data);
	}

	// send heart beat to the server and schedule the next one
	private void sendHeartBeat() {
		LogUtil.d(LOGTAG, "sendHeartBeat()...");
		LogUtil.d(LOGTAG, "send heat beat message to server.");

		if (client == null) {
			onDestroy();
			return;
		}
			
		setAlarm("com.netease.pomelo.heartbeat.timeout_G6", 1, 20 * 1000);
		
		send(MessageType.ping, null, "{}");
		

		if (heartbeat_times >= 5) {
			heart_beat_interval *= 2;
			if (heart_beat_interval > 10 * 60 * 1000)
				heart_beat_interval = 10 * 60 * 1000L;

			LogUtil.i(LOGTAG, "heart beat interval is now: "
					+ heart_beat_interval + "ms");
			heartbeat_times = 0;
		} else {
			heartbeat_times++;
		}

		setAlarm("com.netease.pomelo.heartbeat_G6", 0,
				heart_beat_interval);
		LogUtil.d(LOGTAG, "heat beat has sent " + heartbeat_times
				+ " round normally, heartbeat interval is now: "
				+ heart_beat_interval + "ms");
	}

	// schedule the service to be started with the given action extra
	private void setAlarm(String action, int requestCode, long time) {
		LogUtil.d(LOGTAG, "setAlarm()...");
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("netease.pomelo.blizzard.push.messageservice_V1");
		intent.putExtra(action, true);
		PendingIntent ping = PendingIntent.getService(this, requestCode,
				intent, PendingIntent.FLAG_ONE_SHOT);

		alarm
				.set(AlarmManager.RTC, (System.currentTimeMillis() + time),
						ping);
	}

	/**
	 * Intent equality ignores extras, so the request code alone decides which alarm is cancelled.
	 */
	private void cancelAlarm(String action, int requestCode) {
		LogUtil.d(LOGTAG, "cancelAlarm()...");
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("netease.pomelo.blizzard.push.messageservice_V1");
		intent.putExtra(action, true);
		PendingIntent ping = PendingIntent.getService(this, requestCode,
				intent, PendingIntent.FLAG_ONE_SHOT);

		alarm.cancel(ping);
	}

	/**
	 * When the network drops, it tears down and broadcasts code 500. When the network returns
	 * while disconnected, it sets the heartbeat interval by network type and starts one connect
	 * attempt, guarded by isReconnected.
	 */
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
		private final String LOGTAG = LogUtil
				.makeLogTag(NetworkConnectionIntentReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(LOGTAG, "NetworkConnectionIntentReceiver onReceive()...");
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (!isNetworkOpened()) {
				doConnectionLostWork();
				LogUtil.i(LOGTAG, "network is not available now, service will wait.");
				broadcastSystemInfo(MessageType.service_disconnect, 500);
			} else if (isNetworkOpened() && !isConnected()) {
				LogUtil.d(LOGTAG, "network is ok and try to connect to the server.");
				if (info != null && info.isConnected()) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {
						PushServiceBlizzard_V1.heart_beat_interval = 120 * 1000L;
						LogUtil.d(LOGTAG,
								"wifi network is connected and set heart beat is "
										+ PushServiceBlizzard_V1.heart_beat_interval
										+ "ms");
					} else {
						PushServiceBlizzard_V1.heart_beat_interval = 60 * 1000L;
						LogUtil.d(LOGTAG,
								"mobile network is connected and set heart beat is "
										+ PushServiceBlizzard_V1.heart_beat_interval
										+ "ms");
					}
				}

				if (!isReconnected) {
					LogUtil.d(LOGTAG,
							"network is changed and try to connect");
					isReconnected = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							LogUtil.i(LOGTAG, "try to connect.");
							tryToConnect();
						}
					}).start();
				}
			}
		}
	}

	/**
	 * On each start broadcast, stops this instance when Utils reports a larger-version service,
	 * and marks isStopped so a later plain start rebuilds it.
	 */
	private class ServiceStartReceiver extends BroadcastReceiver {
		private final String LOGTAG = LogUtil
				.makeLogTag(ServiceStartReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(LOGTAG, "ServiceStartReceiver onReceive()...");
			if (Utils.hasLargerVersionService(context)) {
				LogUtil
						.d(LOGTAG, "there is larger version service in device then stop self");
				stopSelf();
				onDestroy();
				isStopped = true;
			}
		}
	}

	// wake lock methods, avoid device to sleep
	private void acquireWakeLock() {
		LogUtil.d(LOGTAG, "acquireWakeLock()...");
		if (wakeLock == null) {
			LogUtil.d(LOGTAG, "Acquiring wake lock");
			PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	/**
	 * Releases and forgets the shared lock. In a nested pair, such as send inside tryToConnect,
	 * the inner release ends the hold for both.
	 */
	private void releaseWakeLock() {
		LogUtil.d(LOGTAG, "releaseWakeLock()...");
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Throwable th) {
			// ignore exceptions possibly related to WakeLock being held and/or
			// released
		}
	}
	// wake lock methods end
}
