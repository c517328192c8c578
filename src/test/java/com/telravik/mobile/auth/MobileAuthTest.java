/*
 * Runs each MobileAuth flow as an app would: a start call records a screen started for result on
 * the test activity, and screen() builds that screen from the recorded intent. SignInWeb does the
 * page's part on the local server and passes the completion address to the screen's web view
 * client. outcome() then feeds the finished screen's result through the CallbackManager to the
 * listener registered in setUp, which records it in heard. Tests then check the stored accounts,
 * the addresses each screen loads, its loading and error views, and what reaches the log.
 */
package com.telravik.mobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;


import androidx.fragment.app.FragmentActivity;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.manager.OnAccountManagerCompleteListener;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdater;
import com.telravik.mobile.auth.internal.account.infoservice.AccountInfoUpdaterFactory;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.authenticate.WebAuthFragment;
import com.telravik.mobile.auth.internal.authenticate.explicit.ExplicitRegionAuthActivity;
import com.telravik.mobile.auth.internal.authenticate.explicit.LoginRegionBottomSheet;
import com.telravik.mobile.auth.internal.authenticate.implicit.ImplicitRegionAuthActivity;
import com.telravik.mobile.auth.internal.thirdparty.ThirdPartyResultInterceptor;
import com.telravik.mobile.auth.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The login flows as an app starts them: MobileAuth opens a screen, the test does the WebView's
 * part against the sign-in stand-in, and the screen's result goes through the CallbackManager to
 * the registered listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileAuthTest {
    /**
     * Holds, in order, each account, "cancel" or error the listener hears; outcome() insists on
     * exactly one.
     */
    private final List<Object> heard = new ArrayList<>();
    private final CallbackManager callbackManager = new CallbackManager();
    private SignInWeb web;
    private Activity app;

    @Before
    public void setUp() throws Exception {
        web = new SignInWeb("US");
        app = Robolectric.setupActivity(Activity.class);
        // Registered per test so the callbacks land in this instance's heard.
        MobileAuth.getInstance().registerAuthFlowListener(callbackManager, new AuthenticationFlowListener() {
            public void onAuthenticated(BlzAccount account) { heard.add(account); }
            public void onCancel() { heard.add("cancel"); }
            public void onError(BlzMobileAuthError error) { heard.add(error); }
        });
    }

    @After
    public void tearDown() {
        web.server.stop();
    }

    private <T extends FragmentActivity> ActivityController<T> screen(Class<T> expected) {
        // Only a start with REQUEST_CODE_AUTH_FLOW counts; the class check shows whether the flow
        // picked the explicit or the implicit screen.
        Intent intent = SignInWeb.loginStartedBy(app);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so the tests can then wait
        // for its page.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private Object outcome(Activity screen) throws InterruptedException {
        // idleUntil checks up to 200 times, 25 ms apart, idling the main looper between checks, so
        // it waits about five seconds at most.
        SignInWeb.idleUntil(screen::isFinishing);
        // Passes the result with the flow's request code, as Android would call the app's
        // onActivityResult.
        callbackManager.onActivityResult(MobileAuth.REQUEST_CODE_AUTH_FLOW,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    /**
     * Read through the current config on each call, so it follows re-initialization.
     */
    private static MasdkAccountManager accounts() {
        return MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager();
    }

    /**
     * The screen an app configured for implicit regions opens for a login.
     */
    private FragmentActivity implicitLoginScreen() {
        // false selects implicit regions, so the screen is ImplicitRegionAuthActivity.
        web.configure(app, false);
        MobileAuth.getInstance().startAuthenticationFlow(app);
        return screen(ImplicitRegionAuthActivity.class).get();
    }

    /**
     * Signs an account in through the explicit screen and clears heard, so the caller's own flow
     * yields the single event outcome() expects.
     */
    private BlzAccount stored(String accountName) throws Exception {
        web.configure(app, true);
        MobileAuth.getInstance().startAuthenticationFlow(app);
        FragmentActivity screen = screen(ExplicitRegionAuthActivity.class).get();
        web.signIn(screen, accountName, null);
        BlzAccount account = (BlzAccount) outcome(screen);
        heard.clear();
        return account;
    }

    @Test
    public void implicitLoginStoresTheAccountAndItsInfoFromTheService() throws Exception {
        FragmentActivity screen = implicitLoginScreen();

        // The first page is the region's environment plus a flow path; startsWith leaves the
        // generated code_verifier value unchecked.
        assertTrue(SignInWeb.awaitPage(screen).startsWith(web.region.getTassadarEnvironment() + "flow/app.app?code_verifier="));
        web.signIn(screen, "alice", null);

        BlzAccount account = (BlzAccount) outcome(screen);
        assertEquals("1", account.getAccountId());
        assertEquals("US", account.getRegionId());
        // The returned account and the manager's authenticated one carry the same token.
        assertEquals(account.getAuthToken(), accounts().getAuthenticatedAccount().getAuthToken());
        // Name and BattleTag come from the info service after the result, so the test polls until
        // the name is stored.
        SignInWeb.idleUntil(() -> "alice".equals(accounts().getAccountById("1").getAccountName()));
        assertEquals("alice#1", accounts().getAccountById("1").getBattleTag());
    }

    @Test
    public void explicitAccountCreationStoresTheNewAccount() throws Exception {
        web.configure(app, true);
        // Account creation also opens the explicit screen when explicit regions are on.
        MobileAuth.getInstance().startCreateAccountFlow(app);
        FragmentActivity screen = screen(ExplicitRegionAuthActivity.class).get();
        web.signIn(screen, "bob", null);

        BlzAccount account = (BlzAccount) outcome(screen);
        assertEquals("1", account.getAccountId());
        assertNotNull(accounts().getAccountById("1").getAuthToken());
        SignInWeb.idleUntil(() -> "bob".equals(accounts().getAccountById("1").getAccountName()));
    }

    @Test
    public void challengeLoadsTheGivenAddressAndSignsIn() throws Exception {
        web.configure(app, false);
        String challenge = web.region.getTassadarEnvironment() + "flow/app.app?flowType=LOGIN_CHALLENGE";
        MobileAuth.getInstance().startChallengeFlow(app, challenge);
        FragmentActivity screen = screen(ExplicitRegionAuthActivity.class).get();

        // The given address already has a query, so the screen appends flowTrackingId with "&".
        assertTrue(SignInWeb.awaitPage(screen).startsWith(challenge + "&flowTrackingId="));
        web.signIn(screen, "carol", null);
        assertEquals("1", ((BlzAccount) outcome(screen)).getAccountId());
    }

    @Test
    public void mergeReplacesTheOldAccountAndItsCancelIsHeard() throws Exception {
        // Account 1 now exists and heard is empty.
        BlzAccount old = stored("dave");
        MobileAuth.getInstance().startMergeFlow(app, old, true);
        FragmentActivity screen = screen(ExplicitRegionAuthActivity.class).get();
        // The page carries the merge type, the old account's id and the third argument, true, as
        // showMergeSummary.
        assertTrue(SignInWeb.awaitPage(screen).contains("flowType=ACCOUNT_MERGE&accountId=1&showMergeSummary=true"));
        web.signIn(screen, "erin", null);

        // The merged account gets id 2, and the old account 1 is gone from the manager.
        assertEquals("2", ((BlzAccount) outcome(screen)).getAccountId());
        assertNull(accounts().getAccountById("1"));

        heard.clear();
        MobileAuth.getInstance().startMergeFlow(app, accounts().getAccountById("2"), false);
        screen = screen(ExplicitRegionAuthActivity.class).get();
        // An empty name with the "cancel" button ends the flow as a cancel, and account 2 is kept.
        web.signIn(screen, "", "cancel");
        assertEquals("cancel", outcome(screen));
        assertNotNull(accounts().getAccountById("2"));
    }

    @Test
    public void explicitScreenStartsInTheGeoIpRegionAndThePickerLoadsAnother() throws Exception {
        Region eu = new Region.Builder().regionCode("EU").displayName("Europe").tassadarEnvironment(web.host + "eu/login/").build();
        // EU comes first in the list, yet the screen opens in US, so the start region is the
        // geo-IP answer from web.host, not the list order.
        MobileAuth.getInstance().initialize(app, new MobileAuthConfig.Builder("app").regions(List.of(eu, web.region))
                .explicitRegions(true).geoIpUrl(web.host).build());
        MobileAuth.getInstance().startAuthenticationFlow(app);
        ExplicitRegionAuthActivity screen = screen(ExplicitRegionAuthActivity.class).get();

        assertTrue(SignInWeb.awaitPage(screen).startsWith(web.region.getTassadarEnvironment()));
        TextView picker = screen.findViewById(R.id.mobile_auth_region_textview);
        // web.region's display name is its code, so the picker shows display names: "US" now,
        // "Europe" later.
        assertEquals("US", picker.getText().toString());
        picker.performClick();
        // Idling runs the click's work so the region sheet is shown before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet's entry with view id 0 is picked; the checks below show it is EU.
        SignInWeb.fragment(screen, LoginRegionBottomSheet.class).getRootView().findViewById(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Europe", picker.getText().toString());
        // Picking a region reloads the flow in that region's environment.
        assertTrue(SignInWeb.awaitPage(screen).startsWith(eu.getTassadarEnvironment() + "flow/app.app?code_verifier="));
        web.signIn(screen, "ivy", null);
        assertEquals("EU", ((BlzAccount) outcome(screen)).getRegionId());
    }

    @Test
    public void theLoadingViewGivesWayToThePageOrToTheErrorViewWhoseCloseCancels() throws Exception {
        FragmentActivity screen = implicitLoginScreen();
        String page = SignInWeb.awaitPage(screen);
        WebAuthFragment fragment = SignInWeb.fragment(screen, WebAuthFragment.class);
        WebView webView = fragment.getWebView();
        View loading = screen.findViewById(R.id.mobile_auth_loading_layout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Robolectric's WebView loads nothing, so the client is told of the start and finish by
        // hand; the finish hides the loading view.
        fragment.getWebViewClient().onPageStarted(webView, page, null);
        fragment.getWebViewClient().onPageFinished(webView, page);
        assertEquals(View.GONE, loading.getVisibility());

        // The WebView's part for a page the server fails.
        fragment.getWebViewClient().onPageStarted(webView, page, null);
        // isForMainFrame is true, so the 503 is for the page itself rather than something it
        // loads.
        fragment.getWebViewClient().onReceivedHttpError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(page); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        View error = screen.findViewById(R.id.mobile_auth_error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Counting from the current total keeps earlier reloads out of the check.
        int reloads = shadowOf(webView).getReloadInvocations();
        error.findViewById(R.id.mobile_auth_login_error_retry_view).performClick();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        // Closing the error view cancels the flow, which the listener hears.
        error.findViewById(R.id.mobile_auth_login_error_close_view).performClick();
        assertEquals("cancel", outcome(screen));
    }

    @Test
    public void anExternalLinkOpensInACustomTab() throws Exception {
        FragmentActivity screen = implicitLoginScreen();
        String page = SignInWeb.awaitPage(screen);
        WebAuthFragment fragment = SignInWeb.fragment(screen, WebAuthFragment.class);

        // The client takes over an address with the "external-" prefix, returning true, and opens
        // the rest as a view intent.
        assertTrue(fragment.getWebViewClient().shouldOverrideUrlLoading(fragment.getWebView(), "external-" + web.host + "help"));
        Intent tab = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(web.host + "help", tab.getDataString());
        // The WebView itself still shows the login page.
        assertEquals(page, shadowOf(fragment.getWebView()).getLastLoadedUrl());

        // The link left no load pending, so the next page shows once it finished.
        fragment.getWebViewClient().shouldOverrideUrlLoading(fragment.getWebView(), page);
        fragment.getWebViewClient().onPageStarted(fragment.getWebView(), page, null);
        fragment.getWebViewClient().onPageFinished(fragment.getWebView(), page);
        assertEquals(View.GONE, screen.findViewById(R.id.mobile_auth_loading_layout).getVisibility());
    }

    @Test
    public void theCodeVerifierOfEitherScreenStaysOutOfTheLog() throws Exception {
        // Both screen types are checked, each after a fresh initialize with logging on.
        for (boolean explicit : new boolean[] {false, true}) {
            MobileAuth.getInstance().initialize(app, new MobileAuthConfig.Builder("app").regions(List.of(web.region))
                    .explicitRegions(explicit).geoIpUrl(web.host).loggingEnabled(true).build());
            MobileAuth.getInstance().startAuthenticationFlow(app);
            Class<? extends FragmentActivity> type = explicit ? ExplicitRegionAuthActivity.class : ImplicitRegionAuthActivity.class;
            FragmentActivity screen = screen(type).get();
            String page = SignInWeb.awaitPage(screen);
            WebAuthFragment fragment = SignInWeb.fragment(screen, WebAuthFragment.class);
            fragment.getWebViewClient().onPageStarted(fragment.getWebView(), page, null);
            fragment.getWebViewClient().onPageFinished(fragment.getWebView(), page);

            // The verifier is taken from the loaded address, so the check uses the exact value
            // this screen generated.
            String verifier = Uri.parse(page).getQueryParameter("code_verifier");
            // This first proves the page's load was logged, so the noneMatch below isn't met
            // merely by an empty log.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(web.region.getTassadarEnvironment())));
            assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains(verifier)));
        }
    }

    @Test
    public void aScreenOpenedBeforeTheConfigFinishesAtOnce() {
        // A null config leaves MobileAuth with nothing to run a screen on.
        MobileAuth.getInstance().initialize(app, null);
        // Built without an intent and only created; finishing in onCreate is what is checked.
        ActivityController<ImplicitRegionAuthActivity> screen = Robolectric.buildActivity(ImplicitRegionAuthActivity.class).create();
        assertTrue(screen.get().isFinishing());
        // Destroying the controller completes the lifecycle of the finished screen.
        screen.destroy();
    }

    @Test
    public void explicitAccountInfoUpdateReportsWhatItLacksAndLogsNoToken() {
        AccountInfoUpdater updater = AccountInfoUpdaterFactory.create("EXPLICIT_REGION", app);
        // The account has an id, a token and an environment but no region id.
        BlzAccount account = new BlzAccount.Builder().setAccountId("9").setAuthToken("token-9")
                .setEnvironmentType(EnvironmentType.PRODUCTION).build();
        OnAccountManagerCompleteListener listener = new OnAccountManagerCompleteListener() {
            public void onComplete(BlzAccount account) { heard.add(account); }
            // Only the error code is recorded, so the two results compare as a list of numbers.
            public void onError(BlzMobileAuthError error) { heard.add(error.getCode()); }
        };
        // The first update runs with no config, the second with one that has logging on; both
        // report 10006.
        MobileAuth.getInstance().initialize(app, null);
        updater.updateAccountInfo(account, listener);
        MobileAuth.getInstance().initialize(app, new MobileAuthConfig.Builder("app").regions(List.of(web.region))
                .loggingEnabled(true).build());
        updater.updateAccountInfo(account, listener);

        assertEquals(List.of(10006, 10006), heard);
        // With logging enabled the token still must not appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("token-9")));
    }

    @Test
    public void healUpSignsInTheSoftAccount() throws Exception {
        web.configure(app, false);
        // Stored as a soft account, which the next check confirms before the flow starts.
        BlzAccount soft = accounts().login(new BlzAccount.Builder().setAccountId("9").setAuthToken("t")
                .setRegionId("US").setBnetGuestId("guest").setEnvironmentType(EnvironmentType.PRODUCTION).build(), true);
        assertTrue(soft.isSoftAccount());
        MobileAuth.getInstance().startHealUpFlow(app, soft);
        FragmentActivity screen = screen(ExplicitRegionAuthActivity.class).get();
        // The heal-up page names the soft account's id, 9.
        assertTrue(SignInWeb.awaitPage(screen).contains("flowType=ACCOUNT_HEALUP&accountId=9"));
        web.signIn(screen, "fay", null);

        assertEquals("9", ((BlzAccount) outcome(screen)).getAccountId());
        // Signing in keeps id 9 and turns the stored account into a full one.
        assertFalse(accounts().getAccountById("9").isSoftAccount());
    }

    @Test
    public void completionWithoutATokenIsAnError() throws Exception {
        FragmentActivity screen = implicitLoginScreen();
        // An empty name completes the sign-in without a token.
        web.signIn(screen, "", null);

        assertEquals(10001, ((BlzMobileAuthError) outcome(screen)).getCode());
        // The error leaves no authenticated account behind.
        assertNull(accounts().getAuthenticatedAccount());
    }

    @Test
    public void thirdPartyReturnReachesTheOpenScreenAndSignsIn() throws Exception {
        web.configure(app, true);
        MobileAuth.getInstance().startAuthenticationFlow(app);
        ActivityController<ExplicitRegionAuthActivity> screen = screen(ExplicitRegionAuthActivity.class);
        // submit alone returns the completion address without handing it to the screen, which gets
        // it through the interceptor instead.
        String completion = web.submit(screen.get(), "gus", null);

        Activity interceptor = Robolectric.buildActivity(ThirdPartyResultInterceptor.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(completion.replace("http://localhost/", "mobileauth://complete")))).setup().get();
        Intent forwarded = shadowOf(interceptor).getNextStartedActivity();
        assertEquals(ExplicitRegionAuthActivity.class.getName(), forwarded.getComponent().getClassName());
        // The interceptor forwards to the explicit screen and finishes itself.
        assertTrue(interceptor.isFinishing());

        // newIntent delivers the forwarded intent to the screen that is already open, which then
        // completes the sign-in.
        screen.newIntent(forwarded);
        assertEquals("1", ((BlzAccount) outcome(screen.get())).getAccountId());
    }

    @Test
    public void removeAccountByIdRemovesItAndTellsTheListener() throws Exception {
        BlzAccount account = stored("hal");
        List<Boolean> removed = new ArrayList<>();
        MobileAuth.getInstance().removeAccountById(account.getAccountId(), removed::add);
        // Removal reports through the listener later, so the test waits for it.
        SignInWeb.idleUntil(() -> !removed.isEmpty());
        assertTrue(removed.get(0));
        assertNull(accounts().getAccountById(account.getAccountId()));
    }
}
