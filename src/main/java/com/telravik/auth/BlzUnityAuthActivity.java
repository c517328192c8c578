/*
 * Bridges MobileAuth flows to Unity. onCreate first checks that MobileAuth has a config, then
 * registers a listener keyed on the inherited callbackManager, and then starts the flow named by
 * the Intent action, which is authenticate/challenge, create account, heal-up or merge. Listener
 * results are turned into JSON by UnityPayload and sent to the BlzMobileAuthGameObject's
 * OnBlzAccountReceived, OnCancelled or OnAuthError method. Of the three callbacks, only the error
 * path calls finish() in this class.
 */
package com.telravik.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.telravik.mobile.auth.AuthenticationFlowListener;
import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;

public class BlzUnityAuthActivity extends BaseActivity {

    /**
     * These action strings must match the ones BlzMobileAuth sets on its Intents, because onCreate
     * compares against them with equals.
     */
    public static final String EXTRA_ACTION_AUTHENTICATE = "authenticate";
    public static final String EXTRA_ACTION_CREATE_ACCOUNT = "createaccount";
    public static final String EXTRA_ACTION_HEALUP = "healup";
    public static final String EXTRA_ACTION_MERGE = "merge";
    public static final String EXTRA_BLZ_ACCOUNT = "blz_account";
    public static final String EXTRA_SHOW_MERGE_SUMMARY = "show_merge_summary";
    public static final String TAG = BlzUnityAuthActivity.class.getSimpleName();

    /**
     * UnitySendMessage finds its target by this GameObject name, so a scene with no object of this
     * name receives none of the messages.
     */
    private static final String GAME_OBJECT_NAME = "BlzMobileAuthGameObject";
    /**
     * These method names must exist on the Unity-side object; renaming either side silently stops
     * delivery.
     */
    private static final String SEND_MESSAGE_RECEIVER_ACC_RECEIVED = "OnBlzAccountReceived";
    private static final String SEND_MESSAGE_RECEIVER_ERROR = "OnAuthError";
    private static final String SEND_MESSAGE_RECEIVER_CANCELLED = "OnCancelled";

    /**
     * JSON keys in the payloads below; the Unity receivers have to parse with exactly these names.
     */
    private static final String SEND_MESSAGE_PROP_ACCOUNT_ID = "accountId";
    private static final String SEND_MESSAGE_PROP_AUTH_TOKEN = "authenticationToken";
    private static final String SEND_MESSAGE_PROP_REGION_ID = "regionId";
    private static final String SEND_MESSAGE_PROP_ENVIRONMENT_TYPE = "environmentType";
    private static final String SEND_MESSAGE_PROP_ERROR_CODE = "errorCode";
    private static final String SEND_MESSAGE_PROP_ERROR_MESSAGE = "errorMessage";
    private static final String SEND_MESSAGE_PROP_ERROR_CONTEXT = "errorContext";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a config no flow can start, so the activity closes at once and Unity receives no
        // callback of any kind for this request.
        if (MobileAuth.getInstance().getConfig() == null) {
            Log.d(TAG, "MobileAuth config cannot be null.");
            finish();
            return;
        }

        // The listener is registered before any flow is started, so it is already in place when a
        // flow reports back.
        MobileAuth.getInstance().registerAuthFlowListener(callbackManager, new AuthenticationFlowListener() {
            @Override
            public void onAuthenticated(BlzAccount account) {
                sendBlzAccountToUnity(account);
            }

            @Override
            public void onCancel() {
                sendCancelledToUnity();
            }

            @Override
            public void onError(BlzMobileAuthError error) {
                sendErrorToUnity(error);
            }
        });

        // Each comparison calls equals on the constant, so a null action is not an error; an
        // unknown or null action matches no branch and leaves the activity open with no flow
        // started.
        if (EXTRA_ACTION_AUTHENTICATE.equals(getIntent().getAction())) {
            startAuthenticationFlow();
        } else if (EXTRA_ACTION_CREATE_ACCOUNT.equals(getIntent().getAction())) {
            startCreateAccountFlow();
        } else if (EXTRA_ACTION_HEALUP.equals(getIntent().getAction())) {
            Log.v(TAG, "Starting Healup Flow");

            // getParcelableExtra rebuilds the account through BlzAccount.CREATOR from the Parcel
            // written by its writeToParcel.
            BlzAccount softBlzAccount = getIntent().getParcelableExtra(EXTRA_BLZ_ACCOUNT);
            if (softBlzAccount == null) {
                Log.e(TAG, "BlzAccount in Intent was null");
                finish();
                return;
            }

            MobileAuth.getInstance().startHealUpFlow(this, softBlzAccount);
        } else if (EXTRA_ACTION_MERGE.equals(getIntent().getAction())) {
            Log.v(TAG, "Starting Merge Flow");

            BlzAccount otherBlzAccount = getIntent().getParcelableExtra(EXTRA_BLZ_ACCOUNT);
            if (otherBlzAccount == null) {
                Log.e(TAG, "BlzAccount in Intent was null");
                finish();
                return;

            }
            // A missing extra yields false, which is the same value BlzMobileAuth.MergeAccount
            // sends when showMergeSummary is false.
            boolean showMergeSummary = getIntent().getBooleanExtra(EXTRA_SHOW_MERGE_SUMMARY, false);

            MobileAuth.getInstance().startMergeFlow(this, otherBlzAccount, showMergeSummary);
        }
    }

    /**
     * Chooses between the plain and the challenge flow solely by whether a non-empty challenge URL
     * came with the Intent.
     */
    private void startAuthenticationFlow() {
        String authenticationChallengeUrl = getChallengeUrlFromExtras();

        // isEmpty covers both cases that can come back: "" when the Intent has no extras at all,
        // and null when extras exist but hold no challenge URL key.
        if (TextUtils.isEmpty(authenticationChallengeUrl)) {
            Log.v(TAG, "Starting Authentication Flow");

            MobileAuth.getInstance().startAuthenticationFlow(this);
        } else {
            Log.v(TAG, "Starting Challenge Flow");

            MobileAuth.getInstance().startChallengeFlow(this, authenticationChallengeUrl);
        }
    }

    private void startCreateAccountFlow() {
        MobileAuth.getInstance().startCreateAccountFlow(this);
    }

    private String getChallengeUrlFromExtras() {
        Bundle extras = getIntent().getExtras();
        // Bundle.getString returns null for an absent key, so this method can return "", null or
        // the URL.
        return extras != null ? extras.getString(BlzMobileAuth.EXTRA_CHALLENGE_URL) : "";
    }

    private void sendBlzAccountToUnity(BlzAccount account) {
        // The explicit throw makes a null account fail here with a clear message instead of
        // partway through building the payload.
        if (account == null) {
            throw new NullPointerException("BlzAccount must not be null");
        }
        Log.v(TAG, "Sending BlzAccount to Unity Game Object");

        // The result is one JSON object with four string fields, for example
        // {"accountId":"1","authenticationToken":"t","regionId":"US","environmentType":"<value>"};
        // the environment is sent as its getValue() string.
        new UnityPayload
            .Builder(GAME_OBJECT_NAME, SEND_MESSAGE_RECEIVER_ACC_RECEIVED)
            .put(SEND_MESSAGE_PROP_ACCOUNT_ID, account.getAccountId())
            .put(SEND_MESSAGE_PROP_AUTH_TOKEN, account.getAuthToken())
            .put(SEND_MESSAGE_PROP_REGION_ID, account.getRegionId())
            .put(SEND_MESSAGE_PROP_ENVIRONMENT_TYPE, account.getEnvironmentType().getValue())
            .send();
    }

    /**
     * No fields are put, so Unity receives the empty JSON object "{}".
     */
    private void sendCancelledToUnity() {
        new UnityPayload
            .Builder(GAME_OBJECT_NAME, SEND_MESSAGE_RECEIVER_CANCELLED)
            .send();
    }

    private void sendErrorToUnity(BlzMobileAuthError error) {
        // The full error JSON goes to the log before anything is sent to Unity.
        Log.e(TAG, error.toJson());

        UnityPayload.Builder builder = new UnityPayload
                .Builder(GAME_OBJECT_NAME, SEND_MESSAGE_RECEIVER_ERROR)
                .put(SEND_MESSAGE_PROP_ERROR_CODE, error.getCode())
                .put(SEND_MESSAGE_PROP_ERROR_MESSAGE, error.getMessage());

        // errorContext is added only when present, so the Unity side must treat it as optional; it
        // is put as a String, so it arrives as an escaped JSON string rather than a nested object.
        if (error.getErrorContext() != null) {
            String encodedContext = error.getErrorContext().toJson();
            builder.put(SEND_MESSAGE_PROP_ERROR_CONTEXT, encodedContext);
        }

        // The message is sent before finish() so that it is queued while the activity is still
        // active.
        builder.send();
        finish();
    }
}
