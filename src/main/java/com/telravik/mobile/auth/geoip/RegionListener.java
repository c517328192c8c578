/*
 * Callback contract for region lookup: a resolved Region arrives through one method and a
 * BlzMobileAuthError through the other; account info updaters use it to learn which environment to
 * query.
 */
package com.telravik.mobile.auth.geoip;

import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.region.Region;

public interface RegionListener {

    /**
     * Notifies the user that an {@link Region} has been retrieved.
     * @param region contains region details
     */
    void onRegionRetrieved(Region region);

    /**
     * Notifies the user that an error has occurred while attempting to retrieve an {@link Region}.
     * @param error containing information about the error
     */
    void onError(BlzMobileAuthError error);
}
