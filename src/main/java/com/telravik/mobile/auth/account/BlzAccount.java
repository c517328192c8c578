/*
 * Holds one authenticated account: display and account names, account id, auth token, region,
 * environment, SDK and schema versions, battle tag, an optional guest id and a guest-invalid flag.
 * Instances come from three places: the full constructor, the Builder (built fresh or seeded from
 * an existing account through newBuilder), and the Parcel constructor used by CREATOR, which must
 * read fields in exactly the order writeToParcel writes them. equals and hashCode cover all eleven
 * fields. Soft-account status is derived from the guest id together with the flag. Seven fields
 * have public setters; environmentType, schemaVersion, bnetGuestId and isGuestIdInvalid can only
 * be set at construction.
 */
package com.telravik.mobile.auth.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravik.mobile.auth.account.softaccount.GuestSoftAccountId;
import com.telravik.mobile.auth.account.softaccount.SoftAccountId;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.internal.utils.ToStringUtils;

import java.util.Objects;

/**
 * Contains details about an authenticated account
 */
public class BlzAccount implements Account, Parcelable {
    private String displayName;
    private String accountName;
    private String accountId;
    private String authToken;
    private String regionId;
    /**
     * Must be non-null before writeToParcel or toString is called, since both call getValue() on
     * it.
     */
    private EnvironmentType environmentType;
    private String version;
    private String schemaVersion;
    private String battleTag;
    /**
     * Null means the account has no guest id; getSoftAccountId and isSoftAccount both branch on
     * this.
     */
    private String bnetGuestId;
    /**
     * Only matters when bnetGuestId is set; when true it makes isSoftAccount false even though a
     * guest id is present.
     */
    private boolean isGuestIdInvalid;

    /**
     * Constructor
     *
     * @param displayName The display name for the account
     * @param accountName The name associated with the account
     * @param accountId The account ID from BattleNet
     * @param authToken The authentication token issued from authenticating
     * @param regionId The region that the authToken is valid for
     * @param environmentType The environment for the account
     * @param version The SDK version
     * @param schemaVersion The schema to serialize and parse this account
     * @param battleTag The battle tag associated to this account
     */
    public BlzAccount(String displayName, String accountName, String accountId,
                            String authToken, String regionId, EnvironmentType environmentType,
                            String version, String schemaVersion, String battleTag,
                            String bnetGuestId, boolean isGuestIdInvalid) {
        // Arguments are stored exactly as given, with no checks; unlike the Builder, schemaVersion
        // gets no default of "1" here, so passing null keeps null.
        this.displayName = displayName;
        this.accountName = accountName;
        this.accountId = accountId;
        this.authToken = authToken;
        this.regionId = regionId;
        this.environmentType = environmentType;
        this.version = version;
        this.schemaVersion = schemaVersion;
        this.battleTag = battleTag;
        this.bnetGuestId = bnetGuestId;
        this.isGuestIdInvalid = isGuestIdInvalid;
    }

    /**
     * Field values are copied out of the builder, so reusing or changing the builder after build()
     * does not affect accounts already built.
     */
    private BlzAccount(Builder builder) {
        this.displayName = builder.displayName;
        this.accountName = builder.accountName;
        this.accountId = builder.accountId;
        this.authToken = builder.authToken;
        this.regionId = builder.regionId;
        this.environmentType = builder.environmentType;
        this.version = builder.version;
        this.schemaVersion = builder.schemaVersion;
        this.battleTag = builder.battleTag;
        this.bnetGuestId = builder.bnetGuestId;
        this.isGuestIdInvalid = builder.isGuestIdInvalid;
    }

    /**
     * The read order must mirror writeToParcel exactly: ten strings, then one int. The environment
     * is restored from its value string through EnvironmentType.fromString, and the guest flag is
     * true only for 1, so any other int reads as false.
     */
    protected BlzAccount(Parcel in) {
        displayName = in.readString();
        accountName = in.readString();
        accountId = in.readString();
        authToken = in.readString();
        regionId = in.readString();
        environmentType = EnvironmentType.fromString(in.readString());
        version = in.readString();
        schemaVersion = in.readString();
        battleTag = in.readString();
        bnetGuestId = in.readString();
        isGuestIdInvalid = in.readInt() == 1;
    }

    /**
     * @return The display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name
     *
     * <b>Internal use only!</b>
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return The name associated with the account
     */
    @Override
    public String getAccountName() {
        return accountName;
    }

    /**
     * Sets the account name
     *
     * <b>Internal use only!</b>
     * @param accountName
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * @return The account ID from BattleNet
     */
    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * Sets the account id
     *
     * <b>Internal use only!</b>
     * @param accountId
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return The auth token issued from authenticating
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Sets the auth token
     *
     * <b>Internal use only!</b>
     * @param authToken
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * @return The region that the auth token is valid for
     */
    @Override
    public String getRegionId() {
        return regionId;
    }

    /**
     * Sets the regionId
     *
     * <b>Internal use only!</b>
     * @param regionId
     */
    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * @return The environment type
     */
    @Override
    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    /**
     * @return The SDK version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the SDK Version
     *
     * <b>Internal use only!</b>
     * @param version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return The schema to serialize and parse this account
     */
    public String getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * @return The battle tag for this account
     */
    @Override
    public String getBattleTag() {
        return battleTag;
    }

    /**
     * Sets the battle tag
     *
     * <b>Internal use only!</b>
     * @param battleTag
     */
    public void setBattleTag(String battleTag) {
        this.battleTag = battleTag;
    }

    /**
     * @return The soft account id for this account
     */
    public SoftAccountId getSoftAccountId() {
        // Builds a new GuestSoftAccountId on each call from accountId, bnetGuestId and
        // environmentType. It checks only the guest id, not isGuestIdInvalid: with guest id "g"
        // and the flag true, this returns an id while isSoftAccount returns false.
        return bnetGuestId == null ? null : new GuestSoftAccountId(accountId, bnetGuestId, environmentType);
    }

    /**
     * @return The BattleNet guest account id associated this account
     */
    public String getBnetGuestId() {
        return bnetGuestId;
    }

    /**
     * <b>Internal use only</b>
     * @return A boolean value indicating whether the Bnet guest account id associated this account is invalid
     *
     * Indicates whether the guest associated with this account has been identified as being invalid.
     */
    public boolean getIsGuestIdInvalid() {
        return isGuestIdInvalid;
    }

    /**
     * Identifies this account as soft account or not
     * @return True if the account is a soft account
     */
    public boolean isSoftAccount() {
        // Worked cases: guest id "g" with the flag false gives true; guest id "g" with the flag
        // true gives false; a null guest id gives false whatever the flag is.
        return !isGuestIdInvalid && bnetGuestId != null;
    }

    /**
     * @return The account's name, id, region and battle tag as a suggested account
     */
    public SuggestedAccount toSuggestedAccount() {
        return new SuggestedAccount(accountName, accountId, regionId, battleTag);
    }

    /**
     * Copies every field, including the current schemaVersion, into a fresh Builder; this
     * overrides the builder's default of "1", even with null. Changing the builder and calling
     * build() yields a new account and leaves this one untouched.
     */
    public Builder newBuilder() {
        return new Builder().setDisplayName(displayName)
                .setAccountName(accountName)
                .setAccountId(accountId)
                .setAuthToken(authToken)
                .setRegionId(regionId)
                .setEnvironmentType(environmentType)
                .setVersion(version)
                .setSchemaVersion(schemaVersion)
                .setBattleTag(battleTag)
                .setBnetGuestId(bnetGuestId)
                .setIsGuestIdInvalid(isGuestIdInvalid);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal accounts hash alike.
        // Because the setters change hashed fields, an account mutated while it is a HashMap key
        // or a HashSet member can no longer be found there.
        return Objects.hash(
                displayName,
                accountName,
                accountId,
                authToken,
                regionId,
                environmentType,
                version,
                schemaVersion,
                battleTag,
                bnetGuestId,
                isGuestIdInvalid
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // BlzAccount, even when every field matches.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BlzAccount that = (BlzAccount) obj;
        return Objects.equals(displayName, that.displayName)
                && Objects.equals(accountName, that.accountName)
                && Objects.equals(accountId, that.accountId)
                && Objects.equals(authToken, that.authToken)
                && Objects.equals(regionId, that.regionId)
                && Objects.equals(environmentType, that.environmentType)
                && Objects.equals(version, that.version)
                && Objects.equals(schemaVersion, that.schemaVersion)
                && Objects.equals(battleTag, that.battleTag)
                && Objects.equals(bnetGuestId, that.bnetGuestId)
                && isGuestIdInvalid == that.isGuestIdInvalid;
    }

    /**
     * @return An obfuscated string representation of a BlzAccount.
     */
    @Override
    public String toString() {
        // The auth token is passed as its own third argument, separate from the other fields. The
        // soft account id is appended through its own toString, or as "null" when there is no
        // guest id.
        return ToStringUtils.convertSensitiveObjectToString(
                "BlzAccount",
                " displayName=" + getDisplayName()
                        + " accountName=" + getAccountName()
                        + " accountId=" + getAccountId()
                        + " regionId=" + getRegionId()
                        + " environmentType=" + getEnvironmentType().getValue()
                        + " version=" + getVersion()
                        + " schemaVersion=" + getSchemaVersion()
                        + " battleTag=" + getBattleTag()
                        + " softAccountId=" + getSoftAccountId()
                        + " isGuestIdInvalid=" + isGuestIdInvalid,
                " authToken=" + getAuthToken());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor; reordering, adding or removing a
        // write here without the matching change there shifts every later field. The environment
        // is written as its value string.
        dest.writeString(displayName);
        dest.writeString(accountName);
        dest.writeString(accountId);
        dest.writeString(authToken);
        dest.writeString(regionId);
        dest.writeString(environmentType.getValue());
        dest.writeString(version);
        dest.writeString(schemaVersion);
        dest.writeString(battleTag);
        dest.writeString(bnetGuestId);
        // The boolean is stored as the int 1 or 0, and the Parcel constructor maps it back by
        // comparing with 1.
        dest.writeInt(isGuestIdInvalid ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 reports that the Parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * The Android Parcelable mechanism looks up this static CREATOR field to rebuild instances,
     * for example when BlzUnityAuthActivity calls getParcelableExtra.
     */
    public static final Creator<BlzAccount> CREATOR = new Creator<BlzAccount>() {
        @Override
        public BlzAccount createFromParcel(Parcel in) {
            return new BlzAccount(in);
        }

        @Override
        public BlzAccount[] newArray(int size) {
            return new BlzAccount[size];
        }
    };

    /**
     * <p><code>Builder</code> allows children to construct <code>Account</code> objects without worrying about construction order or number of parameters.</p>
     *
     */
    public static class Builder {
        private String displayName;
        private String accountName;
        private String accountId;
        private String authToken;
        // Default schema version if none is set on the Builder.
        private String schemaVersion = "1";
        private String regionId;
        private EnvironmentType environmentType;
        private String version;
        private String battleTag;
        private String bnetGuestId;
        /**
         * Defaults to false, so a built account that has a guest id counts as soft unless this is
         * set to true.
         */
        private boolean isGuestIdInvalid;

        /**
         * Sets display name.
         * @param displayName desired display name for Account.
         * @return <code>Builder</code> object
         */
        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * Sets account name
         * @param accountName desired account name for Account.
         * @return <code>Builder</code> object
         */
        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /**
         * Sets account id.
         * @param accountId desired account id for Account.
         * @return <code>Builder</code> object
         */
        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        /**
         * Sets auth token.
         * @param authToken desired auth token for Account.
         * @return <code>Builder</code> object
         */
        public Builder setAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        /**
         * Sets region id.
         * @param regionId desired region id for Account.
         * @return <code>Builder</code> object
         */
        public Builder setRegionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        /**
         * Sets environment type.
         * @param environmentType desired environment type for Account.
         * @return <code>Builder</code> object
         */
        public Builder setEnvironmentType(EnvironmentType environmentType) {
            this.environmentType = environmentType;
            return this;
        }

        /**
         * Sets SDK Version
         * @param version desired SDK Version for Account.
         * @return <code>Builder</code> object
         */
        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Sets schema version
         * @param schemaVersion desired schema version for Account.
         * @return <code>Builder</code> object
         */
        public Builder setSchemaVersion(String schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * Sets battle tag
         * @param battleTag desired battle tag for Account.
         * @return <code>Builder</code> object
         */
        public Builder setBattleTag(String battleTag) {
            this.battleTag = battleTag;
            return this;
        }

        /**
         * Set bnet guest id
         * @param bnetGuestId desired bnet guest id
         * @return <code>Builder</code> object
         */
        public Builder setBnetGuestId(String bnetGuestId) {
            // Leaving this null, or setting null, makes the built account non-soft and makes
            // getSoftAccountId return null, regardless of the invalid flag.
            this.bnetGuestId = bnetGuestId;
            return this;
        }

        /**
         * Sets whether the bnet guest id associated with the account is valid or not
         * @param isGuestIdInvalid invalidity of bnet guest id
         * @return <code>Builder</code> object
         */
        public Builder setIsGuestIdInvalid(boolean isGuestIdInvalid) {
            this.isGuestIdInvalid = isGuestIdInvalid;
            return this;
        }

        /**
         * Uses the current contents of the <code>Builder</code> to build and generate an <code>Account</code> object with the parameters specified.
         * @return <code>Account</code> object
         */
        public BlzAccount build() {
            // Performs no checks, so any field may be null, including environmentType, which
            // writeToParcel and toString later dereference.
            return new BlzAccount(this);
        }
    }
}
