/*
 * Stores the selected Tassadar region and the extra request headers as Intent extras, under the
 * keys that TassadarIntentReader reads.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit.intent;

import android.content.Intent;

import com.telravik.mobile.auth.internal.intent.IntentWriter;
import com.telravik.mobile.auth.region.Region;

import java.util.HashMap;

public class TassadarIntentWriter extends IntentWriter {

    public TassadarIntentWriter(final Intent intent) {
        super(intent);
    }

    public void setSelectedTassadarRegion(Region selectedTassadarRegion) {
        intent.putExtra("com.telravik.mobile.auth.EXTRA_SELECTED_TASSADAR_REGION", selectedTassadarRegion);
    }

    /**
     * Only put request headers if it is not empty
     * if the headers are empty put nothing
     */
    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        // Leaving the extra out for an empty map is harmless, because the reader turns an absent
        // extra back into an empty map, so both cases look the same to the receiving side.
        if (!requestHeaders.isEmpty()) {
            intent.putExtra("com.telravik.mobile.auth.EXTRA_REQUEST_HEADERS", requestHeaders);
        }
    }
}
