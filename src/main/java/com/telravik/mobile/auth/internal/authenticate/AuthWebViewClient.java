/*
 * Intercepts WebView navigation for the login flow and republishes what happens as Rx streams.
 * handleUrl routes each requested URL: a URL whose scheme starts with the external- prefix, or a
 * URL the login-URL check in UrlUtils matches, opens in a Custom Tab. A localhost URL is emitted
 * as a login redirect, and any other URL is published on onUrlRequested and left for the WebView
 * to load. A load counter decides when the login page counts as fully loaded and when a pending
 * history clear runs. After each finished page, injected JavaScript rewrites rel=external anchors
 * so that taps on them return through handleUrl as external links.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.telravik.mobile.auth.internal.di.ConfigComponent;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.UrlUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthWebViewClient extends WebViewClient {

    private static final String TAG = AuthWebViewClient.class.getSimpleName();
    private static final String URL_SCHEME_EXTERNAL_PREFIX = "external-";

    /**
     * PublishSubjects emit synchronously from the WebView callbacks and replay nothing, so a
     * subscriber attached late misses earlier events.
     */
    private final PublishSubject<Uri> localhostRedirectSubject = PublishSubject.create();
    private final PublishSubject<String> urlRequestedSubject = PublishSubject.create();
    private final PublishSubject<String> pageFinishedSubject = PublishSubject.create();
    private final PublishSubject<String> loginPageLoadedSubject = PublishSubject.create();
    private final PublishSubject<String> customTabsStartedSubject = PublishSubject.create();
    private final PublishSubject<String> customTabsUnsupportedSubject = PublishSubject.create();
    private final PublishSubject<String> onPageErrorSubject = PublishSubject.create();

    /**
     * Finished page URLs with the query string removed. As a Set, a page visited twice is stored
     * once.
     */
    private final Set<String> loadedUrls = new HashSet<>();
    private final Context context;

    private ConfigComponent configComponent;
    private FlowComponent webFlowComponent;
    /**
     * Stays null until setToolbarColor is called; in that case Custom Tabs keep their default
     * toolbar colors.
     */
    private Integer toolbarColor;
    /**
     * Pending-navigation count. Each URL handleUrl leaves to the WebView adds one, each finished
     * page subtracts one, and onPageStarted raises it to 1 if it has fallen to zero or below.
     */
    private int loadCounter;
    private boolean clearHistoryFlag = false;
    /**
     * URL of the most recent request or page start. Errors for any other URL, such as
     * subresources, are logged but not surfaced.
     */
    private String lastRequestedUrl;

    public AuthWebViewClient(Context context, ConfigComponent configComponent, FlowComponent webFlowComponent) {
        if(context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        this.context = context;
        this.configComponent = configComponent;
        this.webFlowComponent = webFlowComponent;
    }

    @Deprecated
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both overloads feed handleUrl, so all API levels route URLs the same way; returning true
        // keeps the WebView from loading the URL.
        return handleUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
        lastRequestedUrl = pageUrl;
        Logger.verbose(TAG, "[onPageStarted] %s", webFlowComponent.getCodeVerifier().hideIn(pageUrl));

        // Makes a load started without handleUrl, such as a direct loadUrl, count as one pending
        // load.
        if(loadCounter <= 0) {
            loadCounter = 1;
        }
    }

    @Override
    public void onPageFinished(WebView view, String pageUrl) {
        Logger.verbose(TAG, "[onPageFinished] %s", webFlowComponent.getCodeVerifier().hideIn(pageUrl));

        pageFinishedSubject.onNext(pageUrl);

        // Keep track of visited URLs without their query strings
        String trimmedPageUrl = pageUrl.split("\\?")[0];
        loadedUrls.add(trimmedPageUrl);

        --loadCounter;

        // Trace: a page start sets the count to 1 and its finish drops it to 0, which fires the
        // loaded event. If handleUrl passes a URL on in between, the count reaches 2, the first
        // finish leaves 1, and no event fires until the next page finishes.
        if(loadCounter <= 0) {
            loginPageLoadedSubject.onNext(pageUrl);
        }

        // Add a custom scheme to external links
        String javascriptCode = "javascript:(function() {" +
            "    var nodeList = document.getElementsByTagName('a');" +
            "    var index;" +
            "    for (index=0; index<nodeList.length; index++) {" +
            "        var node = nodeList[index];" +
            "        var rel = node.getAttribute('rel');" +
            "        if (rel === 'external') {" +
            "           var href=node.getAttribute('href').trim();" +
            "           node.setAttribute('href','" +
                        URL_SCHEME_EXTERNAL_PREFIX +
                        "'.concat(" +
                            "href" +
                        "));" +
            "        }" +
            "    }" +
            "})();";

        // evaluateJavascript exists from KitKat on; older versions run the same script as a
        // javascript: URL load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(javascriptCode, null);
        } else {
            view.loadUrl(javascriptCode);
        }

        // The history clear waits until no load is pending, then resets the flag so it runs only
        // once.
        if(clearHistoryFlag && loadCounter <= 0) {
            clearHistoryFlag = false;
            // Clear back stack
            view.clearHistory();
        }
    }

    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This legacy callback only logs; only the request-based overload can raise the error
        // overlay.
        Logger.error(TAG, "[onReceivedError] errorCode=%s\n description=%s\n failedUrl=%s", errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String message;

        // Only a failure of the last requested URL reaches onPageError and the error overlay.
        // Failures of other requests, such as images or scripts, are only logged.
        if (request.getUrl().toString().equals(lastRequestedUrl)) {
            onPageErrorSubject.onNext(error.toString());
            message = "Error related to the last requested URL";
        }
        else {
            message = "Error was not related to the last requested URL, skipping error overlay";
        }

        Logger.error(TAG, "[onReceivedError] %s\n errorCode=%s\n description=%s\n lastUrl=%s\n failedUrl=%s",
                message,
                error.getErrorCode(),
                error.getDescription().toString(),
                lastRequestedUrl,
                request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String message;

        // Applies the same last-requested-URL rule to HTTP error status codes.
        if (request.getUrl().toString().equals(lastRequestedUrl)) {
            onPageErrorSubject.onNext(errorResponse.toString());
            message = "Error related to the last requested URL";
        }
        else {
            message = "Error was not related to the last requested URL, skipping error overlay";
        }

        Logger.error(TAG, "[onReceivedHttpError] %s\n errorCode=%s\n description=%s\n lastUrl=%s\n failedUrl=%s",
                message,
                errorResponse.getStatusCode(),
                errorResponse.getReasonPhrase(),
                lastRequestedUrl,
                request.getUrl().toString());
    }

    /**
     * Returns a new list, so callers cannot change the tracked set; its order follows the HashSet
     * and is not defined.
     */
    public List<String> getLoadedUrls() {
        return new ArrayList<>(loadedUrls);
    }

    public void clearLoadedUrls() {
        loadedUrls.clear();
    }

    public void setToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public Observable<String> onUrlRequested() {
        return urlRequestedSubject;
    }

    public Observable<String> onPageFinished() {
        return pageFinishedSubject;
    }

    public Observable<String> onLoginPageLoaded() {
        return loginPageLoadedSubject;
    }

    public Observable<Uri> onLocalhostRedirect() {
        return localhostRedirectSubject;
    }

    public Observable<String> onCustomTabsStarted() {
        return customTabsStartedSubject;
    }

    public Observable<String> onCustomTabsNotSupported() {
        return customTabsUnsupportedSubject;
    }

    public Observable<String> onPageError() {
        return onPageErrorSubject;
    }

    /**
     * Sets a flag to clear the back stack once the current page has completed loading.
     * Keep in mind if this is set during a page load, all history will be cleared once the current
     * page finishes loading.
     */
    public void setClearHistoryFlag(boolean clearHistoryFlag) {
        this.clearHistoryFlag = clearHistoryFlag;
    }

    /**
     * Handle the url internally or externally accordingly.
     */
    private boolean handleUrl(String url) {
        Logger.verbose(TAG, "[handleUrl] url=%s", url);
        // Recorded before routing, so the error callbacks treat this URL as current.
        lastRequestedUrl = url;

        // The scheme is matched by prefix, so external-https and external-http both qualify.
        if(Uri.parse(url).getScheme().startsWith(URL_SCHEME_EXTERNAL_PREFIX)) {
            Logger.verbose(TAG, "[handleUrl] loadExternalLink url=%s", url);
            loadExternalLink(url);
            return true;
        }
        else if(UrlUtils.isLocalHostUrl(url)) {
            Logger.verbose(TAG, "[handleUrl] reportLoginResult url=%s", url);
            reportLoginResult(url);
            return true;
        }
        else if(UrlUtils.isBlizzardLoginUrl(url)) {
            Logger.verbose(TAG, "[handleUrl] startBlizzardLogin url=%s", url);
            String trackingId = webFlowComponent.getFlowTrackingId();
            configComponent.getClientTelemetrySender().sendToCurrentRegion(trackingId,
                    WebFlowType.THIRD_PARTYACCOUNT_LOGIN, FlowStage.SWITCH);
            startBlizzardLogin(url);
            return true;
        }

        // Only URLs that are not intercepted are counted and published; returning false lets the
        // WebView load them.
        ++loadCounter;
        urlRequestedSubject.onNext(url);
        return false;
    }

    private void loadExternalLink(String url) {
        String urlWithoutPrefix = url.replaceFirst(URL_SCHEME_EXTERNAL_PREFIX, "");
        while (urlWithoutPrefix.startsWith(URL_SCHEME_EXTERNAL_PREFIX)) {
            // safety: remove any possibly remaining url-scheme-prefixes, so that the url can be opened externally
            urlWithoutPrefix = urlWithoutPrefix.replaceFirst(URL_SCHEME_EXTERNAL_PREFIX, "");
        }
        loadInCustomTab(urlWithoutPrefix);
    }

    private void startBlizzardLogin(String url) {
        loadInCustomTab(UrlUtils.toHttpsUrl(url));
    }

    private void loadInCustomTab(String urlToLoad) {
        // Open link in a custom tab
        Logger.verbose(TAG, "[loadInCustomTab] url=" + urlToLoad);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // Both the primary and secondary toolbars get the configured color.
        if(toolbarColor != null) {
            builder.setToolbarColor(toolbarColor);
            builder.setSecondaryToolbarColor(toolbarColor);
        }

        CustomTabsIntent customTabsIntent = builder.build();
        // The tab is launched before the support check; the check only decides whether
        // onCustomTabsStarted emits.
        customTabsIntent.launchUrl(context, Uri.parse(urlToLoad));

        // Check if our app can launch links using custom tabs.
        if (isCustomTabsSupported()) {
            // Emit an event to indicate we're leaving our app
            customTabsStartedSubject.onNext(urlToLoad);
        }
    }

    /**
     * Determine if support for launching links using Chrome Custom Tabs is available.
     */
    private boolean isCustomTabsSupported() {
        // Lists every app that can view a generic web URL, and reports support as soon as any of
        // them also resolves the Custom Tabs service action.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        for (ResolveInfo info: resolvedActivityList) {
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The localhost URL is never loaded. Its parsed URI goes to onLocalhostRedirect so subscribers
     * can read the login result from its query parameters.
     */
    private void reportLoginResult(String url) {
        Uri redirectUri = Uri.parse(url);
        localhostRedirectSubject.onNext(redirectUri);
    }

}
