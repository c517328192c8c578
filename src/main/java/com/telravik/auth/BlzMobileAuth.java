/*
 * Launches BlzUnityAuthActivity from the activity Unity currently reports, with one static entry
 * point per auth flow. Each method builds an explicit Intent, sets an action string that the
 * activity's onCreate dispatches on, adds any extras that flow needs and starts the activity. None
 * of them return a result; outcomes reach Unity later through the activity's listener as
 * UnitySendMessage calls.
 */
package com.telravik.auth;

import android.app.Activity;
import android.content.Intent;

import com.telravik.mobile.auth.account.BlzAccount;
import com.unity3d.player.UnityPlayer;

public class BlzMobileAuth {

    static final String TAG = BlzAccount.class.getName();
    /**
     * Extra key for the challenge URL; BlzUnityAuthActivity reads it back through this same
     * constant, so the writer and the reader cannot drift apart.
     */
    static final String EXTRA_CHALLENGE_URL = "com.telravik.auth.EXTRA_CHALLENGE_URL";

    public static void Authenticate() {
        Intent intent = new Intent(GetUnityActivity(), BlzUnityAuthActivity.class);
        intent.setAction(BlzUnityAuthActivity.EXTRA_ACTION_AUTHENTICATE);
        GetUnityActivity().startActivity(intent);
    }

    public static void CreateAccount() {
        Intent intent = new Intent(GetUnityActivity(), BlzUnityAuthActivity.class);
        intent.setAction(BlzUnityAuthActivity.EXTRA_ACTION_CREATE_ACCOUNT);
        GetUnityActivity().startActivity(intent);
    }

    /**
     * Uses the same action as the no-argument overload; the activity runs the challenge flow only
     * when this extra is non-empty, so passing null or "" behaves like Authenticate().
     */
    public static void Authenticate(String authenticationChallengeUrl) {
        Intent intent = new Intent(GetUnityActivity(), BlzUnityAuthActivity.class);
        intent.setAction(BlzUnityAuthActivity.EXTRA_ACTION_AUTHENTICATE);
        intent.putExtra(EXTRA_CHALLENGE_URL, authenticationChallengeUrl);
        GetUnityActivity().startActivity(intent);
    }

    public static void HealUpSoftAccount(BlzAccount blzAccount) {
        Intent intent = new Intent(GetUnityActivity(), BlzUnityAuthActivity.class);
        intent.setAction(BlzUnityAuthActivity.EXTRA_ACTION_HEALUP);
        // BlzAccount is Parcelable, so it travels inside the Intent and is rebuilt through
        // BlzAccount.CREATOR; a null account makes the activity log an error and finish without
        // starting a flow.
        intent.putExtra(BlzUnityAuthActivity.EXTRA_BLZ_ACCOUNT, blzAccount);
        GetUnityActivity().startActivity(intent);
    }

    public static void MergeAccount(BlzAccount otherBlzAccount, boolean showMergeSummary) {
        Intent intent = new Intent(GetUnityActivity(), BlzUnityAuthActivity.class);
        intent.setAction(BlzUnityAuthActivity.EXTRA_ACTION_MERGE);
        intent.putExtra(BlzUnityAuthActivity.EXTRA_BLZ_ACCOUNT, otherBlzAccount);
        // The flag is read back with getBooleanExtra, which defaults to false when the extra is
        // absent.
        intent.putExtra(BlzUnityAuthActivity.EXTRA_SHOW_MERGE_SUMMARY, showMergeSummary);
        GetUnityActivity().startActivity(intent);
    }

    /**
     * Each launcher calls this twice, once as the Intent's context and once to start the activity.
     */
    public static Activity GetUnityActivity() {
        return UnityPlayer.currentActivity;
    }
}
