/*
 * Shows the configured regions as a list of text rows in a bottom sheet. The Builder puts the
 * config in the fragment arguments as a parcelable, so it is kept when the fragment is recreated,
 * and parseArgs reads it back. Rows are built from generateViewModels and colored with the
 * config's primary and text colors.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.internal.view.BottomSheetList;
import com.telravik.mobile.auth.region.Region;

import java.util.ArrayList;
import java.util.List;

public class LoginRegionBottomSheet extends BottomSheetList<Region> {

    private static final String ARG_MOBILE_AUTH_CONFIG = "mobile_auth_config";

    private MobileAuthConfig mobileAuthConfig;

    public static class Builder {
        private Bundle args;
        public Builder() {
            args = new Bundle();
        }

        public Builder mobileAuthConfig(MobileAuthConfig mobileAuthConfig) {
            args.putParcelable(ARG_MOBILE_AUTH_CONFIG, mobileAuthConfig);
            return this;
        }

        public LoginRegionBottomSheet build() {
            LoginRegionBottomSheet instance = new LoginRegionBottomSheet();
            instance.setArguments(args);
            return instance;
        }
    }

    @Override
    public List<Region> generateViewModels() {
        List<Region> regions = new ArrayList<>();
        // A missing config or a missing region list yields an empty list rather than null.
        if (mobileAuthConfig != null && mobileAuthConfig.getRegions() != null)
            regions.addAll(mobileAuthConfig.getRegions());

        return regions;
    }

    @Override
    protected void addChildren(ViewGroup parent) {
        for (int i = 0; i < getViewModels().size(); ++i) {
            // The item layout's root must be a TextView or this cast fails. It is inflated without
            // a parent because it is added to parent below.
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(getItemLayoutResId(), null, false);
            Region region = getViewModels().get(i);

            // Ids follow list order (0, 1, 2, ...), so each row's id equals its index in
            // getViewModels().
            textView.setId(i);
            textView.setBackgroundColor(mobileAuthConfig.getPrimaryColor(getContext()));
            textView.setText(region.getDisplayName(getContext()));
            textView.setTextColor(mobileAuthConfig.getTextColor(getContext()));

            parent.addView(textView);
        }

        // Called after all rows are added, so every child exists when click handling is set up.
        initializeClickableOptions(parent);
    }

    @Override
    protected int getItemLayoutResId() {
        return mobileAuthConfig.getBottomSheetItemLayoutRes();
    }

    @Override
    protected void parseArgs() {
        Bundle arguments = getArguments();
        // Without arguments the config stays null, and generateViewModels then returns an empty
        // list.
        if (arguments == null)
            return;

        mobileAuthConfig = arguments.getParcelable(ARG_MOBILE_AUTH_CONFIG);
    }
}
