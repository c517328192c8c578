/*
 * Defines the callback contract for the account sign-in flow: an implementer learns of one of
 * three outcomes, namely a retrieved BlzAccount, a BlzMobileAuthError describing a failure, or the
 * user backing out.
 */
package com.telravik.mobile.auth;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface AuthListener {

    /**
     * Notifies the user that the {@link BlzAccount} has been retrieved.
     * @param blzAccount contains account details
     */
    void onBlzAccountRetrieved(BlzAccount blzAccount);

    /**
     * Notifies the user that an error has occurred while attempting to authenticate their account.
     * @param error {@link BlzMobileAuthError} containing information about the encountered error.
     */
    void onError(BlzMobileAuthError error);

    /**
     * Notifies the user that they have cancelled out of the BlizzardAccount sign flow
     */
    void onCancel();
}
