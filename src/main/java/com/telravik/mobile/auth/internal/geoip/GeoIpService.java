/*
 * Asks the GeoIP address of the config which region the device is in.
 */
package com.telravik.mobile.auth.internal.geoip;

import io.reactivex.Single;
import retrofit2.Response;

public interface GeoIpService {
    Single<Response<GeoIpValue>> getGeoIpResponse();

    class GeoIpValue {
        private String regionCode;
        private String tassadarEnvironment;

        public String getRegionCode() {
            return regionCode;
        }

        public String getTassadarEnvironment() {
            return tassadarEnvironment;
        }
    }
}
