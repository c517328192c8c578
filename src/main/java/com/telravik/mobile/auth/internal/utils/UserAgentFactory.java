/*
 * Makes the login web view's user agent: the web view's own, followed by the SDK and the app.
 */
package com.telravik.mobile.auth.internal.utils;

import android.content.Context;

public class UserAgentFactory {
    public static final String SDK_VERSION = "4.3.1";

    private UserAgentFactory() {
    }

    public static String create(Context context, String webViewUserAgent) {
        return webViewUserAgent + " MobileAuth/" + SDK_VERSION + " (" + context.getPackageName() + ")";
    }
}
