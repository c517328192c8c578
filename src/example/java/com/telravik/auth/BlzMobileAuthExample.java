/*
 * Calls each BlzMobileAuth entry point in turn from a plain activity set as the game's current
 * activity. After each call, bridge plays Android's part: it runs the auth activity the call
 * started and the login screen that activity opened, fills the screen through SignInWeb, and
 * returns the screen's result. Each call must be followed by exactly one bridge, because bridge
 * takes the next started intent off the game's queue. The merge steps look up accounts by the ids
 * 1 and 2, so they rely on the first two sign-ins having stored accounts with those ids.
 */
package com.telravik.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.SignInWeb;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.wtcg.hearthstone.DeviceSettings;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, run with `mvn -Pexample test -Dtest=BlzMobileAuthExample`: the sign-in stand-in
 * runs on 127.0.0.1, the game configures MobileAuth with a region on it, sets Unity's activity and
 * calls BlzMobileAuth; SignInWeb does the WebView's part on each login screen (Robolectric's WebView
 * loads no page). What the game object receives is printed by UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class BlzMobileAuthExample {
    private SignInWeb web;
    private Activity game;

    @Test
    public void run() throws Exception {
        web = new SignInWeb("US");
        game = Robolectric.setupActivity(Activity.class);
        // The flows are started from this activity, and bridge reads them back from its shadow.
        UnityPlayer.currentActivity = game;
        web.configure(game, false);
        System.out.println("sign-in stand-in at " + web.region.getTassadarEnvironment());

        System.out.println("-- Authenticate(), signing in as alice");
        BlzMobileAuth.Authenticate();
        bridge("alice", null);

        System.out.println("-- Authenticate(challengeUrl), signing in as bob");
        // The challenge address is built on the region's own address. That lets startChallengeFlow
        // match this region by URL instead of falling back to the first configured region.
        BlzMobileAuth.Authenticate(web.region.getTassadarEnvironment() + "flow/app.app?flowType=LOGIN_CHALLENGE");
        bridge("bob", null);

        System.out.println("-- CreateAccount(), creating carol");
        BlzMobileAuth.CreateAccount();
        bridge("carol", null);

        MasdkAccountManager accounts = MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager();
        // Stores a guest account with id 9 and region US. The heal-up flow matches the region by
        // this code to build its flow address.
        BlzAccount guest = accounts.login(new BlzAccount.Builder().setAccountId("9").setAuthToken("guest-token")
                .setRegionId("US").setBnetGuestId("guest").setEnvironmentType(EnvironmentType.PRODUCTION).build(), true);
        System.out.println("-- HealUpSoftAccount(guest account 9), healing it up as dave");
        BlzMobileAuth.HealUpSoftAccount(guest);
        bridge("dave", null);
        System.out.println("account 9 soft now: " + accounts.getAccountById("9").isSoftAccount());

        System.out.println("-- MergeAccount(alice's account, true), merged into erin");
        // With true, startMergeFlow adds showMergeSummary=true to the flow address; the call with
        // false below adds showMergeSummary=false.
        BlzMobileAuth.MergeAccount(accounts.getAccountById("1"), true);
        bridge("erin", null);
        System.out.println("alice's account stored now: " + (accounts.getAccountById("1") != null));

        System.out.println("-- MergeAccount(bob's account, false), cancelled on the page");
        BlzMobileAuth.MergeAccount(accounts.getAccountById("2"), false);
        // Passes the cancel action instead of an account name, so the merge flow ends on the page.
        bridge("", "cancel");

        System.out.println("-- Authenticate(), submitted without an account name");
        BlzMobileAuth.Authenticate();
        bridge("", null);

        System.out.println("-- DeviceSettings");
        DeviceSettings.SetTextInClipboard("copied by the game");
        // Idling the main looper runs anything the setter posted there before the clipboard is
        // read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("GetTextInClipboard: " + DeviceSettings.GetTextInClipboard());
        web.server.stop();
    }

    /**
     * Runs the BlzUnityAuthActivity the game started, the login screen it opened, and hands the
     * screen's result back to it, as Android does.
     */
    private void bridge(String accountName, String action) throws Exception {
        // Taking the intent removes it from the game's queue, so each bridge consumes the one flow
        // its call started.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity bridge = Robolectric.buildActivity(BlzUnityAuthActivity.class, intent).setup().get();
        Intent login = SignInWeb.loginStartedBy(bridge);
        System.out.println(login.getComponent().getShortClassName() + " " + new IntentReader(login).getWebFlowType());
        FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(login.getComponent().getClassName()).asSubclass(Activity.class), login).setup().get();
        System.out.println("page: " + SignInWeb.awaitPage(screen));
        System.out.println("completion: " + web.signIn(screen, accountName, action));
        SignInWeb.returnResult(bridge, screen);
        SignInWeb.idleUntil(() -> true);
    }
}
