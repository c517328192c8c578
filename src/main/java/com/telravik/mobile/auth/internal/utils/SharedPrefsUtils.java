/*
 * What the SDK keeps in its shared preferences: the flow component of the login in progress, and
 * the addresses of the last successful web login, whose cookies survive the cookie clean-up.
 */
package com.telravik.mobile.auth.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.security.CodeVerifier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedPrefsUtils {
    private static final String PREFS_NAME = "com.telravik.mobile.auth.PREFS";
    private static final String KEY_WEB_AUTH_URLS = "web_auth_urls";
    private static final String KEY_FLOW_TRACKING_ID = "flow_tracking_id";
    private static final String KEY_CODE_VERIFIER = "code_verifier";

    private SharedPrefsUtils() {
    }

    public static void setWebAuthUrls(Context context, List<String> urls) {
        getPrefs(context).edit().putStringSet(KEY_WEB_AUTH_URLS, new HashSet<>(urls)).apply();
    }

    public static Set<String> getWebAuthUrls(Context context) {
        return getPrefs(context).getStringSet(KEY_WEB_AUTH_URLS, new HashSet<>());
    }

    public static void saveFlowComponent(Context context, FlowComponent flowComponent) {
        getPrefs(context).edit()
                .putString(KEY_FLOW_TRACKING_ID, flowComponent.getFlowTrackingId())
                .putString(KEY_CODE_VERIFIER, flowComponent.getCodeVerifier().getNonce())
                .apply();
    }

    /**
     * @return the stored flow component, or null when no flow is in progress
     */
    public static FlowComponent getFlowComponent(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String flowTrackingId = prefs.getString(KEY_FLOW_TRACKING_ID, null);
        String nonce = prefs.getString(KEY_CODE_VERIFIER, null);
        return flowTrackingId == null || nonce == null ? null : new FlowComponent(flowTrackingId, new CodeVerifier(nonce));
    }

    public static void clearFlowComponent(Context context) {
        getPrefs(context).edit().remove(KEY_FLOW_TRACKING_ID).remove(KEY_CODE_VERIFIER).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
