/*
 * Id of a guest soft account: the account id, its guest id and the environment it lives in.
 */
package com.telravik.mobile.auth.account.softaccount;

import com.telravik.mobile.auth.environment.EnvironmentType;

public class GuestSoftAccountId implements SoftAccountId {
    private final String accountId;
    private final String bnetGuestId;
    private final EnvironmentType environmentType;

    public GuestSoftAccountId(String accountId, String bnetGuestId, EnvironmentType environmentType) {
        this.accountId = accountId;
        this.bnetGuestId = bnetGuestId;
        this.environmentType = environmentType;
    }

    @Override
    public String toString() {
        return "GuestSoftAccountId{accountId=" + accountId + ", bnetGuestId=" + bnetGuestId
                + ", environmentType=" + environmentType + "}";
    }
}
