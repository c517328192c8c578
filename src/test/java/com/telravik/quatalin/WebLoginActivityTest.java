/*
 * Drives WebLoginActivity, a dialog around a PassthroughWebView, through its static game-facing
 * calls under Robolectric. setUp installs a recording GameActivity as UnityPlayer.currentActivity
 * and clears the static message list, and tearDown calls Destroy so the static instance does not
 * leak into the next test. Each test runs Init, then takes the web view's WebViewClient and
 * "jsCallback" interface from Robolectric shadows and calls them directly. It then checks the
 * status codes, the messages sent to the "Login" game object, cookies, preferences and started
 * intents.
 */
package com.telravik.quatalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.telravik.bma.service.ITokenService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebLoginActivityTest {
    private static final String PAGE = "http://127.0.0.1:8080/login";

    /**
     * Keeps the last touch event it receives, so a test can see whether the dialog passed a touch
     * through to the game.
     */
    public static class GameActivity extends Activity {
        MotionEvent touched;

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            touched = event;
            return true;
        }
    }

    private GameActivity game;

    @Before
    public void setUp() {
        // setupActivity takes the activity through create, start and resume, so it is a live
        // activity.
        game = Robolectric.setupActivity(GameActivity.class);
        UnityPlayer.currentActivity = game;
        // messages is static, so entries from an earlier test would otherwise make lastMessage
        // wrong.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // The same value 6 is expected again after Destroy, and getInstance is expected to be
        // null.
        WebLoginActivity.Destroy();
    }

    private static PassthroughWebView init() throws InterruptedException {
        // "Login" is the game object that later messages are addressed to.
        WebLoginActivity.Init(PAGE, 10, 20, 300, 400, "device", "Login");
        ViewGroup content = WebLoginActivity.getInstance().findViewById(android.R.id.content);
        // Assumes the content view's first child holds the web view as its first child. A change
        // to the dialog's layout breaks every test here.
        return (PassthroughWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static WebViewClient client(PassthroughWebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    private static WebLoginInterface bridge(PassthroughWebView webView) {
        // Pages reach this object as window.jsCallback.
        return (WebLoginInterface) shadowOf(webView).getJavascriptInterface("jsCallback");
    }

    private static String[] lastMessage() {
        // Entries are {gameObject, method, message}, and the newest one is last.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void initLoadsThePageAndShowReadiesIt() throws Exception {
        // Before any Init, the status is 6 and the dialog is not ready.
        assertEquals(6, WebLoginActivity.GetWebViewStatus());
        assertFalse(WebLoginActivity.IsWebLoginActivityReady());

        PassthroughWebView webView = init();
        assertTrue(WebLoginActivity.IsWebLoginActivityReady());
        assertEquals(WebLoginActivity.STATUS_LOADING, WebLoginActivity.GetWebViewStatus());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The web view stays GONE after Init until Show.
        assertEquals(View.GONE, webView.getVisibility());

        WebLoginActivity.Show();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(WebLoginActivity.getInstance().isShowing());
        // A finished page moves the status to READY_TO_DISPLAY and loads a javascript: address
        // calling window.jsCallback.stateCallback, which becomes the last loaded URL.
        client(webView).onPageFinished(webView, PAGE);
        assertEquals(WebLoginActivity.STATUS_READY_TO_DISPLAY, WebLoginActivity.GetWebViewStatus());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window.jsCallback.stateCallback"));
    }

    @Test
    public void successAddressHandsTheTokenToTheGame() throws Exception {
        PassthroughWebView webView = init();
        // A localhost address with ST= is the completion. Returning true keeps the web view from
        // loading it, and the value after ST= goes to the game as WebViewReceivedToken.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "http://localhost:0/?ST=EU-123-abc"));
        assertEquals(WebLoginActivity.STATUS_SUCCESS, WebLoginActivity.GetWebViewStatus());
        assertArrayEquals(new String[] {"Login", "WebViewReceivedToken", "EU-123-abc"}, lastMessage());
        assertEquals("EU-123-abc", WebLoginActivity.getInstance().GetWebViewLoginCode());

        UnityPlayer.messages.clear();
        // The same completion host without ST gives STATUS_ERROR and sends nothing to the game.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "http://localhost:0/?error=1"));
        assertEquals(WebLoginActivity.STATUS_ERROR, WebLoginActivity.GetWebViewStatus());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void pageStateReachesTheGameObject() throws Exception {
        PassthroughWebView webView = init();
        bridge(webView).stateCallback("STATE_LOGIN");
        // With an empty history, the message is the state followed by "|" and nothing else.
        assertArrayEquals(new String[] {"Login", "WebViewDidFinishLoad", "STATE_LOGIN|"}, lastMessage());

        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "/next");
        WebLoginActivity.getInstance().StateReceived("STATE_NEXT");
        // With two history entries, the web view can go back, so "canGoBack" follows the
        // separator.
        assertEquals("STATE_NEXT|canGoBack", lastMessage()[2]);
    }

    @Test
    public void goBackReturnsToThePreviousPage() throws Exception {
        PassthroughWebView webView = init();
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "/next");
        WebLoginActivity.getInstance().GoBack();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Going back from the second entry leaves the first, from which there is no way back.
        assertFalse(webView.canGoBack());
    }

    @Test
    public void hideAndDestroyCloseTheDialog() throws Exception {
        PassthroughWebView webView = init();
        WebLoginActivity dialog = WebLoginActivity.getInstance();
        WebLoginActivity.Show();
        // Hide leaves the view INVISIBLE rather than GONE and dismisses the dialog.
        WebLoginActivity.Hide();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertFalse(dialog.isShowing());

        WebLoginActivity.Show();
        WebLoginActivity.Destroy();
        // Destroy's effects are checked only after the main looper has run its pending tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(WebLoginActivity.getInstance());
        assertEquals(6, WebLoginActivity.GetWebViewStatus());
    }

    @Test
    public void clearingBeforeInitIsDoneAtInit() throws Exception {
        // Before Init there is no dialog, so both requests are recorded as flags in the default
        // preferences.
        WebLoginActivity.ClearWebViewCookies();
        WebLoginActivity.ClearURLCache();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("clearCookies", false));
        // A cookie set before Init shows whether Init really clears them.
        CookieManager.getInstance().setCookie("http://127.0.0.1", "old=1");

        init();
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1"));
        // The default of true means false here proves the flag was written back as false, not just
        // absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("clearCookies", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("clearUrlCache", true));
    }

    @Test
    public void sameHostNavigationSetsTheDeviceIdCookie() throws Exception {
        PassthroughWebView webView = init();
        // A foreign host loads normally (false) and gets no cookie.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, "http://10.1.2.3/other"));
        assertNull(CookieManager.getInstance().getCookie("http://10.1.2.3"));
        // A second address on the page's own host also loads normally, but this one gets the
        // device id cookie.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/step2"));
        assertTrue(CookieManager.getInstance().getCookie("https://127.0.0.1").contains("device.id="));
    }

    @Test
    public void storedLoginTokenRoundTrips() {
        // Nothing stored reads as an empty string, not null.
        assertEquals("", WebLoginActivity.GetStoredLoginToken());
        assertTrue(WebLoginActivity.SetStoredLoginToken("token-1"));
        assertEquals("token-1", WebLoginActivity.GetStoredLoginToken());
        WebLoginActivity.DeleteStoredLoginToken();
        assertEquals("", WebLoginActivity.GetStoredLoginToken());
    }

    @Test
    public void authenticatorPageIsFilledWithTheServiceCode() throws Exception {
        // Registers a service answering the ITokenService action and binds it to a stub that
        // returns "87654321", so the dialog's bind gets this code.
        ComponentName component = new ComponentName(game, "com.telravik.bma.service.TokenService");
        shadowOf(game.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(game.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ITokenService.class.getName()));
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(component, new ITokenService.Stub() {
            @Override
            public String getToken() {
                return "87654321";
            }
        });
        PassthroughWebView webView = init();
        // Idling lets the service connection arrive before any state is reported.
        shadowOf(Looper.getMainLooper()).idle();

        // On the page's own host, the authenticator state loads JavaScript that fills in the
        // service's code.
        WebLoginActivity.getInstance().StateReceived("STATE_AUTHENTICATOR");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("AppEmbeddedAuth.fill('87654321')"));

        // A page of another host that reports the same state gets no code.
        webView.loadUrl("http://127.0.0.2:8080/elsewhere");
        bridge(webView).stateCallback("STATE_AUTHENTICATOR");
        assertEquals("http://127.0.0.2:8080/elsewhere", shadowOf(webView).getLastLoadedUrl());
        WebLoginActivity.Destroy();
        // Destroy unbinds the one service connection that Init made.
        assertTrue(shadowOf(game.getApplication()).getUnboundServiceConnections().size() == 1);
    }

    @Test
    public void linksMarkedExternalOpenOutsideTheDialog() throws Exception {
        PassthroughWebView webView = init();
        WebLoginInterface bridge = bridge(webView);
        // relCallback takes flat url/status pairs, and relExternalCallback takes a
        // newline-separated list of external URLs. The trailing slashes here and in getRelStatus
        // show that a trailing slash does not change the match.
        bridge.relCallback(new String[] {"http://127.0.0.1:8080/help/", "external", "http://127.0.0.1:8080/a", "internal"});
        bridge.relExternalCallback("http://127.0.0.1:8080/terms\nhttp://127.0.0.1:8080/privacy");

        assertFalse(client(webView).shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/a"));
        // An external link is kept out of the web view (true) and opened with ACTION_VIEW from the
        // game activity.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/help"));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8080/help", opened.getDataString());
        // A link listed only through relExternalCallback is also kept out of the web view.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/privacy"));
        assertEquals("external", bridge.getRelStatus("http://127.0.0.1:8080/terms/"));
    }

    @Test
    public void breakingNewsIsShownEscapedWhenThePageFinishes() throws Exception {
        PassthroughWebView webView = init();
        // The quotes and the newline test escaping. The flag is the string "true".
        WebLoginActivity.getInstance().SetBreakingNews("Down \"now\"", "Back at 5\nsoon", "true");
        client(webView).onPageFinished(webView, PAGE);
        String loaded = "";
        // The injected script is read from the log under the "WebLoginActivity" tag, all entries
        // joined.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebLoginActivity")) {
            loaded += item.msg;
        }
        // The expected JavaScript has the quotes escaped as \" and the newline as \n inside the
        // string literals.
        assertTrue(loaded.contains("InfoPanel.toggle(true, \"Down \\\"now\\\"\", \"Back at 5\\nsoon\")"));
    }

    @Test
    public void touchesPassToTheGame() throws Exception {
        PassthroughWebView webView = init();
        WebLoginActivity dialog = WebLoginActivity.getInstance();
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // With region select shown, the dialog declines the touch (false), and the game activity
        // gets the very same event object.
        dialog.SetRegionSelectVisualState(true);
        assertTrue(webView.regionSelectVisible);
        assertFalse(dialog.onTouchEvent(event));
        assertTrue(game.touched == event);
    }
}
