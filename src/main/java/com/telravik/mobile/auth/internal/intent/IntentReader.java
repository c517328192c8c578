/*
 * Reads what the SDK's screens pass each other in intents, under the keys IntentWriter writes.
 */
package com.telravik.mobile.auth.internal.intent;

import android.content.Intent;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;

public class IntentReader {
    protected final Intent intent;

    public IntentReader(Intent intent) {
        this.intent = intent;
    }

    public boolean hasOverrideUrl() {
        return intent.hasExtra(IntentWriter.EXTRA_OVERRIDE_URL);
    }

    public String getOverrideUrl() {
        return intent.getStringExtra(IntentWriter.EXTRA_OVERRIDE_URL);
    }

    /**
     * @return the flow type, or UNKNOWN when the intent names none
     */
    public WebFlowType getWebFlowType() {
        WebFlowType webFlowType = (WebFlowType) intent.getSerializableExtra(IntentWriter.EXTRA_WEB_FLOW_TYPE);
        return webFlowType == null ? WebFlowType.UNKNOWN : webFlowType;
    }

    public boolean hasMobileAuthError() {
        return intent.hasExtra(IntentWriter.EXTRA_MOBILE_AUTH_ERROR);
    }

    public BlzMobileAuthError getMobileAuthError() {
        return intent.getParcelableExtra(IntentWriter.EXTRA_MOBILE_AUTH_ERROR);
    }

    public BlzAccount getBlzAccount() {
        return intent.getParcelableExtra(IntentWriter.EXTRA_BLZ_ACCOUNT);
    }
}
