/*
 * Reads the selected Tassadar region and the extra request headers back out of an Intent, using
 * the same extra keys that TassadarIntentWriter writes them under.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit.intent;

import android.content.Intent;

import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.mobile.auth.region.Region;

import java.util.HashMap;

public class TassadarIntentReader extends IntentReader {

    public TassadarIntentReader(Intent intent) {
        super(intent);
    }

    /**
     * Returns null when the region extra was never written, because getParcelableExtra yields null
     * for an absent key.
     */
    public Region getSelectedTassadarRegion() {
        return intent.getParcelableExtra("com.telravik.mobile.auth.EXTRA_SELECTED_TASSADAR_REGION");
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getRequestHeaders() {
        // Checking the bundle and the key first means a missing bundle or missing headers gives an
        // empty map instead of null, so callers can iterate the result directly.
        if (intent.getExtras() != null
                && intent.getExtras().getSerializable("com.telravik.mobile.auth.EXTRA_REQUEST_HEADERS") != null) {
            return (HashMap<String, String>) intent.getSerializableExtra("com.telravik.mobile.auth.EXTRA_REQUEST_HEADERS");
        } else {
            return new HashMap<>();
        }
    }
}
