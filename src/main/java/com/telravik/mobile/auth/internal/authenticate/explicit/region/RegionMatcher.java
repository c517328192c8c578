/*
 * Looks up a Region in a configured collection, either by exact region code or by whether a URL
 * contains a region's Tassadar environment or account creation URL. Both public lookups build a
 * predicate and pass it to one linear scan, which returns the first region that matches. The
 * outcome is then wrapped in a Result: the matched region on success, or an error built from the
 * caller's ErrorCode around a RegionNotFoundException that names the code or URL that failed.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit.region;

import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.error.RegionNotFoundException;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.region.Region;

import java.util.Collection;

public class RegionMatcher {

    private RegionMatcher() {
    }

    public static Result<Region> findRegionByCode(Collection<Region> regions, String regionCode,
                                                  ErrorCode errorCode) {

        Region match = matchByRegionCode(regions, regionCode);

        if(match != null) {
            return new Result<>(match);
        } else {
            return new Result<>(BlzMobileAuthErrorFactory.create(errorCode, new RegionNotFoundException(
                    "Could not match region code " + regionCode + " with the list of configured regions")));
        }

    }

    public static Result<Region> findRegionByUrl(Collection<Region> regions, String url, ErrorCode errorCode) {

        Region match = matchRegionByUrl(regions, url);

        if(match != null) {
            return new Result<>(match);
        } else {
            return new Result<>(BlzMobileAuthErrorFactory.create(errorCode, new RegionNotFoundException(
                    "Could not match url \"" + url + "\" with the list of configured regions")));
        }
    }

    private static Region matchRegionByUrl(Collection<Region> regions, String url) {
        // Either substring is enough to match. For example, a url made of a region's environment
        // followed by a path matches that region. When several regions match, the first in
        // iteration order wins.
        return match(regions, region -> url.contains(region.getTassadarEnvironment()) ||
                url.contains(region.getAccountCreationUrl()));
    }

    private static Region matchByRegionCode(Collection<Region> regions, String regionCode) {
        // The comparison is exact and case-sensitive, and it calls equals on the requested code,
        // not on the region's code.
        return match(regions, region -> regionCode.equals(region.getRegionCode()));
    }

    /**
     * A null collection is treated like an empty one and returns null, which both public lookups
     * turn into the not-found error.
     */
    private static Region match(Collection<Region> regions, FindPredicate predicate) {
        if(regions != null) {
            for (Region region: regions) {
                if (predicate.matches(region)) {
                    return region;
                }
            }
        }

        return null;
    }

    private interface FindPredicate {
        boolean matches(Region region);
    }
}
