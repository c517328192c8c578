/*
 * Tells the kinds of address the login web view meets apart: the localhost address a finished
 * login redirects to, and login addresses under the login scheme that open outside the web view.
 */
package com.telravik.mobile.auth.internal.utils;

import android.net.Uri;

public class UrlUtils {
    private static final String LOGIN_SCHEME = "login";

    private UrlUtils() {
    }

    public static boolean isLocalHostUrl(String url) {
        return "localhost".equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public static boolean isBlizzardLoginUrl(String url) {
        return LOGIN_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    /**
     * The same address with https as its scheme.
     */
    public static String toHttpsUrl(String url) {
        return Uri.parse(url).buildUpon().scheme("https").build().toString();
    }
}
