/*
 * Callback contract for fetching a guest soft account id: success hands over the parsed
 * GuestSoftAccountId, and a failure arrives as a BlzMobileAuthError through the other method.
 */
package com.telravik.mobile.auth.account.softaccount;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface GuestSoftAccountIdListener {
    /**
     * Notifies the user that an {@link GuestSoftAccountId} has been successfully retrieved and parsed.
     * @param guestSoftAccountId contains guest soft account details
     */
    void onGuestSoftAccountIdRetrieved(GuestSoftAccountId guestSoftAccountId);

    /**
     * Notifies the user that an error has occurred.
     * @param e {@link BlzMobileAuthError} containing information about the error that occured
     */
    void onError(BlzMobileAuthError e);
}
