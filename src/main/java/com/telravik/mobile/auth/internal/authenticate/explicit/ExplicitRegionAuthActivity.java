/*
 * Hosts the web login flow with a custom toolbar that holds a close button and a region picker. On
 * each resume, any region written into the launch intent is handed to the view model. When
 * onRegionSelected reports a region, the view model matches it against the configured list and
 * init-stage telemetry is sent. It then loads either the intent's override URL or a URL built from
 * the region's Tassadar environment. Picking a region in the bottom sheet reloads the page for
 * that region directly. The toolbar views found in initSupportActionBar are used by the later
 * toolbar methods.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.authenticate.AuthActivity;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.authenticate.explicit.intent.TassadarIntentReader;
import com.telravik.mobile.auth.internal.authenticate.explicit.region.RegionMatcher;
import com.telravik.mobile.auth.internal.authenticate.explicit.region.TassadarRegionResolver;
import com.telravik.mobile.auth.internal.di.ConfigComponent;
import com.telravik.mobile.auth.internal.security.CodeVerifier;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.region.Region;

import java.util.HashMap;

public class ExplicitRegionAuthActivity extends AuthActivity<ExplicitRegionAuthViewModel> {

    private static final String TAG = ExplicitRegionAuthActivity.class.getSimpleName();

    private View toolbarLayout;
    private ImageButton toolbarCloseButton;
    private TextView toolbarRegionPickerTextView;
    private LoginRegionBottomSheet loginRegionBottomSheet;
    /**
     * Guards applyActionBarCustomizations so that colors, picker visibility and the bottom sheet
     * with its subscription are set up only once.
     */
    private boolean regionPickerLayoutInitialized;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the activity reports the intent's region to the
        // view model again.
        setRegionSelectionFromIntent();
    }

    @Override
    protected ExplicitRegionAuthViewModel createWebAuthViewModel(WebFlowType webFlowType) {
        // The region list comes from the global MobileAuth config, which is the same list
        // readConfig later copies into the view model.
        return new ExplicitRegionAuthViewModel(this, webFlowType,
                new TassadarRegionResolver.Builder(this).enableGeoIp(true)
                        .regionList(MobileAuth.getInstance().getMobileAuthConfig().getRegions()).build());
    }

    @Override
    protected void initSupportActionBar() {
        // Inflated without a parent because the action bar adopts it as its custom view. The views
        // found here are used by every later toolbar method.
        toolbarLayout = LayoutInflater.from(this).inflate(R.layout.mobile_auth_action_bar_region_picker_default, null, false);
        toolbarRegionPickerTextView = toolbarLayout.findViewById(R.id.mobile_auth_region_textview);
        toolbarCloseButton = toolbarLayout.findViewById(R.id.mobile_auth_close_button);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            applyCustomActionBarLayout(actionBar);
        } else {
            Logger.error(TAG, "Support action bar is null");
        }
        // Listeners are attached even when the action bar is missing, in which case the layout is
        // never attached.
        setToolbarListeners(toolbarLayout);
    }

    @Override
    protected void onRegionSelected(Region region) {
        Logger.debug(TAG, "[onRegionSelected] " + region);
        // Stores the list entry with the same region code, or the first configured region if none
        // matches. The label still shows the reported region, which may differ from the one
        // stored.
        webAuthViewModel.setSelectedRegionWithFallback(region);
        updateRegionTextView(region);

        TassadarIntentReader reader = new TassadarIntentReader(getIntent());
        ConfigComponent configComponent = MobileAuth.getInstance().getConfigComponent();
        // With an override URL, telemetry goes to the region whose URLs match the override and is
        // skipped when none matches. The override still loads either way, along with the intent's
        // headers.
        if (hasOverrideUrl) {
            Result<Region> result = RegionMatcher.findRegionByUrl(
                    configComponent.getConfig().getRegionsForConfigType(),
                    reader.getOverrideUrl(),
                    ErrorCode.AUTH_RESULT_INVALID_REGION
            );

            if (result.isSuccessful()) {
                configComponent.getClientTelemetrySender().sendToRegion(
                        result.getData(),
                        MobileAuth.getInstance().getFlowComponent(this).getFlowTrackingId(),
                        webFlowType,
                        FlowStage.INIT
                );
            }

            HashMap<String, String> requestHeaders = reader.getRequestHeaders();
            loadUrl(reader.getOverrideUrl(), requestHeaders);
        } else {
            configComponent.getClientTelemetrySender().sendToRegion(
                    region,
                    MobileAuth.getInstance().getFlowComponent(this).getFlowTrackingId(),
                    webFlowType,
                    FlowStage.INIT
            );

            // Uses the stored region after fallback, not the reported one, so an unmatched code
            // still yields a URL for a configured region.
            loadTassadarEnvironmentFromRegion(webAuthViewModel.getSelectedRegion());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the click lambdas that capture this activity. This needs initSupportActionBar to
        // have run, since these fields are null before it.
        toolbarCloseButton.setOnClickListener(null);
        toolbarRegionPickerTextView.setOnClickListener(null);
    }

    @Override
    protected void readConfig() {
        super.readConfig();
        // Gives setSelectedRegionWithFallback a list to match against. Until this runs the list is
        // empty, so every lookup falls back to the first configured region.
        webAuthViewModel.setRegionList(MobileAuth.getInstance().getMobileAuthConfig().getRegions());
    }

    private void applyCustomActionBarLayout(@NonNull ActionBar actionBar) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT
        );
        actionBar.setCustomView(toolbarLayout, layoutParams);
        // Clears the toolbar's default insets so the custom layout spans the full width.
        webLoginToolbar.setContentInsetsAbsolute(0, 0);

        applyActionBarCustomizations();
    }

    private void applyActionBarCustomizations() {
        if (regionPickerLayoutInitialized) { return; }

        applyCustomColors();

        // if url override exists there is no need to show region picker
        if (!hasOverrideUrl) {
            toolbarRegionPickerTextView.setVisibility(View.VISIBLE);
        }
        // The sheet is created in every case, but with an override URL the picker text is never
        // made visible here, so nothing opens it.
        initRegionBottomSheet(mobileAuthConfig);

        regionPickerLayoutInitialized = true;
    }

    private void applyCustomColors() {
        toolbarLayout.setBackgroundColor(primaryColor);

        // getDrawable can return null, and the tint calls below rely on these bundled drawables
        // being present.
        Drawable closeDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mobile_auth_close_white_24dp, getTheme());
        //noinspection ConstantConditions
        closeDrawable.setTint(textColor);
        toolbarCloseButton.setImageDrawable(closeDrawable);

        Drawable expandDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mobile_auth_expand_more_white_24dp, getTheme());
        expandDrawable.setTint(textColor);
        toolbarRegionPickerTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, expandDrawable, null);

        toolbarRegionPickerTextView.setTextColor(textColor);
    }

    private void setRegionSelectionFromIntent() {
        TassadarIntentReader intentReader = new TassadarIntentReader(getIntent());
        Region initialRegion = intentReader.getSelectedTassadarRegion();
        if (initialRegion != null) {
            webAuthViewModel.onRegionRetrieved(initialRegion);
        }
    }

    private void setToolbarListeners(@NonNull View toolbarLayout) {
        toolbarCloseButton.setOnClickListener((v) -> cancelLogin());
        toolbarRegionPickerTextView.setOnClickListener((v) -> openRegionBottomSheet());
    }

    private void openRegionBottomSheet() {
        // Null until the action bar is customized. The isAdded check stops a second tap from
        // showing the same fragment again while it is already shown.
        if (loginRegionBottomSheet != null && !loginRegionBottomSheet.isAdded()) {
            loginRegionBottomSheet.show(getSupportFragmentManager(), LoginRegionBottomSheet.class.getSimpleName());
        }
    }

    private void updateRegionTextView(@NonNull Region region) {
        toolbarRegionPickerTextView.setText(region.getDisplayName(this));
    }

    private void initRegionBottomSheet(@NonNull MobileAuthConfig mobileAuthConfig) {
        loginRegionBottomSheet = new LoginRegionBottomSheet.Builder().mobileAuthConfig(mobileAuthConfig).build();
        disposables.add(
                loginRegionBottomSheet.onItemSelected().subscribe(region -> {
                    loadTassadarRegion(region);
                    updateRegionTextView(region);
                    webAuthViewModel.onRegionRetrieved(region);
                })
        );
    }

    private void loadTassadarRegion(Region region) {
        webAuthViewModel.setSelectedRegion(region);
        loadTassadarEnvironmentFromRegion(region);
    }

    private void loadTassadarEnvironmentFromRegion(@NonNull Region region) {
        // With environment "E/", app id "A" and nonce "N", the result is
        // "E/flow/A.app?code_verifier=N". No slash is inserted after the environment, so it must
        // already end with one.
        CodeVerifier codeVerifier = MobileAuth.getInstance().getFlowComponent(this).getCodeVerifier();
        String url = String.format(
                "%1$sflow/%2$s.app?code_verifier=%3$s",
                region.getTassadarEnvironment(),
                MobileAuth.getInstance().getMobileAuthConfig().getAppId(),
                codeVerifier.getNonce()
        );
        Logger.verbose(TAG, "[loadTassadarEnvironmentFromRegion] url=" + codeVerifier.hideIn(url));
        loadUrl(url, null);
    }
}
