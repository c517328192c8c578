/*
 * Ties the shared web auth view model base to a plain RegionResolver. Once an account is
 * available, it refreshes that account's info through the updater that AccountInfoUpdaterFactory
 * creates for the IMPLICIT_REGION name.
 */
package com.telravik.mobile.auth.internal.authenticate.implicit;

import android.content.Context;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterFactory;
import com.telravik.mobile.auth.internal.authenticate.WebAuthViewModelBase;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.region.RegionResolver;

class ImplicitRegionAuthViewModel extends WebAuthViewModelBase<RegionResolver> {

    @SuppressWarnings("unused")
    public static final String TAG = ImplicitRegionAuthViewModel.class.getSimpleName();

    ImplicitRegionAuthViewModel(Context context, WebFlowType flowType, RegionResolver regionResolver) {
        super(context, flowType, regionResolver);
    }

    @Override
    protected void retrieveAccountInfo(BlzAccount account) {
        // A new updater is requested from the factory on each call, and the account is passed
        // along with null as the second argument.
        AccountInfoUpdaterFactory.create("IMPLICIT_REGION", context).updateAccountInfo(account, null);
    }
}
