/*
 * Holds the four string values of a suggested account and compares instances by value. The values
 * are set once in the constructor and exposed only through getters, so an instance does not change
 * after creation. The equals, hashCode and toString methods all read the same four fields, which
 * lets instances serve as keys in hash-based collections.
 */
package com.telravik.mobile.auth.account;

import java.util.Objects;

public class SuggestedAccount implements Account {
    private String accountName;
    private String accountId;
    private String regionCode;
    private String battleTag;

    /**
     * Creates a new Account using pre-format String values for the
     * account name, account id, region code, and battle tag.
     *
     * @param accountName pre-formatted string containing the account name value
     * @param accountId pre-formatted string containing the account id value
     * @param regionCode pre-formatted string containing the region code value
     * @param battleTag pre-formatted string containing the battle tag value
     */
    public SuggestedAccount(String accountName, String accountId, String regionCode, String battleTag) {
        // Values are stored as given; null is accepted for any of them, and equals and hashCode
        // handle it.
        this.accountName = accountName;
        this.accountId = accountId;
        this.regionCode = regionCode;
        this.battleTag = battleTag;
    }

    /**
     * Retrieves the account name for this Account
     * @return account name String
     */
    @Override
    public String getAccountName() {
        return accountName;
    }

    /**
     * Retrieves the account id for this Account
     * @return account id String
     */
    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * Retrieves the region code for this Account
     * @return region code String
     */
    @Override
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Retrieves the battle tag for this Account
     * @return battle tag String
     */
    @Override
    public String getBattleTag() {
        return battleTag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses an exact class match rather than instanceof, so another Account implementation
        // holding identical values is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        SuggestedAccount account = (SuggestedAccount) o;
        // Objects.equals treats two nulls as equal, so accounts whose missing fields line up still
        // compare equal.
        return Objects.equals(accountName, account.accountName) &&
                Objects.equals(accountId, account.accountId) &&
                Objects.equals(regionCode, account.regionCode) &&
                Objects.equals(battleTag, account.battleTag);
    }

    @Override
    public int hashCode() {
        // It hashes the same four fields that equals compares, so equal objects always have equal
        // hashes.
        return Objects.hash(accountName, accountId, regionCode, battleTag);
    }

    @Override
    public String toString() {
        return "SuggestedAccount{" +
                "accountName='" + accountName + '\'' +
                ", accountId='" + accountId + '\'' +
                ", regionCode='" + regionCode + '\'' +
                ", battleTag='" + battleTag + '\'' +
                '}';
    }
}
