/*
 * Checks DeviceSettings' clipboard calls against a Robolectric activity installed as
 * UnityPlayer.currentActivity. An empty clipboard reads as "", set text reads back, and a read
 * from another thread returns once the main looper runs.
 */
package com.telravik.wtcg.hearthstone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @Test
    public void clipboardTextRoundTrips() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        assertEquals("", DeviceSettings.GetTextInClipboard());

        DeviceSettings.SetTextInClipboard("friend code 1234");
        assertEquals("friend code 1234", DeviceSettings.GetTextInClipboard());
    }

    @Test
    public void pasteFromAnotherThreadWaitsForTheUiThread() throws Exception {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        DeviceSettings.SetTextInClipboard("from game thread");
        String[] pasted = new String[1];
        Thread game = new Thread(() -> pasted[0] = DeviceSettings.GetTextInClipboard());
        game.start();
        // Robolectric's main looper runs only when the test idles it, so a read waiting on the UI
        // thread would hang without this loop. join(10) lets the loop check again.
        while (game.isAlive()) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            game.join(10);
        }
        assertEquals("from game thread", pasted[0]);
    }
}
