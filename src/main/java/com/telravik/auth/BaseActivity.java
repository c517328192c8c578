/*
 * An activity that starts MobileAuth flows: results of the flows' screens reach the listener
 * registered on its callbackManager.
 */
package com.telravik.auth;

import android.app.Activity;
import android.content.Intent;

import com.telravik.mobile.auth.CallbackManager;

public class BaseActivity extends Activity {
    protected final CallbackManager callbackManager = new CallbackManager();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
