/*
 * Finds the user's region with a GeoIP lookup and hands it to a RegionListener. The constructor
 * builds a fallback Region once, choosing CN or US from the China-build config flag. getRegion
 * builds a GeoIP service from the Builder's client and timeout and turns the response into a
 * Region. If the lookup fails, it gives the listener either that fallback or, when fallback is
 * disabled, an error. The Builder is kept by reference, so its settings are read again on every
 * getRegion call.
 */
package com.telravik.mobile.auth.internal.region;

import android.content.Context;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.geoip.RegionListener;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.geoip.GeoIpService;
import com.telravik.mobile.auth.internal.geoip.GeoIpServiceImpl;
import com.telravik.mobile.auth.internal.utils.RetrofitUtil;
import com.telravik.mobile.auth.region.Region;

import okhttp3.OkHttpClient;

/**
 * An object for determining the current region and which Battle.net instance is being used.
 * <p>
 * If the region cannot be retrieved, a default region (CN for China builds, US otherwise) is returned.
 * To disable returning a default, pass disableRegionFallback(true) on the Builder.
 */
public class RegionResolver
{
    /**
     * Supplies the GeoIP client, the timeout and the fallback switch each time getRegion runs.
     */
    private Builder<?> builder;
    private final Region DEFAULT_REGION_INFO;

    protected RegionResolver(Builder<?> builder)
    {
        this.builder = builder;

        int displayNameResourceId;
        String regionCode;
        String tassadarEnvironment;

        // The config flag is read only here, so the fallback region is fixed for the life of this
        // resolver.
        if(MobileAuth.getInstance().getMobileAuthConfig().isChinaBuild())
        {
            displayNameResourceId = R.string.mobile_auth_region_display_name_cn;
            regionCode = "CN";
            tassadarEnvironment = "https://www.battlenet.com.cn/login/";
        }
        else
        {
            displayNameResourceId = R.string.mobile_auth_region_display_name_us;
            regionCode = "US";
            tassadarEnvironment = "https://us.battle.net/login/";
        }

        DEFAULT_REGION_INFO = new Region.Builder()
                .displayNameRes(displayNameResourceId)
                .regionCode(regionCode)
                .tassadarEnvironment(tassadarEnvironment)
                .build();
    }

    /**
     * Retrieves the current region and returns it through the listener.
     *
     * @param listener The listener which will be given the {@link Region} upon retrieval
     */
    public void getRegion(RegionListener listener)
    {
        // A new service is built on each call; a timeout that was never set is passed as 0 and a
        // client that was never set as null.
        GeoIpService geoIpService = new GeoIpServiceImpl.Builder()
                .httpClient(builder.geoIpHttpClient)
                .timeout(builder.geoIpTimeout)
                .build();

        geoIpService.getGeoIpResponse()
                .map(response -> {
                    // An exception thrown inside this map goes to the error callback below, the
                    // same as a network failure.
                    GeoIpService.GeoIpValue geoIpValue = RetrofitUtil.getResponseObject(response);

                    return new Region.Builder()
                            .displayNameRes(0) // no display name resource for a GeoIP-resolved region
                            .regionCode(geoIpValue.getRegionCode())
                            .tassadarEnvironment(geoIpValue.getTassadarEnvironment())
                            .build();
                })
                .subscribe(
                        listener::onRegionRetrieved,
                        e -> {

                            // With fallback disabled, a new exception caused by e is wrapped as
                            // REGION_RESOLVER_RETRIEVAL_ERROR. Otherwise the listener gets the
                            // default region through the success callback, so a caller cannot tell
                            // it apart from a real lookup.
                            if (builder.disableRegionFallback)
                            {
                                RuntimeException exception = new RuntimeException("Error retrieving region with fallback disabled", e);

                                listener.onError(BlzMobileAuthErrorFactory.create(
                                        ErrorCode.REGION_RESOLVER_RETRIEVAL_ERROR,
                                        new BlzMobileAuthException(exception)));
                            }
                            else
                            {
                                listener.onRegionRetrieved(DEFAULT_REGION_INFO);
                            }
                        });
    }


    /**
     * Builds a {@link RegionResolver}
     */
    public static class Builder<T extends Builder>
    {
        private Context context;
        private OkHttpClient geoIpHttpClient;
        /**
         * Stays 0 unless geoIpTimeout is called.
         */
        private long geoIpTimeout;
        private boolean disableRegionFallback;

        /**
         * @param context A valid context.
         */
        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * @return The timeout to be used on the internal GeoIP HTTP request.
         */
        public long getGeoIpTimeout()
        {
            return geoIpTimeout;
        }

        /**
         * @return The client to be used on the internal GeoIP HTTP request.
         */
        public OkHttpClient getGeoIpHttpClient()
        {
            return geoIpHttpClient;
        }

        /**
         * Specifies a custom timeout for the GeoIP requests.
         */
        public T geoIpTimeout(long geoIpTimeout)
        {
            this.geoIpTimeout = geoIpTimeout;
            // The cast is unchecked, so T must match the builder's real class for chained calls on
            // subclasses to keep their type.
            return (T) this;
        }

        /**
         * Specifies a custom client for the GeoIP requests.
         */
        public T geoIpHttpClient(OkHttpClient geoIpHttpClient)
        {
            this.geoIpHttpClient = geoIpHttpClient;
            return (T) this;
        }

        /**
         * By default, a fallback region is provided if the region cannot be retrieved.
         * When disabled, an error is reported instead.
         */
        public T disableRegionFallback(boolean disableRegionFallback)
        {
            this.disableRegionFallback = disableRegionFallback;
            return (T) this;
        }


        public RegionResolver build()
        {
            return new RegionResolver(this);
        }
    }
}
