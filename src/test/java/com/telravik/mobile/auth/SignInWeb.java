package com.telravik.mobile.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telravik.mobile.auth.internal.authenticate.WebAuthFragment;
import com.telravik.mobile.auth.region.Region;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import signin.SignInServer;

/**
 * Runs the sign-in stand-in on 127.0.0.1, configures MobileAuth on it, and does the WebView's part,
 * which Robolectric's WebView doesn't: fetches the page a login screen asked for, submits its form
 * and hands the completion address to the screen's AuthWebViewClient.
 */
public class SignInWeb {
    private static final Pattern INPUT = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    public final SignInServer server;
    public final String host;
    public final Region region;
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();

    public SignInWeb(String regionCode) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        host = "http://127.0.0.1:" + port + "/";
        region = new Region.Builder().regionCode(regionCode).displayName(regionCode)
                .tassadarEnvironment(host + regionCode.toLowerCase() + "/login/").build();
        server = new SignInServer(port, regionCode, region.getTassadarEnvironment());
        server.start();
    }

    /**
     * Configures MobileAuth as an app does, with the one region on the stand-in.
     */
    public void configure(Activity activity, boolean explicitRegions) {
        MobileAuth.getInstance().initialize(activity, new MobileAuthConfig.Builder("app")
                .regions(Collections.singletonList(region)).explicitRegions(explicitRegions)
                .geoIpUrl(host).build());
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * @return the login screen the activity started for a flow's result, or null; Robolectric lists
     * every start in one place, so other starts are passed over
     */
    public static Intent loginStartedBy(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != MobileAuth.REQUEST_CODE_AUTH_FLOW);
        return started == null ? null : started.intent;
    }

    /**
     * Hands the login screen's result, once it finished, to the activity that started it, as Android does.
     */
    public static void returnResult(Activity starter, Activity screen) throws InterruptedException {
        idleUntil(screen::isFinishing);
        shadowOf(starter).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * @return the activity's fragment of the given type, or null
     */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * @return the page the screen's WebView was asked to load, once it was
     */
    public static String awaitPage(FragmentActivity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(fragment(activity, WebAuthFragment.class).getWebView()).getLastLoadedUrl() != null);
        return shadowOf(fragment(activity, WebAuthFragment.class).getWebView()).getLastLoadedUrl();
    }

    /**
     * Submits the login form of the page the screen loaded, with the given button (null signs in).
     *
     * @return the completion address the page redirects to
     */
    public String submit(FragmentActivity activity, String accountName, String action) throws Exception {
        String page = awaitPage(activity);
        FormBody.Builder form = new FormBody.Builder().add("accountName", accountName);
        try (Response response = http.newCall(new Request.Builder().url(page).build()).execute()) {
            Matcher input = INPUT.matcher(response.body().string());
            while (input.find()) {
                form.add(input.group(1), input.group(2));
            }
        }
        if (action != null) {
            form.add("action", action);
        }
        String location;
        try (Response response = http.newCall(new Request.Builder().url(page).post(form.build()).build()).execute()) {
            location = response.header("Location");
        }
        return location;
    }

    /**
     * Signs in on the page the screen loaded and hands the completion address to its web view client.
     */
    public String signIn(FragmentActivity activity, String accountName, String action) throws Exception {
        String location = submit(activity, accountName, action);
        WebAuthFragment fragment = fragment(activity, WebAuthFragment.class);
        fragment.getWebViewClient().shouldOverrideUrlLoading(fragment.getWebView(), location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }
}
