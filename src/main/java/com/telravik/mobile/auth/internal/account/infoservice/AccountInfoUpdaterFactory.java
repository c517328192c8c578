/*
 * The account info updater for a region type: "EXPLICIT_REGION" or "IMPLICIT_REGION".
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import android.content.Context;

public class AccountInfoUpdaterFactory {
    private AccountInfoUpdaterFactory() {
    }

    /**
     * The match is exact and case-sensitive. Null or any other string throws
     * IllegalArgumentException. Each call returns a new updater.
     */
    public static AccountInfoUpdater create(String regionType, Context context) {
        if ("EXPLICIT_REGION".equals(regionType)) {
            return new ExplicitAccountInfoUpdater(context);
        }
        if ("IMPLICIT_REGION".equals(regionType)) {
            return new ImplicitAccountInfoUpdater(context);
        }
        throw new IllegalArgumentException("Unknown region type " + regionType);
    }
}
