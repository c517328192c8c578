/*
 * How an app sets up the SDK: its app id, the regions it signs in to and how the region is chosen,
 * the environment, the look of the login screens, and where the GeoIP service is. Built once with
 * Builder and handed to MobileAuth.initialize; Parcelable, so screens can carry it in arguments.
 */
package com.telravik.mobile.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.region.ProductionRegions;
import com.telravik.mobile.auth.region.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is final and set once, either from a Builder or from a Parcel; the Parcel
 * constructor and writeToParcel must read and write the fields in the same order, so a new field
 * has to be added to both at the same position.
 */
public class MobileAuthConfig implements Parcelable {
    private final String appId;
    private final List<Region> regions;
    private final boolean chinaBuild;
    private final boolean explicitRegions;
    private final EnvironmentType environmentType;
    private final boolean loggingEnabled;
    private final boolean secure;
    /**
     * Unlike secondaryColor, which holds a ready color value, this and textColorRes hold color
     * resource ids that the getters resolve through a Context.
     */
    private final int primaryColorRes;
    private final int secondaryColor;
    private final int textColorRes;
    private final int actionBarTitleRes;
    private final int loadingLayoutRes;
    private final int errorLayoutRes;
    private final int backgroundDrawableRes;
    private final int bottomSheetItemLayoutRes;
    private final String externalLoginScheme;
    private final String geoIpUrl;

    private MobileAuthConfig(Builder builder) {
        appId = builder.appId;
        // The list is taken as the builder holds it. regions() has already made its own ArrayList
        // from the caller's list, but the default from ProductionRegions.getAll() is used exactly
        // as that method returns it.
        regions = builder.regions;
        chinaBuild = builder.chinaBuild;
        explicitRegions = builder.explicitRegions;
        environmentType = builder.environmentType;
        loggingEnabled = builder.loggingEnabled;
        secure = builder.secure;
        primaryColorRes = builder.primaryColorRes;
        secondaryColor = builder.secondaryColor;
        textColorRes = builder.textColorRes;
        actionBarTitleRes = builder.actionBarTitleRes;
        loadingLayoutRes = builder.loadingLayoutRes;
        errorLayoutRes = builder.errorLayoutRes;
        backgroundDrawableRes = builder.backgroundDrawableRes;
        bottomSheetItemLayoutRes = builder.bottomSheetItemLayoutRes;
        externalLoginScheme = builder.externalLoginScheme;
        geoIpUrl = builder.geoIpUrl;
    }

    /**
     * Booleans come back as ints that were written as 1 or 0, so any other value reads as false.
     */
    protected MobileAuthConfig(Parcel in) {
        appId = in.readString();
        regions = in.createTypedArrayList(Region.CREATOR);
        chinaBuild = in.readInt() == 1;
        explicitRegions = in.readInt() == 1;
        // fromString returns null for a value that no constant has, so a parcel carrying an
        // unknown environment string gives a config with a null environment type.
        environmentType = EnvironmentType.fromString(in.readString());
        loggingEnabled = in.readInt() == 1;
        secure = in.readInt() == 1;
        primaryColorRes = in.readInt();
        secondaryColor = in.readInt();
        textColorRes = in.readInt();
        actionBarTitleRes = in.readInt();
        loadingLayoutRes = in.readInt();
        errorLayoutRes = in.readInt();
        backgroundDrawableRes = in.readInt();
        bottomSheetItemLayoutRes = in.readInt();
        externalLoginScheme = in.readString();
        geoIpUrl = in.readString();
    }

    public String getAppId() {
        return appId;
    }

    public List<Region> getRegions() {
        return regions;
    }

    /**
     * The regions that codes and addresses are matched against; the configured ones.
     */
    public List<Region> getRegionsForConfigType() {
        return regions;
    }

    public boolean isChinaBuild() {
        return chinaBuild;
    }

    public boolean usesExplicitRegions() {
        return explicitRegions;
    }

    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public int getPrimaryColor(Context context) {
        // The id is resolved on each call, so the color follows the resources of the Context
        // passed in, such as a night-mode variant.
        return ContextCompat.getColor(context, primaryColorRes);
    }

    /**
     * Already a color int, with Color.WHITE as the builder's default, so no Context is needed.
     */
    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, textColorRes);
    }

    public int getActionBarTitleRes() {
        return actionBarTitleRes;
    }

    public int getLoadingLayoutRes() {
        return loadingLayoutRes;
    }

    public int getErrorLayoutRes() {
        return errorLayoutRes;
    }

    public int getBackgroundDrawableRes() {
        return backgroundDrawableRes;
    }

    public int getBottomSheetItemLayoutRes() {
        return bottomSheetItemLayoutRes;
    }

    public String getExternalLoginScheme() {
        return externalLoginScheme;
    }

    public String getGeoIpUrl() {
        return geoIpUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. Each boolean is written as 1 or 0,
        // and regions are written as a typed list that Region.CREATOR reads back.
        dest.writeString(appId);
        dest.writeTypedList(regions);
        dest.writeInt(chinaBuild ? 1 : 0);
        dest.writeInt(explicitRegions ? 1 : 0);
        // environmentType must not be null here, because getValue is called on it.
        dest.writeString(environmentType.getValue());
        dest.writeInt(loggingEnabled ? 1 : 0);
        dest.writeInt(secure ? 1 : 0);
        dest.writeInt(primaryColorRes);
        dest.writeInt(secondaryColor);
        dest.writeInt(textColorRes);
        dest.writeInt(actionBarTitleRes);
        dest.writeInt(loadingLayoutRes);
        dest.writeInt(errorLayoutRes);
        dest.writeInt(backgroundDrawableRes);
        dest.writeInt(bottomSheetItemLayoutRes);
        dest.writeString(externalLoginScheme);
        dest.writeString(geoIpUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are set.
        return 0;
    }

    /**
     * Android uses this to rebuild the config when a screen reads it back from its arguments.
     */
    public static final Creator<MobileAuthConfig> CREATOR = new Creator<MobileAuthConfig>() {
        @Override
        public MobileAuthConfig createFromParcel(Parcel in) {
            return new MobileAuthConfig(in);
        }

        @Override
        public MobileAuthConfig[] newArray(int size) {
            return new MobileAuthConfig[size];
        }
    };

    /**
     * Starts from the production regions, implicit region choice, logging off and the SDK's own
     * look and layouts; every setter returns the builder.
     */
    public static class Builder {
        private final String appId;
        /**
         * Used unless regions() is called.
         */
        private List<Region> regions = ProductionRegions.getAll();
        private boolean chinaBuild;
        private boolean explicitRegions;
        private EnvironmentType environmentType = EnvironmentType.PRODUCTION;
        private boolean loggingEnabled;
        private boolean secure;
        /**
         * The Builder shown has no setters for the color, title, layout or drawable resources, so
         * these SDK defaults are the values every config gets for them.
         */
        private int primaryColorRes = R.color.mobile_auth_primary;
        private int secondaryColor = Color.WHITE;
        private int textColorRes = R.color.mobile_auth_text;
        private int actionBarTitleRes = R.string.mobile_auth_action_bar_title;
        private int loadingLayoutRes = R.layout.mobile_auth_login_default_loading_view;
        private int errorLayoutRes = R.layout.mobile_auth_login_default_error_view;
        private int backgroundDrawableRes = R.drawable.mobile_auth_login_default_background;
        private int bottomSheetItemLayoutRes = R.layout.mobile_auth_bottom_sheet_item;
        /**
         * The scheme used for external logins unless externalLoginScheme() sets another.
         */
        private String externalLoginScheme = "mobileauth";
        private String geoIpUrl = "https://geoip.portal.example/";

        /**
         * appId is the only value the builder requires, and it has no setter. It is not checked,
         * so a null id is kept as it is.
         */
        public Builder(String appId) {
            this.appId = appId;
        }

        public Builder regions(List<Region> regions) {
            // Copying the list means later changes to the caller's list do not reach the config. A
            // null list makes the ArrayList constructor throw a NullPointerException.
            this.regions = new ArrayList<>(regions);
            return this;
        }

        public Builder chinaBuild(boolean chinaBuild) {
            this.chinaBuild = chinaBuild;
            return this;
        }

        public Builder explicitRegions(boolean explicitRegions) {
            this.explicitRegions = explicitRegions;
            return this;
        }

        public Builder environmentType(EnvironmentType environmentType) {
            this.environmentType = environmentType;
            return this;
        }

        public Builder loggingEnabled(boolean loggingEnabled) {
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder externalLoginScheme(String externalLoginScheme) {
            this.externalLoginScheme = externalLoginScheme;
            return this;
        }

        public Builder geoIpUrl(String geoIpUrl) {
            this.geoIpUrl = geoIpUrl;
            return this;
        }

        /**
         * Each call returns a new config, but configs built from the same builder share its one
         * regions list.
         */
        public MobileAuthConfig build() {
            return new MobileAuthConfig(this);
        }
    }
}
