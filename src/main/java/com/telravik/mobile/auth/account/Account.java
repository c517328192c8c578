/*
 * The values every kind of account shows: name, id, region and battle tag. BlzAccount keeps the
 * region under the name region id and SuggestedAccount under region code; each name falls back on
 * the other, so both read the same value whichever a caller uses.
 */
package com.telravik.mobile.auth.account;

import com.telravik.mobile.auth.environment.EnvironmentType;

public interface Account {
    String getAccountName();

    String getAccountId();

    String getBattleTag();

    default String getRegionId() {
        return getRegionCode();
    }

    default String getRegionCode() {
        return getRegionId();
    }

    /**
     * Null for accounts that carry no environment.
     */
    default EnvironmentType getEnvironmentType() {
        return null;
    }
}
