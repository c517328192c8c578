/*
 * The SDK's entry point. An app configures it once with initialize, registers a listener on the
 * callback manager of the activity that starts flows, and starts the flows from that activity.
 * Login and account creation open the implicit or the explicit region screen, as the config's
 * usesExplicitRegions says; the challenge, heal-up and merge flows need a region and an address
 * from the intent, which only the explicit screen reads, so they always open that one. Each flow
 * gets a new flow component (tracking id and code verifier), kept in shared preferences until the
 * screen ends the flow.
 */
package com.telravik.mobile.auth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.authenticate.explicit.ExplicitAuthIntentBuilder;
import com.telravik.mobile.auth.internal.authenticate.explicit.region.RegionMatcher;
import com.telravik.mobile.auth.internal.authenticate.implicit.ImplicitRegionAuthActivity;
import com.telravik.mobile.auth.internal.di.ConfigComponent;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.intent.IntentBuilderBase;
import com.telravik.mobile.auth.internal.utils.SharedPrefsUtils;
import com.telravik.mobile.auth.region.Region;

public class MobileAuth {
    public static final int REQUEST_CODE_AUTH_FLOW = 20000;

    private static final MobileAuth INSTANCE = new MobileAuth();

    private ConfigComponent configComponent;

    private MobileAuth() {
    }

    public static MobileAuth getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, MobileAuthConfig config) {
        configComponent = new ConfigComponent(context.getApplicationContext(), config);
    }

    /**
     * @return the config, or null before initialize
     */
    public MobileAuthConfig getConfig() {
        return configComponent == null ? null : configComponent.getConfig();
    }

    public MobileAuthConfig getMobileAuthConfig() {
        return getConfig();
    }

    public ConfigComponent getConfigComponent() {
        return configComponent;
    }

    /**
     * @return the flow component of the flow in progress, or a new one kept from now on
     */
    public FlowComponent getFlowComponent(Context context) {
        FlowComponent flowComponent = SharedPrefsUtils.getFlowComponent(context);
        return flowComponent != null ? flowComponent : newFlowComponent(context);
    }

    public void registerAuthFlowListener(CallbackManager callbackManager, AuthenticationFlowListener listener) {
        callbackManager.setListener(listener);
    }

    public void removeAccountById(String accountId, OnAccountRemovedListener listener) {
        configComponent.getMasdkAccountManager().removeAccountById(accountId, listener);
    }

    public void startAuthenticationFlow(Activity activity) {
        startRegionFlow(activity, WebFlowType.LOGIN);
    }

    public void startCreateAccountFlow(Activity activity) {
        startRegionFlow(activity, WebFlowType.ACCOUNT_CREATION);
    }

    public void startChallengeFlow(Activity activity, String challengeUrl) {
        startExplicitFlow(activity, WebFlowType.LOGIN_CHALLENGE, RegionMatcher.findRegionByUrl(
                getConfig().getRegionsForConfigType(), challengeUrl, ErrorCode.AUTH_RESULT_INVALID_REGION), challengeUrl);
    }

    public void startHealUpFlow(Activity activity, BlzAccount softAccount) {
        startAccountFlow(activity, WebFlowType.ACCOUNT_HEALUP, softAccount, null);
    }

    public void startMergeFlow(Activity activity, BlzAccount account, boolean showMergeSummary) {
        startAccountFlow(activity, WebFlowType.ACCOUNT_MERGE, account, String.valueOf(showMergeSummary));
    }

    private void startRegionFlow(Activity activity, WebFlowType webFlowType) {
        newFlowComponent(activity);
        IntentBuilderBase<?> builder = getConfig().usesExplicitRegions()
                ? ExplicitAuthIntentBuilder.from(activity)
                : new IntentBuilderBase<IntentBuilderBase<?>>(activity, ImplicitRegionAuthActivity.class) {
                    @Override
                    protected IntentBuilderBase<?> getThis() {
                        return this;
                    }
                };
        builder.setWebFlowType(webFlowType).startActivityForResult(REQUEST_CODE_AUTH_FLOW);
    }

    /**
     * Opens the region's flow page for the given account, naming the flow type, the account and, for
     * a merge, whether to show its summary in the query.
     */
    private void startAccountFlow(Activity activity, WebFlowType webFlowType, BlzAccount account, String showMergeSummary) {
        Result<Region> region = RegionMatcher.findRegionByCode(getConfig().getRegionsForConfigType(),
                account.getRegionId(), ErrorCode.AUTH_RESULT_INVALID_REGION);
        Uri.Builder url = Uri.parse(regionOrDefault(region).getTassadarEnvironment() + "flow/" + getConfig().getAppId() + ".app")
                .buildUpon()
                .appendQueryParameter("flowType", webFlowType.name())
                .appendQueryParameter("accountId", account.getAccountId());
        if (showMergeSummary != null) {
            url.appendQueryParameter("showMergeSummary", showMergeSummary);
        }
        startExplicitFlow(activity, webFlowType, region, url.build().toString());
    }

    private void startExplicitFlow(Activity activity, WebFlowType webFlowType, Result<Region> region, String overrideUrl) {
        newFlowComponent(activity);
        ExplicitAuthIntentBuilder.from(activity)
                .setWebFlowType(webFlowType)
                .setExplicitTassadarRegion(regionOrDefault(region))
                .setOverrideUrl(overrideUrl)
                .startActivityForResult(REQUEST_CODE_AUTH_FLOW);
    }

    /**
     * The matched region, or the first configured one when nothing matched.
     */
    private Region regionOrDefault(Result<Region> region) {
        return region.isSuccessful() ? region.getData() : getConfig().getRegions().get(0);
    }

    private FlowComponent newFlowComponent(Context context) {
        FlowComponent flowComponent = FlowComponent.create();
        SharedPrefsUtils.saveFlowComponent(context, flowComponent);
        return flowComponent;
    }
}
