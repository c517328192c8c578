/*
 * Keeps the region list for the explicit flow and resolves a requested region against it by region
 * code. When no entry matches, it falls back to the first region in the global config. Account
 * info is refreshed through the updater created for the "EXPLICIT_REGION" key, passing null as the
 * second argument.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit;

import android.content.Context;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterFactory;
import com.telravik.mobile.auth.internal.authenticate.WebAuthViewModelBase;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.authenticate.explicit.region.TassadarRegionResolver;
import com.telravik.mobile.auth.region.Region;

import java.util.ArrayList;
import java.util.List;

final class ExplicitRegionAuthViewModel extends WebAuthViewModelBase<TassadarRegionResolver> {

    public static final String TAG = ExplicitRegionAuthViewModel.class.getSimpleName();

    /**
     * Starts empty, so lookups made before setRegionList reach the fallback instead of failing on
     * null.
     */
    private List<Region> regionList = new ArrayList<>();

    ExplicitRegionAuthViewModel(Context context, WebFlowType webFlowType, TassadarRegionResolver regionResolver) {
        super(context, webFlowType, regionResolver);
    }

    @Override
    protected void retrieveAccountInfo(BlzAccount account) {
        AccountInfoUpdaterFactory.create("EXPLICIT_REGION", context).updateAccountInfo(account, null);
    }

    public void setRegionList(List<Region> regionList) {
        // Keeps the caller's list object itself, so later changes to that list are seen here.
        this.regionList = regionList;
    }

    public List<Region> getRegionList() {
        return regionList;
    }

    public void setSelectedRegionWithFallback(Region region) {
        String regionCode = region.getRegionCode();
        for (Region testRegion : regionList) {
            // For a requested region with code "B" and a list holding "A" and "B", the stored
            // region is the list's "B" entry, not the passed object.
            if (testRegion.getRegionCode().equals(regionCode)) {
                setSelectedRegion(testRegion);
                return;
            }
        }
        // Index 0 is taken from the global config, not from regionList, and an empty configured
        // list makes this get(0) throw.
        setSelectedRegion(MobileAuth.getInstance().getMobileAuthConfig().getRegions().get(0));
    }

}
