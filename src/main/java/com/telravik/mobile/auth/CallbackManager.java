/*
 * Hands the result of an auth flow's screen to the listener registered for it. The activity that
 * started the flow passes its onActivityResult here.
 */
package com.telravik.mobile.auth;

import android.app.Activity;
import android.content.Intent;

import com.telravik.mobile.auth.internal.intent.IntentReader;

public class CallbackManager {
    private AuthenticationFlowListener listener;

    void setListener(AuthenticationFlowListener listener) {
        this.listener = listener;
    }

    /**
     * An error in the result goes to onError, an account with RESULT_OK to onAuthenticated, and
     * anything else counts as a cancel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != MobileAuth.REQUEST_CODE_AUTH_FLOW || listener == null) {
            return;
        }
        IntentReader reader = new IntentReader(data == null ? new Intent() : data);
        if (reader.hasMobileAuthError()) {
            listener.onError(reader.getMobileAuthError());
        } else if (resultCode == Activity.RESULT_OK && reader.getBlzAccount() != null) {
            listener.onAuthenticated(reader.getBlzAccount());
        } else {
            listener.onCancel();
        }
    }
}
