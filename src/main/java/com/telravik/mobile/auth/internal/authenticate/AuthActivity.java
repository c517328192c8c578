/*
 * Hosts the web login screen. onCreate reads the shared config and intent options, builds the
 * flow-specific view model through the subclass hook, attaches a WebAuthFragment, and subscribes
 * to the region and login-completion streams. Login redirects and cancellations from the fragment,
 * plus third-party login results delivered by intent, reach the view model's completeLogin as
 * LoginResult objects. The view model's onLoginComplete stream then sets the activity result and
 * finishes. The CompositeDisposable is created before readConfig because initWebLoginFragment adds
 * subscriptions to it, and it is disposed in onDestroy; those initSwipeRefresh makes on each start
 * are cleared on each stop.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.mobile.auth.internal.utils.CookieUtils;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.WebCompletionParser;
import com.telravik.mobile.auth.region.Region;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * The main screen for the web authentication component.
 */
public abstract class AuthActivity<T extends WebAuthViewModel> extends AppCompatActivity {

    /**
     * Intent extra keys read by handleThirdPartyLoginResult. The presence of the token extra alone
     * decides whether an intent is treated as a third-party login result; the other three extras
     * are read only when it is present.
     */
    public static final String EXTRA_EXTERNAL_LOGIN_ACCOUNT_ID = "com.telravik.mobile.auth.EXTRA_EXTERNAL_LOGIN_ACCOUNT_ID";
    public static final String EXTRA_EXTERNAL_LOGIN_TOKEN = "com.telravik.mobile.auth.EXTRA_EXTERNAL_LOGIN_TOKEN";
    public static final String EXTRA_EXTERNAL_LOGIN_IS_ENCRYPTED = "com.telravik.mobile.auth.EXTRA_EXTERNAL_LOGIN_IS_ENCRYPTED";
    public static final String EXTRA_EXTERNAL_LOGIN_FLOW_TRACKING_ID = "com.telravik.mobile.auth.EXTRA_EXTERNAL_LOGIN_FLOW_TRACKING_ID";

    private static final String TAG = AuthActivity.class.getSimpleName();

    /**
     * Set from the launching intent in readIntentOptions and exposed to subclasses; nothing in
     * this class reads it.
     */
    protected boolean hasOverrideUrl;
    /**
     * Filled by initColors from the config. primaryColor tints the external-login toolbar,
     * secondaryColor paints the root view background, and textColor is kept for subclasses.
     */
    protected int primaryColor;
    protected int secondaryColor;
    protected int textColor;
    protected int actionBarTitleRes;
    protected ViewGroup webLoginRootView;
    protected FrameLayout webLoginFragmentContainer;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected Toolbar webLoginToolbar;
    /**
     * Collects every Rx subscription this activity makes but those of initSwipeRefresh. It must
     * exist before readConfig runs, and it is disposed and set to null in onDestroy.
     */
    protected CompositeDisposable disposables;
    private final CompositeDisposable swipeRefreshDisposables = new CompositeDisposable();
    protected MobileAuthConfig mobileAuthConfig;
    /**
     * Flow type taken from the launching intent. It chooses the view model built by the subclass
     * and decides whether the geo-IP region lookup runs.
     */
    protected WebFlowType webFlowType;

    protected T webAuthViewModel;

    /**
     * Created by initWebLoginFragment during readConfig, so it is null until onCreate reaches that
     * step.
     */
    private WebAuthFragment webAuthFragment;
    /**
     * Kept so onStop can remove exactly the listener that onStart registered.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_auth_activity_login);
        webLoginRootView = findViewById(R.id.mobile_auth_web_login_root_view_group);
        webLoginFragmentContainer = findViewById(R.id.mobile_auth_web_login_fragment_container);
        webLoginToolbar = findViewById(R.id.mobile_auth_login_toolbar);
        swipeRefreshLayout = findViewById(R.id.mobile_auth_swipe_refresh_layout);

        mobileAuthConfig = MobileAuth.getInstance().getMobileAuthConfig();

        if(mobileAuthConfig == null) {
            Logger.warn(TAG, "MobileAuthConfig must not be null.");
            finish();
            return;
        }

        // Must come before createWebAuthViewModel and shouldSelectRegionFromGeoIp, since both
        // depend on the webFlowType it sets.
        readIntentOptions();

        disposables = new CompositeDisposable();

        webAuthViewModel = createWebAuthViewModel(webFlowType);
        webAuthViewModel.initialize();

        if(shouldSelectRegionFromGeoIp()) {
            webAuthViewModel.selectGeoIpRegion();
        }

        // readConfig creates webAuthFragment. addWebLoginFragment, and the error handlers below
        // that call getWebAuthFragment, depend on this running first.
        readConfig();
        addWebLoginFragment(webLoginFragmentContainer);
        setSupportActionBar(webLoginToolbar);
        initSupportActionBar();

        // A region error falls back to the first configured region and shows the error view. A
        // login-completion error only shows the error view and leaves the activity open.
        disposables.addAll(
            webAuthViewModel.onRegionSelected().subscribe(this::onRegionSelected, throwable -> {
                Logger.error(TAG, "onRegionSelected: " + throwable.getMessage());
                selectFirstRegion();
                getWebAuthFragment().showErrorView();
            }),
            webAuthViewModel.onLoginComplete().subscribe(this::finishAuthFlow, throwable -> {
                Logger.error(TAG, "finishAuthFlow: " + throwable.getMessage());
                getWebAuthFragment().showErrorView();
            })
        );

        // The launch intent may already carry a third-party login token; tokens that arrive later
        // come through onNewIntent.
        handleThirdPartyLoginResult(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // initSwipeRefresh is called on each start, not once in onCreate.
        initSwipeRefresh();
        // Pull-to-refresh is enabled only while the WebView is scrolled to the very top. A
        // downward swipe inside a scrolled page therefore scrolls the page instead of reloading
        // it.
        scrollChangedListener = () -> {
            if(getWebAuthFragment().getWebView().getScrollY() == 0) {
                swipeRefreshLayout.setEnabled(true);
            }
            else {
                swipeRefreshLayout.setEnabled(false);
            }
        };
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        swipeRefreshDisposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view model, which a screen finished for a missing config never built, is cleared
        // first; disposables is then disposed and set to null so no subscription outlives the
        // activity.
        if(webAuthViewModel != null) {
            webAuthViewModel.clear();
        }

        if(disposables != null) {
            disposables.dispose();
            disposables = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and cancels the login only when no earlier page is
        // left. The event is consumed in both cases, so the activity is never closed directly by
        // Back.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if(webAuthFragment.getWebView().canGoBack()) {
                webAuthFragment.getWebView().goBack();
            }
            else {
                cancelLogin();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up button cancels at once, without walking the WebView history as Back
        // does.
        if(item.getItemId() == android.R.id.home) {
            cancelLogin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleThirdPartyLoginResult(intent);
    }

    @SuppressWarnings("WeakerAccess")
    protected void readConfig() {
        actionBarTitleRes = mobileAuthConfig.getActionBarTitleRes();
        initColors();
        initWindowFlags();
        initWebLoginFragment();

        webLoginRootView.setBackgroundColor(secondaryColor);
    }

    protected abstract T createWebAuthViewModel(WebFlowType webFlowType);

    protected abstract void onRegionSelected(Region region);

    protected abstract void initSupportActionBar();

    protected WebAuthFragment getWebAuthFragment() {
        return webAuthFragment;
    }

    /**
     * Adds webAuthFragment under the given view's id, so readConfig must already have created the
     * fragment.
     */
    protected void addWebLoginFragment(View layout) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(layout.getId(), webAuthFragment)
                .commit();
    }

    @SuppressWarnings("WeakerAccess")
    protected void loadUrl(String url, Map<String, String> headers) {
        FlowComponent flowComponent = MobileAuth.getInstance().getFlowComponent(this);
        Logger.verbose(TAG, "loadUrl url=" + flowComponent.getCodeVerifier().hideIn(url));

        HttpUrl httpUrl = HttpUrl.parse(url);

        if(httpUrl != null) {
            // Add a flowTrackingId query param to the URL
            HttpUrl httpUrlWithTrackingId =
                httpUrl.newBuilder()
                    .addQueryParameter(
                        "flowTrackingId",
                        flowComponent.getFlowTrackingId())
                    .build();
            getWebAuthFragment().loadUrl(httpUrlWithTrackingId.toString(), true, headers);
        }
        else {
            getWebAuthFragment().loadUrl(url, true, headers);
        }
    }

    /**
     * Cancels with result code 20001, the same code the merge-cancel branch in
     * initWebLoginFragment uses.
     */
    protected void cancelLogin() {
        getWebAuthFragment().cancelLogin(20001, webAuthViewModel.getWebFlowType());
    }

    /**
     * Challenge, merge and heal-up flows skip the geo-IP region lookup; every other flow type asks
     * the view model to pick a region from geo-IP.
     */
    private boolean shouldSelectRegionFromGeoIp() {
        switch (webFlowType) {
            case LOGIN_CHALLENGE:
            case ACCOUNT_MERGE:
            case ACCOUNT_HEALUP:
                return false;
            default:
                return true;
        }
    }

    /**
     * Fallback when region selection fails; with a null or empty region list nothing is selected.
     */
    private void selectFirstRegion() {
        List<Region> regions = MobileAuth.getInstance().getMobileAuthConfig().getRegions();
        if (regions != null && !regions.isEmpty()) {
            onRegionSelected(regions.get(0));
        }
    }

    private void readIntentOptions() {
        IntentReader intentReader = new IntentReader(getIntent());
        hasOverrideUrl = intentReader.hasOverrideUrl();
        webFlowType = intentReader.getWebFlowType();

        // Cookies outside the whitelist are removed here, before the fragment loads any page.
        CookieUtils.clearCookiesNotInWhitelist(this);
    }

    /**
     * Builds an OK result for the third-party flow from the intent extras. Old account id, merge
     * status and error code are null, and the encrypted flag defaults to false when absent. It
     * reads loaded URLs from webAuthFragment, so the fragment must already exist.
     */
    private void handleThirdPartyLoginResult(Intent intent) {
        if (intent.hasExtra(EXTRA_EXTERNAL_LOGIN_TOKEN)) {
            webAuthViewModel.completeLogin(this,
                    new LoginResult(Activity.RESULT_OK,
                            intent.getStringExtra(EXTRA_EXTERNAL_LOGIN_TOKEN),
                            intent.getBooleanExtra(EXTRA_EXTERNAL_LOGIN_IS_ENCRYPTED, false),
                            WebFlowType.THIRD_PARTYACCOUNT_LOGIN,
                            intent.getStringExtra(EXTRA_EXTERNAL_LOGIN_ACCOUNT_ID),
                            null,
                            null,
                            null,
                            webAuthFragment.getWebViewClient().getLoadedUrls(),
                            intent.getStringExtra(EXTRA_EXTERNAL_LOGIN_FLOW_TRACKING_ID)));
        }
    }

    private void initColors() {
        primaryColor = mobileAuthConfig.getPrimaryColor(this);
        secondaryColor = mobileAuthConfig.getSecondaryColor();
        textColor = mobileAuthConfig.getTextColor(this);
    }

    private void initWindowFlags() {
        // Window flags are changed only on Lollipop and later, so the config's secure setting adds
        // FLAG_SECURE only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (mobileAuthConfig.isSecure()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    private void initWebLoginFragment() {
        webAuthFragment = WebAuthFragment.newInstance(
                mobileAuthConfig.getLoadingLayoutRes(),
                mobileAuthConfig.getErrorLayoutRes(),
                mobileAuthConfig.getBackgroundDrawableRes()
        );
        webAuthFragment.setExternalLoginToolbarColor(primaryColor);
        webAuthFragment.setExternalLoginScheme(mobileAuthConfig.getExternalLoginScheme());

        // These subscriptions go into disposables, which is why onCreate creates it before calling
        // readConfig.
        disposables.addAll(
                webAuthFragment.onLocalhostRedirect().subscribe(uri -> {
                    Logger.verbose(TAG, "Extracting query params from login redirect");

                    // The redirect URI's query parameters supply the token, account ids, merge
                    // status, error code and encryption flag.
                    WebCompletionParser webCompletionParser = new WebCompletionParser(uri);
                    String token = webCompletionParser.getToken();
                    String accountId = webCompletionParser.getAccountId();
                    String oldId = webCompletionParser.getOldAccountId();
                    MergeStatus mergeStatus = webCompletionParser.getMergeStatus();
                    String flowTrackingId = getFlowTrackingId(webCompletionParser);
                    String errorCode = webCompletionParser.getErrorCode();
                    boolean isEncrypted = webCompletionParser.isEncrypted();

                    // Canceling of merge or heal up worklet.
                    if(mergeStatus == MergeStatus.CANCEL) {
                        // A cancelled merge or heal-up returns early with result code 20001 and no
                        // token, account ids or error code.
                        LoginResult result = new LoginResult(
                                20001,
                                webFlowType,
                                getWebAuthFragment().getWebViewClient().getLoadedUrls(),
                                flowTrackingId);

                        webAuthViewModel.completeLogin(this, result);
                        return;
                    }

                    // Every other redirect, including one that carries an error code, is reported
                    // with RESULT_OK; the error code travels inside the result.
                    LoginResult result = new LoginResult(Activity.RESULT_OK, token, isEncrypted,
                            webFlowType, accountId, oldId, mergeStatus, errorCode,
                            getWebAuthFragment().getWebViewClient().getLoadedUrls(), flowTrackingId);

                    webAuthViewModel.completeLogin(this, result);
                }, e -> Logger.error(TAG, "onLoginRedirect()", e)),
                webAuthFragment.onLoginCancelled()
                        .subscribe(result -> webAuthViewModel.completeLogin(this, result),
                                e -> Logger.error(TAG, "onLoginCancelled()", e))
        );
    }

    /**
     * Prefers the ID echoed back in the redirect. On a mismatch it logs both values and falls back
     * to the local ID only when the remote one is empty. Remote "xyz" with local "abc" returns
     * "xyz"; remote "" with local "abc" returns "abc".
     */
    private String getFlowTrackingId(WebCompletionParser webCompletionParser) {
        String remoteFlowTrackingId = webCompletionParser.getFlowTrackingId();
        String localFlowTrackingId = MobileAuth.getInstance().getFlowComponent(this).getFlowTrackingId();
        if (!remoteFlowTrackingId.equals(localFlowTrackingId)) {
            Logger.warn(TAG, "Flow Tracking ID mismatch: \n" +
                    "Local flowTrackingId=%s \n" +
                    "Remote flowTrackingId=%s", localFlowTrackingId, remoteFlowTrackingId);
            return remoteFlowTrackingId.isEmpty() ? localFlowTrackingId : remoteFlowTrackingId;
        }
        return remoteFlowTrackingId;
    }

    private void initSwipeRefresh() {
        // Pull-to-refresh reloads the current page. The spinner stops on the next finished page,
        // and an error on the last requested URL shows the fragment's error view.
        swipeRefreshLayout.setOnRefreshListener(() -> getWebAuthFragment().getWebView().reload());

        swipeRefreshDisposables.addAll(
                getWebAuthFragment().getWebViewClient().onPageFinished().subscribe(s -> swipeRefreshLayout.setRefreshing(false)),
                getWebAuthFragment().getWebViewClient().onPageError().subscribe(s -> getWebAuthFragment().showErrorView())
        );
    }

    /**
     * The result code comes from the view model, while the Intent from onLoginComplete carries the
     * data.
     */
    private void finishAuthFlow(Intent result) {
        setResult(webAuthViewModel.getResultCode(), result);
        finish();
    }
}
