/*
 * Writes what the SDK's screens pass each other into an intent, under the keys IntentReader
 * reads.
 */
package com.telravik.mobile.auth.internal.intent;

import android.content.Intent;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;

/**
 * The given intent is changed in place, and getIntent hands back that same instance. The keys are
 * package-private, so IntentReader reads the very strings written here.
 */
public class IntentWriter {
    static final String EXTRA_OVERRIDE_URL = "com.telravik.mobile.auth.EXTRA_OVERRIDE_URL";
    static final String EXTRA_WEB_FLOW_TYPE = "com.telravik.mobile.auth.EXTRA_WEB_FLOW_TYPE";
    static final String EXTRA_MOBILE_AUTH_ERROR = "com.telravik.mobile.auth.EXTRA_MOBILE_AUTH_ERROR";
    static final String EXTRA_BLZ_ACCOUNT = "com.telravik.mobile.auth.EXTRA_BLZ_ACCOUNT";
    static final String EXTRA_APP_PACKAGE_NAME = "com.telravik.mobile.auth.EXTRA_APP_PACKAGE_NAME";

    protected final Intent intent;

    public IntentWriter(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * putExtra with a null value still adds the key, so IntentReader.hasOverrideUrl reports true
     * even then.
     */
    public void setOverrideUrl(String overrideUrl) {
        intent.putExtra(EXTRA_OVERRIDE_URL, overrideUrl);
    }

    public void setWebFlowType(WebFlowType webFlowType) {
        // The enum is stored as a Serializable, which IntentReader casts back. When this is never
        // called, the reader falls back to UNKNOWN.
        intent.putExtra(EXTRA_WEB_FLOW_TYPE, webFlowType);
    }

    public void setMobileAuthError(BlzMobileAuthError error) {
        // This uses the Parcelable overload, matching the getParcelableExtra that IntentReader
        // uses to read it back.
        intent.putExtra(EXTRA_MOBILE_AUTH_ERROR, error);
    }

    public void setBlzAccount(BlzAccount blzAccount) {
        intent.putExtra(EXTRA_BLZ_ACCOUNT, blzAccount);
    }

    public void setAppPackageName(String packageName) {
        intent.putExtra(EXTRA_APP_PACKAGE_NAME, packageName);
    }
}
