/*
 * The SDK's view of the signed-in accounts, kept in the system AccountManager through
 * BlzMasterAccountStore. A login stores the account and stamps it as used now; the account used
 * last is the authenticated one.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.content.Context;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;

public class MasdkAccountManager {
    public static final String ACCOUNT_TYPE = "com.telravik.mobile.auth";

    private final MasterAccountStore store;

    public MasdkAccountManager(Context context) {
        store = new BlzMasterAccountStore(context, ACCOUNT_TYPE);
    }

    public BlzAccount login(BlzAccount account, boolean updateLastLogin) {
        return store.upsertMasterBlzAccount(account, System::currentTimeMillis, updateLastLogin);
    }

    public void healUpSoftAccount(String accountId) {
        store.healUpSoftAccount(accountId);
    }

    public BlzAccount getAuthenticatedAccount() {
        return store.getLastUsedBlzAccount();
    }

    public BlzAccount getAccountById(String accountId) {
        return store.getBlzAccountById(accountId);
    }

    public void removeAccountById(String accountId, OnAccountRemovedListener listener) {
        store.removeAccountById(accountId, listener);
    }
}
