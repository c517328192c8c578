/*
 * Static helpers for a push client. They build outgoing JSON request strings from a message type
 * and positional arguments, and turn JSON replies into Event objects. They also deliver events to
 * handlers grouped by Context, and create message ids from a shared counter. Other helpers compute
 * randomized wait times, find the highest-numbered started push service version and its package,
 * and fetch a URL's body. Only generateMsgId keeps state, in the static id counter shared by all
 * callers.
 */
package com.netease.pushservice.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String LOGTAG = LogUtil
            .makeLogTag(Utils.class);
    
    /**
     * Shared counter behind every generated message id; it is read and then incremented, so the
     * first id ends in 0.
     */
    private static long id = 0; 

    /**
     * Joins topic and the type's toString with a slash, so topic "news" and a type printing as
     * "bind" give "news/bind".
     */
    public static String transformTopic(MessageType type, String topic) {
        LogUtil.d(LOGTAG,"transformTopic()...");
        StringBuffer topic_b = new StringBuffer();
        topic_b.append(topic).append("/").append(type.toString());
        return topic_b.toString();
    }
    
    /**
     * Parses msg as JSON and keeps the whole object on the event, then reads the integer "code"
     * field. If msg is not valid JSON or has no integer "code", getInt throws JSONException and
     * the method returns null, leaving no event. A parsed reply whose type is not in the switch
     * below also returns null.
     */
    public static Event transformEvent(MessageType type, String msg) {
        LogUtil.d(LOGTAG,"transformEvent()...");
        Event event = new Event();
        JSONObject json = null;
        int code = -1;
        try {
            json = new JSONObject(msg);
            event.setMsg(json);
            code = json.getInt("code");
        } catch (JSONException e) {
            LogUtil.e(LOGTAG,"new JSONObject failed --> JSON exception ",e);
            return null;
        }
        
        // Only code 200 marks success. For any other code the success flag is left at whatever a
        // new Event starts with, and an Error carries the code and its Code.getDes text.
        if(code == 200) {
            event.setSuccess(true);
            event.setError(null);
        } else {
            com.netease.pushservice.event.Error error_e = new com.netease.pushservice.event.Error();
            error_e.setErrorType(code);
            error_e.setErrorDes(Code.getDes(code));
            event.setError(error_e);
        }
        // Only these nine acknowledgement and service-state types map to an EventType.
        switch(type) {
            case registerack:
                event.setType(EventType.REGISTER);
                break;
            case bindack:
                event.setType(EventType.BIND_ACCOUNT);
                break;
            case reportInfoack:
                event.setType(EventType.REPORT_INFORMATION);
                break;
            case cancel_bindack:
                event.setType(EventType.CANCEL_BIND_ACCOUNT);
                break;
            case service_connect:
                event.setType(EventType.SERVICE_CONNECT);
                break;
            case service_connect_failed:
                event.setType(EventType.SERVICE_CONNECT_FAILED);
                break;
            case service_disconnect:
                event.setType(EventType.SERVICE_DISCONNECT);
                break;
            case service_send_failed:
                event.setType(EventType.SERVICE_SEND_FAILED);
                break;
            case service_heartbeat_failed:
                event.setType(EventType.SERVICE_HEARTBEAT_FAILED);
                break;
        default:
            LogUtil.e(LOGTAG,"error system message type");
            return null;
        }
        LogUtil.d(LOGTAG, "event success is : " + event.isSuccess()
                + " event type: " + event.getType().toString());
        return event;
    }

    /**
     * Builds the JSON text of one outgoing message. The meaning of each args position depends on
     * message_type, so callers must pass them in exactly this order. Too few args throws
     * ArrayIndexOutOfBoundsException, which escapes because only JSONException is caught. An
     * unknown type still returns a string, holding only the attachment fields.
     */
    public static String transformJSONData(MessageType message_type,
            Map attachment_map,
            Set<String> domains, String... args) {

        LogUtil.d(LOGTAG,"transformJSONData()...");
        JSONObject json = new JSONObject();

        if (attachment_map != null) {
            // Attachment entries are written first, so a fixed field with the same key written
            // later replaces them. Keys and values must be Strings, or the casts throw
            // ClassCastException.
            Set<Map.Entry> attach_set = attachment_map
                    .entrySet();
            for (Map.Entry e : attach_set) {
                try {
                    json.put(((String) e.getKey()).toString(), ((String) e.getValue()).toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Joins the set with ";" in its iteration order, for example {"a","b"} gives "a;b". A null
        // or empty set leaves an empty string. The ack case sends this same string as "msgIds", so
        // the set then holds message ids.
        String domain_str = "";
        String[] tmp = null;
        if (domains != null) {
            tmp = domains.toArray(new String[domains.size()]);
            for (int i = 0; i < tmp.length; ++i) {

                if (i != tmp.length - 1) {
                    domain_str += tmp[i] + ";";
                } else {
                    domain_str += tmp[i];
                }
            }
        }

        switch (message_type) {
            case register:
            case bind:
                try {
                    json.put("deviceId", args[0]);
                    json.put("deviceModel", args[1]);
                    json.put("osVersion", args[2]);
                    json.put("sdkVersion", args[3]);
                    json.put("productVersion", args[4]);
                    json.put("productKey", args[5]);
                    json.put("msgId", args[6]);
                    // register needs at least 7 args (indexes 0–6); bind needs 12 (indexes 0–11)
                    // for the extra signing fields.
                    if (message_type == MessageType.bind) {
                        json.put("user", args[7]);
                        json.put("timestamp", args[8]);
                        json.put("signature", args[9]);
                        json.put("nonce", args[10]);
                        json.put("expire_time", args[11]);

                    }
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add register|bind message failed--> JSON exception ",e);
                }
                break;
            case ordinary:
                try {
                    json.put("msgId", args[0]);
                    json.put("domain", args[1]);
                    json.put("deviceId", args[2]);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add ordinary message failed --> JSON exception ",e);
                }
                break;
            case reportInfo:
                try {
                    json.put("msgId", args[0]);
                    json.put("domain", args[1]);
                    json.put("deviceId", args[2]);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add report information message failed --> JSON exception ",e);
                }
                break;
            case cancel_bind:
                try {
                    json.put("user", args[0]);
                    json.put("msgId", args[1]);
                    json.put("deviceId", args[2]);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add cancel_bind message failed --> JSON exception ",e);
                }
                break;
            case reconnect:
                try {
                    json.put("deviceId", args[0]);
                    json.put("broadcast", args[1]);
                    json.put("attachment", args[2]);
                    // tmp is set whenever domains is non-null, so an empty set still adds "users"
                    // as an empty string; a null set omits the field.
                    if(tmp != null) {
                        json.put("users", domain_str);
                    }
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add reconnect message failed --> JSON exception ",e);
                }
                break;
            // Unlike reconnect, users come ready-joined in args[3], and an empty string in
            // args[1], args[2] or args[3] leaves that field out.
            case reconnect2:
                try {
                    json.put("deviceId", args[0]);
                    if(!args[1].equals(""))
                        json.put("broadcast", args[1]);
                    if(!args[2].equals(""))
                        json.put("attachment", args[2]);
                    if(!args[3].equals(""))
                        json.put("users", args[3]);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add reconnect2 message failed --> JSON exception ",e);
                }
                break;
            case offline:
                try {
                    json.put("deviceId", args[0]);
                    json.put("broadcast", args[1]);
                    json.put("attachment", args[2]);
                    if(tmp != null) {
                        json.put("users", domain_str);
                    }
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add offline message failed --> JSON exception ",e);
                }
                break;
            case uninstall:
                try {
                    json.put("deviceId", args[0]);
                    json.put("domains", domain_str);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add uninstall message failed --> JSON exception ",e);
                }
                break;
            case verify:
                try {
                    json.put("key", args[0]);
                    json.put("platform", args[1]);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add verify message failed --> JSON exception ", e);
                }
                break;
            case ack:
                try {
                    json.put("user", args[0]);
                    json.put("msgIds", domain_str);
                    json.put("types", args[1]);

                    // A null args[2] skips "timestamp", but the array must still have at least
                    // three elements.
                    if (args[2] != null) {
                        json.put("timestamp", args[2]);
                    }
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG,"add ack message failed --> JSON exception ",e);
                }
                break;
            // args[0] is a flag and is not sent. When it equals "yes", the nonce just written is
            // removed again, so the message goes out without one.
            case reg_bind:
                try {
                    json.put("user", args[1]);
                    json.put("deviceId", args[2]);
                    json.put("timestamp", args[3]);
                    json.put("msgId", args[4]);
                    json.put("signature", args[5]);
                    json.put("productKey", args[6]);
                    json.put("nonce", args[7]);
                    json.put("expire_time", args[8]);
                    if(args[0].equals("yes")) {
                        if(json.has("nonce"))
                            json.remove("nonce");
                    }
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add reg_bind message failed--> JSON exception ",e);
                }
                break;
            // The service-state types carry only a "code" field taken from args[0].
            case service_connect:
            case service_connect_failed:
            case service_disconnect:
            case service_send_failed:
            case service_heartbeat_failed:
                try {
                    json.put("code", args[0]);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "add service_event message failed --> JSON exception ",e);
                }
                break;
            default:
                LogUtil.d(LOGTAG,"error message type");
                break;
        }
        return json.toString();
    }

    /**
     * Gives a value in [0.5, 1.0) times float_time, because draws below 0.5 are raised by 0.5. For
     * float_time 10000, a draw of 0.2 becomes 0.7 and gives 7000, and 0.8 gives 8000. The cast
     * truncates toward zero.
     */
    public static int randomWaitTime(int float_time) {
        LogUtil.d(LOGTAG,"randomWaitTime()...");
        Random random = new Random();
        double rand_num = random.nextDouble();
        if (rand_num < 0.5)
            rand_num += 0.5;
        int reconnect_wait_time = (int) (rand_num * float_time);
        LogUtil.d(LOGTAG,"generate a random long number : " + reconnect_wait_time);
        return reconnect_wait_time;
    }

    /**
     * Calls every handler in every context's list synchronously on the caller's thread, in map
     * iteration order. Each call gets its own new Event marked successful with no error. Contexts
     * mapped to a null list are skipped.
     */
    public static void processEvent(
            Map<Context, List<EventHandler>> event_handlers_map,
            EventType event_type) {
        LogUtil.d(LOGTAG,"processEvent()...");
        Iterator<Map.Entry<Context, List<EventHandler>>> iter = event_handlers_map
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Context, List<EventHandler>> entry = iter.next();
            if (entry.getValue() != null) {
                for (EventHandler handler : entry.getValue()) {
                    Event event = new Event();
                    event.setSuccess(true);
                    event.setType(event_type);
                    event.setError(null);
                    handler.processEvent(event);
                }
            }
        }
    }

    /**
     * Creates a list the first time a context is seen and appends to it after that. Duplicates are
     * not checked, so a handler added twice is called twice by processEvent.
     */
    public static void addEvent(Map<Context, List<EventHandler>> map,
            Context context, EventHandler handler) {
        LogUtil.d(LOGTAG,"addEvent()...");
        List<EventHandler> list = null;
        if (!map.containsKey(context)) {
            list = new ArrayList<EventHandler>();
        } else {
            list = map.get(context);
        }
        list.add(handler);
        map.put(context, list);
    }

    /**
     * Reads register_domain.dat as properties and decodes each value with FileUtil.binary2str;
     * keys serve only for the lookup. Returns null rather than an empty set when the file cannot
     * be read or yields no non-empty domain.
     */
    public static Set<String> getAllRegisterDomains() {
        LogUtil.d(LOGTAG,"getAllRegisterDomains()...");
        Properties p = FileUtil.getAllProperties("register_domain.dat");
        if (p == null)
            return null;
        Set<String> domains = new HashSet<String>();
        String domain = null;
        Iterator<Object> it = p.keySet().iterator();
        while (it.hasNext()) {
            domain = FileUtil.binary2str(p.getProperty(it.next().toString()));
            if (!domain.equals("") && domain != null) {
                domains.add(domain);
            }
        }
        if (domains.size() == 0)
            return null;
        else
            return domains;
    }

    /**
     * Each id is a letter for the type plus the shared counter. A first register call gives "r0"
     * and a following bind gives "b1", since all types advance one counter. Other types return
     * null without advancing it.
     */
    public static String generateMsgId(MessageType type) {
        LogUtil.d(LOGTAG,"generateMsgId()...");
        // Resetting before use means Long.MAX_VALUE itself is never issued and the counter cannot
        // overflow to a negative value.
        if(id == Long.MAX_VALUE) {
            id = 0;
        }
        String msgId = null;
        switch (type) {
            case register:
                msgId = "r" + (id ++);
                break;
            case bind:
                msgId = "b" + (id ++);
                break;
            case cancel_bind:
                msgId = "c" + (id ++);
                break;
            case ordinary:
                msgId = "s" + (id ++);
                break;
            case reportInfo:
                msgId = "i" + (id ++);
                break;
            default:
                LogUtil.d(LOGTAG,"error message type to generate message id.");
        }
        return msgId; 
    }
    
    /**
     * True only when a started service reports a version above 1; the -1 returned when none is
     * found gives false.
     */
    public static boolean hasLargerVersionService(Context context) {
        LogUtil.d(LOGTAG,"hasLargerVersionService()...");
        int now_version = getServiceVersion(context);
        if(now_version > 1)
            return true;
        else
            return false;
    }
    
    /**
     * Scans every running service (Integer.MAX_VALUE is the list limit) for started ones whose
     * class name contains the push service prefix. It parses the rest of the class name as an int
     * and returns the largest, or -1 when none match. A suffix that is not a plain integer makes
     * parseInt throw NumberFormatException to the caller.
     */
    public static int getServiceVersion(Context context) {
        LogUtil.d(LOGTAG,"getServiceVersion()...");
        ActivityManager manager = null;
        List<ActivityManager.RunningServiceInfo> infos = null;
        int now_version = -1;
        manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        infos = manager.getRunningServices(Integer.MAX_VALUE);
        if(infos == null)
            return -1;
        if (infos.size() == 0) {
            return -1;
        }
        for (int i = 0; i < infos.size(); i++) {
            ActivityManager.RunningServiceInfo info = infos.get(i);
            ComponentName componentName = info.service;
            if (componentName.getClassName().contains(
                    "com.netease.pushservice.core.PushServiceBlizzard_V")) {
                // Services that are only bound and were not started are ignored.
                if (info.started) {
                    // the version number follows the 50-character class name prefix
                    int version = Integer.parseInt(componentName.getClassName()
                            .substring(50));
                    if(version > now_version) {
                        now_version = version;
                    }
                }
            }
        }
        return now_version;
    }
    
    /**
     * Runs the same scan as getServiceVersion and returns the package of the started service with
     * the highest version. Returns null when none match.
     */
    public static String getPackageName(Context context) {
        LogUtil.d(LOGTAG,"getPackageName()...");
        ActivityManager manager = null;
        String name = null;
        int now_version = -1;
        List<ActivityManager.RunningServiceInfo> infos = null;
        manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        infos = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < infos.size(); i++) {
            ActivityManager.RunningServiceInfo info = infos.get(i);
            ComponentName componentName = info.service;
            if (componentName.getClassName().contains(
                    "com.netease.pushservice.core.PushServiceBlizzard_V")) {
                if (info.started) {
                    int version = Integer.parseInt(componentName.getClassName()
                            .substring(50));
                    if(version > now_version) {
                        now_version = version;
                        name = componentName.getPackageName();
                    }
                }
            }
        }
        return name;
    }
    
    /**
     * Appends the fixed suffix "_G6" to the device UUID that DeviceInfo supplies.
     */
    public static String generateUUID(Context context) {
        LogUtil.d(LOGTAG,"generateUUID()...");
        String uuid = null;
        uuid = DeviceInfo.getUUID(context) + "_G6";
        LogUtil.d("uuid is :",uuid);
        return uuid;
    }
    
    /**
     * Performs a blocking GET with a 5-second connect timeout and a 3-second read timeout. It
     * joins the lines without separators, so line breaks are lost. Any exception is logged, and
     * whatever was read so far is returned, or "" when nothing was read.
     */
    public static String getHttpResponse(String address) {
        LogUtil.d(LOGTAG,"getHttpResponse()...");
        String log = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String s = null;
            while ((s = reader.readLine()) != null) {
               log += s;
            }
            reader.close();
        } catch (Exception e) {
            LogUtil.e(LOGTAG,"http request error",e);
        } finally {
            // Runs on success and failure alike, so the connection is released even after a read
            // error.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return log;
    }
    
    /**
     * Returns a value from 0 to bound - 1; a bound of zero or less makes nextInt throw
     * IllegalArgumentException.
     */
    public static int getRandomNum(int bound) {
        Random r = new Random();
        return r.nextInt(bound);
    }
}
