/*
 * Collects key/value pairs and delivers them as one JSON string to a named method on a named Unity
 * GameObject. UnityPayload itself cannot be instantiated; callers create a Builder, chain put
 * calls and finish with send.
 */
package com.telravik.auth;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class UnityPayload {
    public static final String TAG = UnityPayload.class.getSimpleName();

    private UnityPayload() { }

    public static class Builder {
        private final String gameObjectName;
        private final String methodName;
        /**
         * Backed by a HashMap, so putting the same key twice keeps the last value and the key
         * order in the JSON is not fixed.
         */
        private final Map<String, Serializable> payload = new HashMap<String, Serializable>();

        public Builder(String gameObjectName, String methodName) {
            this.gameObjectName = gameObjectName;
            this.methodName = methodName;
        }

        public Builder put(String key, Serializable value) {
            payload.put(key, value);
            return this;
        }

        public void send() {
            // JSONObject(Map) converts the collected values into one JSON object; with no puts the
            // string sent is "{}".
            String jsonPayload = new JSONObject(payload).toString();
            try {
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, jsonPayload);
            }
            catch (UnsatisfiedLinkError err) {
                Log.e(TAG, "Error: " + err.getMessage());
            }
        }
    }
}
