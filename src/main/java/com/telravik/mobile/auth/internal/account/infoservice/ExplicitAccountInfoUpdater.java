/*
 * Refreshes account info for an account whose region is stored explicitly on the account. It reads
 * the auth token and region code from the BlzAccount and looks the code up among the regions of
 * the current MobileAuth configuration. It then passes the matched region's Tassadar environment
 * and the token to the inherited queryAccountInfoService. Each failure path logs the problem and
 * reports an error to the listener when one is given.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import android.content.Context;
import android.text.TextUtils;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.authenticate.explicit.region.RegionMatcher;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.region.Region;

class ExplicitAccountInfoUpdater extends AccountInfoUpdater {
    public static final String TAG = ExplicitAccountInfoUpdater.class.getSimpleName();

    ExplicitAccountInfoUpdater(Context context) {
        super(context);
    }

    ExplicitAccountInfoUpdater(Context context, BlzAccountInfoService service) {
        super(context, service);
    }

    @Override
    public void updateAccountInfo(BlzAccount blzAccount, OnAccountManagerCompleteListener onAccountManagerCompleteListener) {
        Logger.verbose(TAG, "[updateAccountInfo] Updating account info for %s", blzAccount);
        // Without a loaded configuration there are no regions to match, so the method reports an
        // error and returns early.
        if (MobileAuth.getInstance().getMobileAuthConfig() == null) {
            if (onAccountManagerCompleteListener != null) {
                onAccountManagerCompleteListener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR));
            }
            return;
        }
        String token = blzAccount.getAuthToken();
        String regionCode = blzAccount.getRegionCode();
        // This is only a warning; a null code then fails hasValidArgs below, which reports the
        // error.
        if (regionCode == null) {
            Logger.warn(TAG, "[updateAccountInfo] [explicit] Region code null for " + blzAccount.toString());
        }
        if (hasValidArgs(token, regionCode)) {
            // Matching uses the configured regions for the current config type, and a miss yields
            // a failed Result carrying ACCOUNT_INFO_REGION_NOT_FOUND.
            Result<Region> result = RegionMatcher.findRegionByCode(
                    MobileAuth
                            .getInstance()
                            .getMobileAuthConfig()
                            .getRegionsForConfigType(),
                    regionCode,
                    ErrorCode.ACCOUNT_INFO_REGION_NOT_FOUND
            );
            if (result.isSuccessful()) {
                queryAccountInfoService(
                        result.getData().getTassadarEnvironment(),
                        token,
                        regionCode,
                        onAccountManagerCompleteListener
                );
            } else {
                // The listener is optional, so it is null-checked before every callback.
                if (onAccountManagerCompleteListener != null) {
                    onAccountManagerCompleteListener.onError(result.getError());
                }
                Logger.error(TAG, "[updateAccountInfo] Unable to find configured region with code '%s'", regionCode);
            }
        } else {
            if (onAccountManagerCompleteListener != null) {
                onAccountManagerCompleteListener.onError(
                        BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR)
                );
            }
            Logger.error(TAG, "[updateAccountInfo] Required arg(s) missing: authToken empty=%s, regionCode=%s", TextUtils.isEmpty(token), regionCode);
        }
    }

    // Both the auth token and the region code are required
    private boolean hasValidArgs(String authToken, String regionCode) {
        // TextUtils.isEmpty treats null and an empty string alike, so either one fails the check.
        return !TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(regionCode);
    }
}
