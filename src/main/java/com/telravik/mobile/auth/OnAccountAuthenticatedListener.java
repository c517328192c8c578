/*
 * Declares the callback pair for authenticating an account: success delivers the parsed
 * BlzAccount, and failure delivers a BlzMobileAuthError instead; unlike the sign-in listener, it
 * has no cancellation outcome.
 */
package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface OnAccountAuthenticatedListener {
    /**
     * Called when an {@link BlzAccount} is successfully authenticated and parsed.
     *
     * @param account contains the user's account data
     */
    void onAccountAuthenticated(BlzAccount account);

    /**
     * Called when an error occurs while attempting to authenticate an {@link BlzAccount}.
     *
     * @param error contains information about the encountered error
     */
    void onError(BlzMobileAuthError error);
}
