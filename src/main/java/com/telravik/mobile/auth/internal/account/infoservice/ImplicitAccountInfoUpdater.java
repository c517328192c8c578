/*
 * Refreshes account info for an account whose region is not taken from the account but resolved at
 * run time. Given a non-empty auth token, it builds a RegionResolver. Once a region arrives, it
 * queries the account info service with that region's Tassadar environment and region code.
 * Because resolution goes through a callback, the listener may be notified after this method
 * returns.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import android.content.Context;
import android.text.TextUtils;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.geoip.RegionListener;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.region.RegionResolver;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.region.Region;

class ImplicitAccountInfoUpdater extends AccountInfoUpdater {
    public static final String TAG = ImplicitAccountInfoUpdater.class.getSimpleName();

    ImplicitAccountInfoUpdater(Context context) {
        super(context);
    }

    @Override
    public void updateAccountInfo(BlzAccount blzAccount, OnAccountManagerCompleteListener onAccountManagerCompleteListener) {
        // The token is declared final so the anonymous RegionListener below can capture it.
        final String token = blzAccount.getAuthToken();
        if (hasValidArgs(token)) {
            new RegionResolver.Builder<>(context)
                    .build()
                    .getRegion(new RegionListener() {
                        @Override
                        public void onRegionRetrieved(Region region) {
                            // The region code comes from the resolved region, not from the
                            // account.
                            queryAccountInfoService(
                                    region.getTassadarEnvironment(),
                                    token,
                                    region.getRegionCode(),
                                    onAccountManagerCompleteListener
                            );
                        }

                        @Override
                        public void onError(BlzMobileAuthError error) {
                            // The resolver's own error is dropped and replaced with
                            // REGION_RESOLVER_RETRIEVAL_ERROR.
                            if (onAccountManagerCompleteListener != null) {
                                onAccountManagerCompleteListener.onError(
                                        BlzMobileAuthErrorFactory.create(ErrorCode.REGION_RESOLVER_RETRIEVAL_ERROR)
                                );
                            }
                        }
                    });
        } else {
            // Unable to complete refresh of account info
            if (onAccountManagerCompleteListener != null) {
                // This error is reported before any region lookup starts.
                onAccountManagerCompleteListener.onError(
                        BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_INFO_SERVICE_ERROR)
                );
            }
            Logger.error(TAG, "Required arg(s) missing: authToken=" + token);
        }
    }

    /**
     * Only the token is required here, since the region comes from the resolver; null and empty
     * values both fail.
     */
    private boolean hasValidArgs(String authToken) {
        return !TextUtils.isEmpty(authToken);
    }
}
