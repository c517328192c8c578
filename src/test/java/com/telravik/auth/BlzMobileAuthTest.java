/*
 * Follows each static BlzMobileAuth call from Unity's current activity through the bridge it
 * starts and the login screen that bridge starts. The test signs in on the local server through
 * SignInWeb and hands the screen's result back to the bridge. The bridge's report to the game is
 * then read from UnityPlayer.messages. setUp gives each test a fresh server, activity and message
 * list, so index 0 holds that test's first message.
 */
package com.telravik.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.SignInWeb;
import com.telravik.mobile.auth.internal.authenticate.implicit.ImplicitRegionAuthActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's calls: BlzMobileAuth starts BlzUnityAuthActivity from Unity's activity, which runs the
 * MobileAuth flow and tells the game object the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class BlzMobileAuthTest {
    private SignInWeb web;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        web = new SignInWeb("US");
        game = Robolectric.setupActivity(Activity.class);
        // The static calls take no activity; started(game) reads their start from this one.
        UnityPlayer.currentActivity = game;
        // The message list is static, so it is emptied before each test.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        web.server.stop();
    }

    /**
     * Runs the activity BlzMobileAuth started, and the login screen it started in turn.
     */
    private static Activity[] started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(BlzUnityAuthActivity.class.getName(), intent.getComponent().getClassName());
        Activity bridge = Robolectric.buildActivity(BlzUnityAuthActivity.class, intent).setup().get();
        Intent login = SignInWeb.loginStartedBy(bridge);
        // No login screen means the bridge ended without starting a flow, as with no config;
        // callers then check that it is finishing.
        if (login == null) {
            return new Activity[] {bridge, null};
        }
        assertEquals(ImplicitRegionAuthActivity.class.getName(), login.getComponent().getClassName());
        return new Activity[] {bridge, Robolectric.buildActivity(ImplicitRegionAuthActivity.class, login).setup().get()};
    }

    @Test
    public void authenticateSendsTheStoredAccountToTheGameObject() throws Exception {
        web.configure(game, false);
        BlzMobileAuth.Authenticate();
        Activity[] started = started(game);
        web.signIn((FragmentActivity) started[1], "alice", null);
        // Robolectric delivers no activity result by itself, so the screen's result is handed to
        // the bridge here; only then does the game get a message.
        SignInWeb.returnResult(started[0], started[1]);

        String[] message = UnityPlayer.messages.get(0);
        assertEquals("BlzMobileAuthGameObject", message[0]);
        assertEquals("OnBlzAccountReceived", message[1]);
        JSONObject account = new JSONObject(message[2]);
        assertEquals("1", account.getString("accountId"));
        assertEquals("US", account.getString("regionId"));
        // The token must match the one the account manager stored for id 1, so the bridge reports
        // the stored account.
        assertEquals(MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager().getAccountById("1").getAuthToken(),
                account.getString("authenticationToken"));
    }

    @Test
    public void anErrorReachesOnAuthErrorAndEndsTheBridge() throws Exception {
        web.configure(game, false);
        BlzMobileAuth.CreateAccount();
        Activity[] started = started(game);
        // An empty account name completes without a token, which ends as error 10001.
        web.signIn((FragmentActivity) started[1], "", null);
        SignInWeb.returnResult(started[0], started[1]);

        String[] message = UnityPlayer.messages.get(0);
        assertEquals("OnAuthError", message[1]);
        assertEquals(10001, new JSONObject(message[2]).getInt("errorCode"));
        // After reporting the error the bridge finishes.
        assertTrue(started[0].isFinishing());
    }

    @Test
    public void withoutAConfigTheBridgeFinishesAtOnce() throws Exception {
        Field configComponent = MobileAuth.class.getDeclaredField("configComponent");
        configComponent.setAccessible(true);
        // Nulling the singleton's private configComponent by reflection leaves MobileAuth without
        // a config before the bridge starts.
        configComponent.set(MobileAuth.getInstance(), null);
        BlzMobileAuth.Authenticate();
        Activity[] started = started(game);

        assertTrue(started[0].isFinishing());
        // started[1] is null because the bridge started no login screen, and the game hears
        // nothing.
        assertNull(started[1]);
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
