/*
 * Value type describing one sign-in region: a required region code, a display name given as a
 * string resource with a plain-string fallback, a login environment address and an account
 * creation address. Instances are made through Builder, which rejects a missing region code, or
 * rebuilt from a Parcel. equals, hashCode and toString all use the same five fields.
 */
package com.telravik.mobile.auth.region;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravik.mobile.auth.internal.utils.Logger;

import java.util.Objects;

public class Region implements Parcelable {

  private static final String DELIM = "|";
  public static final String TAG =  Region.class.getSimpleName();

  private String displayName;
  private int displayNameRes;
  private String tassadarEnvironment;
  private String accountCreationUrl;
  private String regionCode;

  public Region() {
  }

  private Region(Builder builder) {
    // This check also applies when a region is restored from a parcel, since the Parcel
    // constructor goes through this one.
    if (builder.regionCode == null) {
      throw new IllegalArgumentException("regionCode cannot be null");
    }

    displayName = builder.displayName;
    displayNameRes = builder.displayNameRes;
    tassadarEnvironment = builder.tassadarEnvironment;
    accountCreationUrl = builder.accountCreationUrl;
    regionCode = builder.regionCode;
  }

  private Region(Parcel in) {
    // Reads the fields in exactly the order writeToParcel writes them; changing either order alone
    // would shift values into the wrong fields.
    this(
        new Builder()
            .displayName(in.readString())
            .displayNameRes(in.readInt())
            .tassadarEnvironment(in.readString())
            .accountCreationUrl(in.readString())
            .regionCode(in.readString())
    );
  }

  /**
   * Overloads rather than overrides Object.clone. It copies region's fields into this instance and
   * returns this, so the receiver changes and region is left as it was.
   */
  public Region clone(Region region) {
    displayName = region.displayName;
    displayNameRes = region.displayNameRes;
    tassadarEnvironment = region.tassadarEnvironment;
    accountCreationUrl = region.accountCreationUrl;
    regionCode = region.regionCode;

    return this;
  }

  public String getDisplayName(Context context) {
    // A Builder never given a resource leaves displayNameRes at 0. getString(0) then throws
    // Resources.NotFoundException, and the plain displayName is returned instead.
    try {
      // values.xml has priority.
      return context.getString(displayNameRes);
    } catch (Resources.NotFoundException nfe) {
      // use the assigned name as a backup.
      Logger.warn(TAG, "[getDisplayName] Resource ID not found: %s", displayNameRes);
      return displayName;
    }
  }

  public int getDisplayNameRes() {
    return displayNameRes;
  }

  public String getTassadarEnvironment() {
    return tassadarEnvironment;
  }

  @Deprecated
  public String getSoftAccountCreationUrl() {
    return accountCreationUrl;
  }

  public String getAccountCreationUrl() {
    return accountCreationUrl;
  }

  public String getRegionCode() {
    return regionCode;
  }

  @Override
  public int hashCode() {
    return Objects.hash(displayName, displayNameRes, tassadarEnvironment, accountCreationUrl, regionCode);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Region region = (Region) obj;
    // True only when all five fields match. These are the same fields hashCode combines, so equal
    // regions hash alike.
    return Objects.equals(displayName, region.displayName) &&
        displayNameRes == region.displayNameRes &&
        Objects.equals(tassadarEnvironment, region.tassadarEnvironment) &&
        Objects.equals(accountCreationUrl, region.accountCreationUrl) &&
        Objects.equals(regionCode, region.regionCode);
  }

  @Override
  public String toString() {
    // Each field is followed by DELIM, including the last. For a region with display name X,
    // resource 0, code US and no addresses, the result is X|0|null|null|US|.
    return displayName + DELIM
        + displayNameRes + DELIM
        + tassadarEnvironment + DELIM
        + accountCreationUrl + DELIM
        + regionCode + DELIM;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(displayName);
    dest.writeInt(displayNameRes);
    dest.writeString(tassadarEnvironment);
    dest.writeString(accountCreationUrl);
    dest.writeString(regionCode);
  }

  /**
   * Required by Parcelable. createFromParcel throws IllegalArgumentException if the parcel holds a
   * null region code.
   */
  public static final Creator<Region> CREATOR = new Creator<Region>() {
    @Override
    public Region createFromParcel(Parcel in) {
      return new Region(in);
    }

    @Override
    public Region[] newArray(int size) {
      return new Region[size];
    }
  };

  public static class Builder {

    private String displayName = "";
    private int displayNameRes;
    private String tassadarEnvironment;
    private String accountCreationUrl;
    private String regionCode;

    public Builder displayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public Builder displayNameRes(int displayNameRes) {
      this.displayNameRes = displayNameRes;
      return this;
    }

    public Builder tassadarEnvironment(String tassadarEnvironment) {
      this.tassadarEnvironment = tassadarEnvironment;
      return this;
    }

    public Builder accountCreationUrl(String accountCreationUrl) {
      this.accountCreationUrl = accountCreationUrl;
      return this;
    }

    public Builder regionCode(String regionCode) {
      this.regionCode = regionCode;
      return this;
    }

    /**
     * Sets the same field as accountCreationUrl, so whichever of the two is called last wins.
     */
    @Deprecated
    public Builder softAccountCreationUrl(String softAccountCreationUrl) {
      this.accountCreationUrl = softAccountCreationUrl;
      return this;
    }

    public Region build() {
      return new Region(this);
    }
  }
}
