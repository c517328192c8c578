/*
 * Told how an auth flow started through MobileAuth ended: with an authenticated account, a cancel
 * or an error.
 */
package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface AuthenticationFlowListener {
    void onAuthenticated(BlzAccount account);

    void onCancel();

    void onError(BlzMobileAuthError error);
}
