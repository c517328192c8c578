/*
 * Stand-in for the Unity engine's player class, which only a Unity game can supply. It keeps the
 * two members this project calls: the activity the game runs in, and the call that hands a message
 * to a method of a game object. Nothing is sent anywhere: each message is printed and recorded, so
 * a run or a test can read what the game would have received.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every message received so far, each as {gameObject, method, message}.
     */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
