/*
 * Hosts the WebView sign-in flow whose region comes from a RegionResolver built with its default
 * settings. It gives AuthActivity a view model wired to that resolver, and styles the action bar
 * with a tinted close icon and a title coloured to match. Once a region is selected, it loads that
 * region's Tassadar flow page with the app id and a PKCE code verifier. It then sends an
 * INIT-stage telemetry event to the same region.
 */
package com.telravik.mobile.auth.internal.authenticate.implicit;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.internal.authenticate.AuthActivity;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.region.RegionResolver;
import com.telravik.mobile.auth.internal.security.CodeVerifier;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.region.Region;

/**
 * WebView wrapper for the web authentication flow using the default region resolver.
 */
public class ImplicitRegionAuthActivity extends AuthActivity<ImplicitRegionAuthViewModel> {

    @SuppressWarnings({"unused"})
    public static final String TAG = ImplicitRegionAuthActivity.class.getSimpleName();

    @Override
    protected ImplicitRegionAuthViewModel createWebAuthViewModel(WebFlowType flowType) {
        // The resolver is built with no extra options, so region choice follows RegionResolver's
        // defaults.
        return new ImplicitRegionAuthViewModel(this,
                flowType, new RegionResolver.Builder(this).build());
    }

    @Override
    protected void initSupportActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The icon is tinted with the inherited textColor and set as the home-as-up indicator,
            // so the up button shows as a close button.
            Drawable closeIcon = ResourcesCompat.
                    getDrawable(getResources(), R.drawable.ic_mobile_auth_close_white_24dp, getTheme());
            closeIcon.setTint(textColor);
            actionBar.setHomeAsUpIndicator(closeIcon);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            actionBar.setTitle(actionBarTitleRes);

            // The title is read back after setTitle with the resource id, so the resolved text can
            // be wrapped in a span that covers its full length. This colours the whole title with
            // textColor.
            Spannable actionBarTitle = new SpannableString(actionBar.getTitle());

            actionBarTitle.setSpan(new ForegroundColorSpan(textColor), 0, actionBarTitle.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            actionBar.setTitle(actionBarTitle);
        }
    }

    @Override
    protected void onRegionSelected(Region region) {
        CodeVerifier codeVerifier = MobileAuth.getInstance().getFlowComponent(this).getCodeVerifier();
        // For example, environment E, app id A and verifier V format to E followed by
        // "flow/A.app?code_verifier=V". Because nothing is inserted between the environment and
        // "flow/", the environment value needs its own trailing slash for the path to join
        // correctly.
        String authUrl = "%1$sflow/%2$s.app?code_verifier=%3$s";

        String formattedUrl = String.format(authUrl, region.getTassadarEnvironment(),
                MobileAuth.getInstance().getMobileAuthConfig().getAppId(), codeVerifier.getNonce());
        Logger.verbose(TAG,"[onRegionSelected] url=" + codeVerifier.hideIn(formattedUrl));
        loadUrl(formattedUrl, null);
        // The telemetry event is sent after loadUrl is called, and is tagged with the flow
        // component's tracking id, this activity's web flow type and the INIT stage.
        MobileAuth.getInstance().getConfigComponent()
                .getClientTelemetrySender()
                .sendToRegion(region,
                        MobileAuth.getInstance().getFlowComponent(this).getFlowTrackingId(),
                        webFlowType,
                        FlowStage.INIT);
    }
}
