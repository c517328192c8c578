/*
 * Cookie handling for the login web view. The addresses of the last successful login form the
 * whitelist: their cookies are kept when a new login screen opens, all others are removed.
 */
package com.telravik.mobile.auth.internal.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class CookieUtils {
    private static final String DEVICE_ID_COOKIE = "Device-Id";

    private CookieUtils() {
    }

    public static void setAcceptCookies(WebView webView, boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept);
    }

    public static void setDeviceIdCookie(String url, String deviceId) {
        CookieManager.getInstance().setCookie(url, DEVICE_ID_COOKIE + "=" + deviceId);
    }

    public static void clearCookiesNotInWhitelist(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        Map<String, String> kept = new HashMap<>();
        for (String url : SharedPrefsUtils.getWebAuthUrls(context)) {
            String cookies = cookieManager.getCookie(url);
            if (cookies != null) {
                kept.put(url, cookies);
            }
        }
        cookieManager.removeAllCookies(null);
        for (Map.Entry<String, String> entry : kept.entrySet()) {
            for (String cookie : entry.getValue().split(";")) {
                cookieManager.setCookie(entry.getKey(), cookie.trim());
            }
        }
    }

    public static void clearAllCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
