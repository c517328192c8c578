/*
 * Callback receiving either a ready single sign-on redirect URL or an error.
 */
package com.telravik.mobile.auth;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface WebSsoListener {
    void onWebSsoUrlReady(String ssoRedirectUrl);

    void onError(BlzMobileAuthError error);
}
