/*
 * Base of the account info updaters: asks the account info service of a region with a token, and
 * stores what it returns on the stored account it names.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import android.content.Context;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Subclasses implement updateAccountInfo and call queryAccountInfoService with a region's Tassadar
 * environment, a token and the region code to store.
 */
public abstract class AccountInfoUpdater {
    public static final String TAG = AccountInfoUpdater.class.getSimpleName();

    protected final Context context;
    private final BlzAccountInfoService service;

    AccountInfoUpdater(Context context) {
        // Each call names its whole address, so the base address is never used.
        this(context, new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(BlzAccountInfoService.class));
    }

    /**
     * Lets a caller supply the service directly instead of the Retrofit-built one.
     */
    AccountInfoUpdater(Context context, BlzAccountInfoService service) {
        this.context = context;
        this.service = service;
    }

    public abstract void updateAccountInfo(BlzAccount blzAccount, OnAccountManagerCompleteListener onAccountManagerCompleteListener);

    /**
     * The address is plain concatenation, so tassadarEnvironment must end in "/". For example,
     * "env/" gives "env/account-info". The token is sent as "Bearer " followed by the token in the
     * Authorization header.
     */
    protected void queryAccountInfoService(String tassadarEnvironment, String token, String regionCode,
                                           OnAccountManagerCompleteListener listener) {
        // The request runs on the io scheduler, and both callbacks run on the main thread, so the
        // listener is always called on the main thread.
        service.getAccountInfo(tassadarEnvironment + "account-info", "Bearer " + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    BlzAccountInfoService.AccountInfo info = RetrofitUtil.getResponseObject(response);
                    MasdkAccountManager accountManager = MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager();
                    // The stored account is looked up by the id in the reply, not by an id the
                    // caller passed.
                    BlzAccount stored = accountManager.getAccountById(info.accountId);
                    if (stored == null) {
                        throw new BlzMobileAuthException("No stored account " + info.accountId);
                    }
                    // The stored account is copied through newBuilder. The reply's name, display
                    // name and battle tag replace the stored ones, and the region comes from the
                    // caller's regionCode, not from the reply. false is passed as login's
                    // updateLastLogin flag.
                    BlzAccount updated = accountManager.login(stored.newBuilder()
                            .setAccountName(info.accountName)
                            .setDisplayName(info.displayName)
                            .setBattleTag(info.battleTag)
                            .setRegionId(regionCode)
                            .build(), false);
                    // The listener is optional. When it is null, the account is still stored.
                    if (listener != null) {
                        listener.onComplete(updated);
                    }
                }, throwable -> {
                    // A failed request is logged and reported as ACCOUNT_INFO_SERVICE_ERROR,
                    // wrapping the throwable in a BlzMobileAuthException.
                    Logger.error(TAG, "[queryAccountInfoService] %s", throwable);
                    if (listener != null) {
                        listener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR,
                                new BlzMobileAuthException(throwable)));
                    }
                });
    }
}
