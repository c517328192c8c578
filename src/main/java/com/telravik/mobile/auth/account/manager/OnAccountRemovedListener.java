/*
 * Told whether an account was removed from the account store.
 */
package com.telravik.mobile.auth.account.manager;

public interface OnAccountRemovedListener {
    void onAccountRemovedResult(boolean removed);
}
