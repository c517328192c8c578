/*
 * Told the outcome of an account update: the account as stored, or the error that stopped it.
 */
package com.telravik.mobile.auth.account.manager;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public interface OnAccountManagerCompleteListener {
    void onComplete(BlzAccount account);

    void onError(BlzMobileAuthError error);
}
