/*
 * Hosts the login web page in a WebView and switches between three stacked layouts: web content, a
 * loading overlay and an error panel. onCreate builds the AuthWebViewClient and subscribes to its
 * streams, so every URL the client asks for is loaded through handleUrl and a loaded login page
 * reveals the content. onCreateView runs next: it inflates the views and attaches that client to
 * the WebView, so the client must exist before the view does. Every load goes through handleUrl,
 * which merges extra headers into one shared map, sets a device id cookie and shows the loading
 * overlay. Cancellation and localhost redirects reach the host as reactive streams.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.internal.utils.CookieUtils;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.UserAgentFactory;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebAuthFragment extends Fragment {
    private static final String TAG = WebAuthFragment.class.getSimpleName();

    /**
     * Argument keys read back by initViewFromArguments; each holds a layout or drawable resource
     * id.
     */
    private static final String EXTRA_LOADING_VIEW = "com.telravik.mobile.auth.internal.authenticate.EXTRA_LOADING_VIEW";
    private static final String EXTRA_ERROR_VIEW = "com.telravik.mobile.auth.internal.authenticate.EXTRA_ERROR_VIEW";
    private static final String EXTRA_BACKGROUND = "com.telravik.mobile.auth.internal.authenticate.EXTRA_BACKGROUND";

    private static final String DEVICE_ID_HEADER = "Device-Id";
    private static final String EXTERNAL_LOGIN_SCHEME_HEADER = "External-Login-Scheme";

    /**
     * Emits a LoginResult each time cancelLogin runs with a context; onLoginCancelled exposes only
     * its first item.
     */
    private final PublishSubject<LoginResult> loginCancelledSubject = PublishSubject.create();
    /**
     * Relays the client's localhost redirect stream; as a PublishSubject it gives subscribers only
     * the redirects that arrive after they subscribe.
     */
    private final PublishSubject<Uri> localhostRedirectSubject = PublishSubject.create();
    /**
     * Headers sent with every WebView load. Entries persist across loads, so a header added once,
     * such as the external login scheme or one passed to loadUrl, goes out on all later loads
     * until the same key is overwritten.
     */
    private final Map<String, String> headers = new HashMap<>();

    private AuthWebViewClient authWebViewClient;
    private WebView webView;
    private FrameLayout contentLayout;
    private FrameLayout loadingLayout;
    private FrameLayout errorLayout;
    private Drawable background;
    private View loadingView;
    private View errorView;
    private View webLoginFragmentRootView;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Registered in onCreate and unregistered in onDestroy; the reload goes through getWebView, so
     * it relies on onCreateView having set the WebView.
     */
    private BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload the page when the device locale changes
            getWebView().reload();
        }
    };

    /**
     * Boxed so that null means no color was set. It reaches the client only in initWebClient,
     * which runs in onCreate, so a color set after onCreate is not passed to the existing client.
     */
    private Integer toolbarColor;
    /**
     * Set by showErrorView and cleared by showLoadingView; showWebView checks it so that a
     * page-loaded event right after an error does not hide the error panel.
     */
    private boolean hasErrors;

    /**
     * Stores all three ids in the arguments bundle, which initViewFromArguments reads in
     * onCreateView.
     */
    static WebAuthFragment newInstance(int loadingViewLayoutId, int errorViewLayoutId, int backgroundRes) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_LOADING_VIEW, loadingViewLayoutId);
        args.putInt(EXTRA_ERROR_VIEW, errorViewLayoutId);
        args.putInt(EXTRA_BACKGROUND, backgroundRes);
        WebAuthFragment fragment = new WebAuthFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built here, before onCreateView, because initWebView attaches it to the
        // WebView.
        initWebClient();

        Context context = getContext();
        if (context != null) {
            context.registerReceiver(localeChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to container here; the fragment returns it and the framework
        // attaches it.
        webLoginFragmentRootView = LayoutInflater.from(getContext()).inflate(R.layout.mobile_auth_web_login_fragment, container, false);
        contentLayout = webLoginFragmentRootView.findViewById(R.id.mobile_auth_content_layout);
        loadingLayout = webLoginFragmentRootView.findViewById(R.id.mobile_auth_loading_layout);
        errorLayout = webLoginFragmentRootView.findViewById(R.id.mobile_auth_error_layout);
        webView = webLoginFragmentRootView.findViewById(R.id.mobile_auth_web_view);

        // Must follow the findViewById calls, since it fills the loading and error layouts and
        // sets the content background.
        initViewFromArguments(getArguments(), inflater, container);

        initWebView();

        // Starts with the loading overlay over the content; showWebView removes it when the client
        // reports the login page loaded.
        showLoadingView();
        return webLoginFragmentRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onCreate, which used the same context lookup.
            context.unregisterReceiver(localeChangeReceiver);
        }

        disposables.clear();
    }

    public void setExternalLoginScheme(String externalLoginScheme) {
        // Goes into the shared header map, so it is sent with every later load, including loads
        // the client requests.
        headers.put(EXTERNAL_LOGIN_SCHEME_HEADER, externalLoginScheme);
    }

    public void setExternalLoginToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public void loadUrl(String url, boolean shouldClearHistory, Map<String, String> headers) {
        handleUrl(url, shouldClearHistory, headers);
    }

    public WebView getWebView() {
        return webView;
    }

    public AuthWebViewClient getWebViewClient() {
        return authWebViewClient;
    }

    /**
     * Called from the client's login-page-loaded stream. After showErrorView, the first call only
     * resets the flag and leaves the error panel up. For example, error, then page loaded: the
     * panel stays and the flag clears, so the next page-loaded event shows the content.
     */
    public void showWebView() {
        if (hasErrors) {
            hasErrors = false;
            return;
        }

        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    public void showErrorView() {
        hasErrors = true;

        contentLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void showLoadingView() {
        // Resets the error flag so that the next page-loaded event reveals the content.
        hasErrors = false;

        // Content stays visible underneath the loading overlay.
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    public Single<LoginResult> onLoginCancelled() {
        // firstOrError completes after one item, so each subscriber gets at most the first
        // cancellation that follows its subscription.
        return loginCancelledSubject.firstOrError();
    }

    public Observable<Uri> onLocalhostRedirect() {
        return localhostRedirectSubject;
    }

    public void cancelLogin(int resultCode, WebFlowType webFlowType) {
        List<String> loadedUrls = Collections.unmodifiableList(authWebViewClient.getLoadedUrls());

        authWebViewClient.clearLoadedUrls();
        // The tracking id comes from the current flow component and travels with the result.
        String flowTrackingId = MobileAuth.getInstance().getFlowComponent(getContext()).getFlowTrackingId();
        // Without a context no result is emitted, and onLoginCancelled subscribers receive
        // nothing.
        if (getContext() != null) {
            loginCancelledSubject.onNext(new LoginResult(resultCode, webFlowType, loadedUrls, flowTrackingId));
        } else {
            Logger.warn(TAG, "Unable to cancel flow, context was null");
        }

    }

    private void initViewFromArguments(Bundle args, LayoutInflater inflater, ViewGroup container) {
        // Without arguments nothing here runs: no background, loading view or error view is set.
        if (args == null) {
            return;
        }

        int backgroundRes = args.getInt(EXTRA_BACKGROUND, R.drawable.mobile_auth_login_default_background);
        // getActivity is dereferenced, so the fragment must be attached, as it is during
        // onCreateView.
        background = ResourcesCompat.getDrawable(getResources(), backgroundRes, getActivity().getTheme());
        initBackground();

        // newInstance always stores all three keys, so these default layouts apply only to
        // arguments built another way.
        loadingView = inflater.inflate(args.getInt(EXTRA_LOADING_VIEW, R.layout.mobile_auth_login_default_loading_view), container, false);
        initLoadingView();

        errorView = inflater.inflate(args.getInt(EXTRA_ERROR_VIEW, R.layout.mobile_auth_login_default_error_view), container, false);
        initErrorView();
    }

    private void initWebClient() {
        // Built with the fragment's context in onCreate; the flow component comes from the same
        // lookup that cancelLogin uses.
        authWebViewClient = new AuthWebViewClient(getContext(), MobileAuth.getInstance().getConfigComponent(), MobileAuth.getInstance().getFlowComponent(getContext()));
        if (toolbarColor != null) {
            authWebViewClient.setToolbarColor(toolbarColor);
        }

        observeWebViewStreams();
    }

    private void observeWebViewStreams() {
        // Requested URLs and the fallback for unsupported custom tabs both load in this WebView
        // with only the shared header map. These three subscriptions end when onDestroy clears the
        // container.
        disposables.addAll(
                authWebViewClient.onUrlRequested().subscribe(url -> handleUrl(url)),
                authWebViewClient.onLoginPageLoaded().subscribe(url -> showWebView()),
                authWebViewClient.onCustomTabsNotSupported().subscribe(url -> handleUrl(url))
        );

        // The subject subscribes as an observer, so redirects, completion and errors from the
        // client pass straight through to onLocalhostRedirect.
        authWebViewClient.onLocalhostRedirect().subscribe(localhostRedirectSubject);
    }

    @SuppressWarnings({"SetJavaScriptEnabled"})
    private void initWebView() {
        // Remote debugging of web contents follows the SDK logging setting; this static call
        // applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(MobileAuth.getInstance().getConfigComponent().getConfig().isLoggingEnabled());

        CookieUtils.setAcceptCookies(webView, true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        // Color 0 is fully transparent, so the content layout's background shows behind the page.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(authWebViewClient);

        // The SDK user agent is built from the WebView's default string and then replaces it.
        String initialUserAgent = webView.getSettings().getUserAgentString();
        String sdkUserAgent = UserAgentFactory.create(getContext(), initialUserAgent);
        webView.getSettings().setUserAgentString(sdkUserAgent);
    }

    private void initBackground() {
        if (background != null) {
            // Any color is cleared before the drawable is set; the whole step is skipped when the
            // drawable did not resolve.
            contentLayout.setBackgroundColor(0);
            contentLayout.setBackground(background);
        }
    }

    private void initErrorView() {
        // Cleared first so that the layout holds only the inflated error view.
        errorLayout.removeAllViews();
        if (errorView != null) {
            AuthActivity authActivity = (AuthActivity) getActivity();
            // The host must be an AuthActivity for this cast. Without an activity the flow type
            // falls back to UNKNOWN, and the type is captured when the view is built.
            WebFlowType webFlowType = authActivity == null ? WebFlowType.UNKNOWN : authActivity.webAuthViewModel.getWebFlowType();

            // Reuses the container's own layout params for the child.
            errorLayout.addView(errorView, errorLayout.getLayoutParams());

            // Close reports cancellation with code 20001, the code completeLogin in the view model
            // handles as a cancel.
            setErrorClickHandler(R.id.mobile_auth_login_error_close_view, (View v) -> cancelLogin(20001, webFlowType));
            // Retry reloads the current page in place without going through handleUrl.
            setErrorClickHandler(R.id.mobile_auth_login_error_retry_view, (View v) -> getWebView().reload());
        }
    }

    private void setErrorClickHandler(int errorViewId, View.OnClickListener call) {
        // Buttons that a custom error layout lacks are skipped.
        View errorBtnView = errorView.findViewById(errorViewId);
        if (errorBtnView != null) {
            errorBtnView.setOnClickListener(call);
        }
    }

    private void initLoadingView() {
        // Cleared first so that the layout holds only the inflated loading view.
        loadingLayout.removeAllViews();
        if (loadingView != null) {
            loadingLayout.addView(loadingView, loadingLayout.getLayoutParams());
        }
    }

    private void handleUrl(String url) {
        // Internal loads never clear history and add no headers beyond those already in the shared
        // map.
        handleUrl(url, false, null);
    }

    private void handleUrl(String url, boolean shouldClearHistory, Map<String,String> headers) {
        Logger.verbose(TAG, "[handleUrl] Loading WebView with url=" + (url == null ? null
                : MobileAuth.getInstance().getFlowComponent(webView.getContext()).getCodeVerifier().hideIn(url)));

        // TextUtils.isEmpty treats null and the empty string alike, so both take the error branch.
        if (!TextUtils.isEmpty(url)) {
            showLoadingView();

            if (shouldClearHistory) {
                // Only ever sets the flag; a false argument leaves an earlier request in place.
                authWebViewClient.setClearHistoryFlag(true);
            }

            if (headers != null) {
                // Merged into the field instead of replacing it, so headers from earlier calls
                // stay; when keys clash, the new value wins.
                for (Map.Entry<String, String> entry: headers.entrySet()) {
                    this.headers.put(entry.getKey(), entry.getValue());
                }
            }

            Context context = getContext();
            if (context != null) {
                // The Android ID is written as a cookie for the target URL before the load starts.
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                CookieUtils.setDeviceIdCookie(url, androidId);
            }
            webView.loadUrl(url, this.headers);
        } else {
            Logger.error(TAG, "[handleUrl] empty url, showing error view");
            // An empty URL shows the error panel and wipes all cookies instead of loading
            // anything.
            showErrorView();

            CookieUtils.clearAllCookies();
        }
    }
}
