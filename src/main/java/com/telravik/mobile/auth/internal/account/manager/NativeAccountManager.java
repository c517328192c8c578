/*
 * The calls the account store makes on the system AccountManager, passed straight through.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Each method forwards its arguments unchanged to the system AccountManager and returns its
 * result, so the store's calls all go through this one class.
 */
class NativeAccountManager {
    private final AccountManager accountManager;

    NativeAccountManager(Context context) {
        // The AccountManager is obtained once and reused for every call.
        accountManager = AccountManager.get(context);
    }

    Account[] getAccountsByType(String type) {
        return accountManager.getAccountsByType(type);
    }

    String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    /**
     * The system returns false, adding nothing, when the account already exists, is null or cannot
     * be added.
     */
    boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        return accountManager.addAccountExplicitly(account, password, userData);
    }

    /**
     * Asynchronous. The renamed account arrives through the future or the callback, and a null
     * handler puts the callback on the main thread.
     */
    AccountManagerFuture<Account> renameAccount(Account account, String newName,
            AccountManagerCallback<Account> callback, Handler handler) {
        return accountManager.renameAccount(account, newName, callback, handler);
    }

    AccountManagerFuture<Bundle> removeAccount(Account account, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // The result Bundle holds the outcome under AccountManager.KEY_BOOLEAN_RESULT. Activity
        // may be null.
        return accountManager.removeAccount(account, activity, callback, handler);
    }

    /**
     * The older removal call, which answers with a Boolean directly. The annotation only silences
     * its deprecation warning.
     */
    @SuppressWarnings("deprecation")
    AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        return accountManager.removeAccount(account, callback, handler);
    }
}
