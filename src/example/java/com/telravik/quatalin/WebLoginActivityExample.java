/*
 * Calls WebLoginActivity's static methods in the order the game would: Init, Show, two state
 * changes, GoBack, Hide and Destroy, printing the dialog's status along the way. The WebView here
 * loads nothing. So the example fetches the page itself, then drives the dialog's WebViewClient
 * and the WebView's history by hand. The dialog thus sees a finished page, and later a second
 * address to go back from.
 */
package com.telravik.quatalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.telravik.mobile.auth.SignInWeb;
import com.unity3d.player.UnityPlayer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part for its web login dialog, run with `mvn -Pexample test -Dtest=WebLoginActivityExample`:
 * Unity's static calls on WebLoginActivity, with the sign-in stand-in's login page as the address.
 * Robolectric's WebView loads no page, so the example fetches it and tells the dialog's client the
 * page finished, as the WebView would. What the game object receives is printed by UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginActivityExample {
    @Test
    public void run() throws Exception {
        SignInWeb web = new SignInWeb("US");
        String page = web.region.getTassadarEnvironment() + "flow/game.app";
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);

        System.out.println("-- Init(" + page + ", 10, 20, 300, 400, device-1, Login)");
        WebLoginActivity.Init(page, 10, 20, 300, 400, "device-1", "Login");
        ViewGroup content = WebLoginActivity.getInstance().findViewById(android.R.id.content);
        // Relies on the dialog's layout: the content view's first child is a container whose first
        // child is the PassthroughWebView. A different layout breaks this cast.
        PassthroughWebView webView = (PassthroughWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("ready " + WebLoginActivity.IsWebLoginActivityReady() + ", status " + WebLoginActivity.GetWebViewStatus()
                + ", loading " + shadowOf(webView).getLastLoadedUrl() + ", visibility " + webView.getVisibility());

        // Fetching over HTTP shows the page is served. The try block closes the response, and only
        // its status and body length are used.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(page).build()).execute()) {
            System.out.println("the WebView's part: fetched " + response.code() + " " + response.body().string().length() + " bytes");
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Pushing the address into history makes the WebView report it as its url before the
        // client is told the page finished.
        shadowOf(webView).pushEntryToHistory(page);
        client.onPageFinished(webView, page);
        System.out.println("-- GetWebViewStatus() after the page finished: " + WebLoginActivity.GetWebViewStatus());

        WebLoginActivity.Show();
        System.out.println("-- Show(): showing " + WebLoginActivity.getInstance().isShowing() + ", visibility " + webView.getVisibility());

        System.out.println("-- StateReceived(STATE_LOGIN)");
        WebLoginActivity.getInstance().StateReceived("STATE_LOGIN");

        String next = web.region.getTassadarEnvironment() + "flow/game.app?step=2";
        // When the client returns false, the load is left to the WebView, so the new address is
        // added to history as if it had loaded. When it returns true, nothing navigates, and the
        // url stays on the first page for the state change and GoBack below.
        if (!client.shouldOverrideUrlLoading(webView, next)) {
            shadowOf(webView).pushEntryToHistory(next);
        }
        System.out.println("-- StateReceived(STATE_NEXT) on " + webView.getUrl());
        WebLoginActivity.getInstance().StateReceived("STATE_NEXT");

        WebLoginActivity.getInstance().GoBack();
        System.out.println("-- GoBack(): " + webView.getUrl());

        WebLoginActivity.Hide();
        System.out.println("-- Hide(): showing " + WebLoginActivity.getInstance().isShowing() + ", visibility " + webView.getVisibility());

        WebLoginActivity.Destroy();
        System.out.println("-- Destroy(): status " + WebLoginActivity.GetWebViewStatus() + ", instance " + WebLoginActivity.getInstance());
        web.server.stop();
    }
}
