/*
 * Resolves the Region for a sign-in flow from a region code chosen in the Builder, with an
 * optional geo-IP fallback. getRegion looks the code up among the Builder's region list, and passes
 * a match to the listener. On a miss it either reports the lookup error or, when geo-IP is enabled,
 * asks the geo-IP service for a region code.
 * It then looks that code up again, and if that also misses it hands back the first region of the
 * list. Results reach the caller only through RegionListener's onRegionRetrieved or onError.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit.region;

import android.content.Context;

import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.geoip.RegionListener;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.error.HttpResponseException;
import com.telravik.mobile.auth.internal.geoip.GeoIpServiceImpl;
import com.telravik.mobile.auth.internal.region.RegionResolver;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;
import com.telravik.mobile.auth.region.Region;

import java.util.List;

/**
 * {@link TassadarRegionResolver} picks the region based off the specified region code.
 */
public class TassadarRegionResolver extends RegionResolver {

    private static final String TAG = TassadarRegionResolver.class.getSimpleName();

    /**
     * Kept so that getRegion reads the selected code and the geo-IP flag from the Builder each
     * time it is called.
     */
    private final Builder builder;

    private TassadarRegionResolver(Builder builder) {
        super(builder);
        this.builder = builder;
    }

    @Override
    public void getRegion(final RegionListener regionListener) {
        getRegionByCode(builder.selectedRegionCode, regionListener);
    }

    private void getRegionByCode(String selectedRegionCode, final RegionListener regionListener) {
        Logger.verbose(TAG, "[getRegion] regionCode=%s", selectedRegionCode);

        // The lookup runs against the Builder's region list, and any miss is tagged
        // REGION_RESOLVER_RETRIEVAL_ERROR.
        Result<Region> region = RegionMatcher.findRegionByCode(builder.regionList,
                selectedRegionCode, ErrorCode.REGION_RESOLVER_RETRIEVAL_ERROR);

        if(region.isSuccessful()) {
            Region data = region.getData();
            Logger.verbose(TAG, "[getRegion] region found - %s", data.toString());
            regionListener.onRegionRetrieved(data);
        } else {
            Logger.verbose(TAG, "[getRegion] region not available for code %s", selectedRegionCode);

            // Without geo-IP, the not-found error from the Result goes straight to the listener
            // after being logged.
            if(builder.enableGeoIp) {
                Logger.verbose(TAG, "[getRegion] falling back to geo-ip");
                getGeoIpRegion(regionListener);
            } else {
                Logger.error(TAG, region.getError().getMessage());
                regionListener.onError(region.getError());
            }
        }
    }

    private void getGeoIpRegion(final RegionListener regionListener) {

        // Builds a geo-IP client from the base Builder's HTTP client and timeout. A successful
        // response supplies a region code for a second lookup. A non-success HTTP status becomes
        // an HttpResponseException carrying the error body and status code. A thrown error is
        // wrapped in BlzMobileAuthException. Both failures are reported under
        // REGION_RESOLVER_RETRIEVAL_ERROR.
        new GeoIpServiceImpl.Builder()
                .httpClient(builder.getGeoIpHttpClient())
                .timeout(builder.getGeoIpTimeout())
                .build()
                .getGeoIpResponse()
                .subscribe(geoIpResponse -> {
                    if (geoIpResponse.isSuccessful()) {
                        getRegionByCodeOrDefault(RetrofitUtil.getResponseObject(geoIpResponse).getRegionCode(), regionListener);
                    } else {
                        String errorBody = RetrofitUtil.getErrorBody(geoIpResponse);
                        regionListener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.REGION_RESOLVER_RETRIEVAL_ERROR,
                                new HttpResponseException(errorBody, geoIpResponse.code())));
                    }
                }, throwable -> regionListener.onError(BlzMobileAuthErrorFactory.create(ErrorCode.REGION_RESOLVER_RETRIEVAL_ERROR,
                        new BlzMobileAuthException(throwable))));
    }

    /**
     * Second lookup, using the geo-IP code. Unlike getRegionByCode, it does not report a miss
     * right away: it falls back to the first entry of the Builder's region list and reports the
     * not-found error only when that entry is null.
     */
    private void getRegionByCodeOrDefault(String regionCode, final RegionListener regionListener) {
        Result<Region> region = RegionMatcher.findRegionByCode(builder.regionList,
                regionCode, ErrorCode.REGION_RESOLVER_RETRIEVAL_ERROR);

        if(region.isSuccessful()) {
            Region data = region.getData();
            Logger.verbose(TAG,"[getRegionByCodeOrDefault] region found: %s", data.toString());
            regionListener.onRegionRetrieved(data);
        } else {
            Logger.verbose(TAG,"[getRegionByCodeOrDefault] region not found");

            Region defaultRegion = builder.regionList.get(0);

            if(defaultRegion == null) {
                regionListener.onError(region.getError());
            } else {
                Logger.verbose(TAG,"[getRegionByCodeOrDefault] returning default region: %s", defaultRegion);
                regionListener.onRegionRetrieved(defaultRegion);
            }
        }
    }

    /**
     * Builder for an explicit region resolver
     */
    public static class Builder extends RegionResolver.Builder<Builder> {
        private String selectedRegionCode;
        /**
         * Defaults to false, so a code miss is reported as an error unless the caller opts in to
         * geo-IP.
         */
        private boolean enableGeoIp;

        private List<Region> regionList;

        public Builder(final Context context) {
            super(context);
            // Starting from an empty string instead of null keeps the equals call in RegionMatcher
            // from being made on a null receiver when no code is set.
            selectedRegionCode = "";
        }

        public Builder selectedRegionCode(String code) {
            selectedRegionCode = code;
            return this;
        }

        public Builder regionList(List<Region> regions) {
            this.regionList = regions;
            return this;
        }

        public Builder enableGeoIp(boolean enable) {
            enableGeoIp = enable;
            return this;
        }

        @Override
        public TassadarRegionResolver build() {
            // A null or empty regionList stops construction with IllegalStateException.
            if(regionList == null || regionList.isEmpty()) {
                throw new IllegalStateException("regionList must not be null or empty");
            }
            // Turns off the base RegionResolver's region fallback for every resolver this builder
            // creates, before this builder is handed over as the resolver's settings.
            disableRegionFallback(true);
            return new TassadarRegionResolver(this);
        }
    }
}
