/*
 * Builds the launch intent for ExplicitRegionAuthActivity. A builder comes from from(activity),
 * and its optional setters write a region, an override URL and request headers into that same
 * intent through a TassadarIntentWriter. Each setter returns the builder so calls can be chained,
 * and a null argument writes nothing for that setter.
 */
package com.telravik.mobile.auth.internal.authenticate.explicit;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telravik.mobile.auth.internal.authenticate.explicit.intent.TassadarIntentWriter;
import com.telravik.mobile.auth.internal.intent.IntentBuilderBase;
import com.telravik.mobile.auth.region.Region;

import java.util.HashMap;

/**
 * Builds {@link android.content.Intent} for launching an {@link Activity} that will retrieve
 * an authorization code and tokens from the selected Blizzard region based on the callers IP address.
 */
public final class ExplicitAuthIntentBuilder extends IntentBuilderBase<ExplicitAuthIntentBuilder> {
    private final TassadarIntentWriter tassadarIntentWriter;

    /**
     * Private, so instances come only from from(). The writer has to be created after super()
     * because it wraps the intent that the base class builds for the activity target.
     */
    private ExplicitAuthIntentBuilder(@NonNull Activity activity) {
        super(activity, ExplicitRegionAuthActivity.class);
        tassadarIntentWriter = new TassadarIntentWriter(getIntent());
    }

    public static ExplicitAuthIntentBuilder from(@NonNull Activity activity) {
        return new ExplicitAuthIntentBuilder(activity);
    }

    /**
     * Sets the Blizzard region to be preselected in the region picker.
     *
     * @param explicitTassadarRegion the region to be used for the explicit OAuth flow.
     */
    public ExplicitAuthIntentBuilder setExplicitTassadarRegion(@Nullable Region explicitTassadarRegion) {
        // A null region leaves any region already written to the intent untouched rather than
        // clearing it.
        if (explicitTassadarRegion != null) {
            tassadarIntentWriter.setSelectedTassadarRegion(explicitTassadarRegion);
        }
        return this;
    }

    /**
     * Sets an override url to load.
     * This will hide the region picker since it is unused.
     *
     * @param overrideUrl url to be used for the WebView.
     */
    public ExplicitAuthIntentBuilder setOverrideUrl(@Nullable String overrideUrl) {
        if (overrideUrl != null) {
            tassadarIntentWriter.setOverrideUrl(overrideUrl);
        }
        return this;
    }

    /**
     * Sets an optional {@link HashMap} of header keys and values.
     * These headers will be used in the initial load of the override url.
     *
     * @param headers custom HTTP header for the URL load.
     */
    public ExplicitAuthIntentBuilder setRequestHeaders(@Nullable HashMap<String, String> headers) {
        // The activity passes these headers to loadUrl only on its override URL path, so they have
        // no effect without an override URL.
        if (headers != null) {
            tassadarIntentWriter.setRequestHeaders(headers);
        }
        return this;
    }

    /**
     * Returns the concrete type so that setters typed on IntentBuilderBase can chain without
     * casts.
     */
    @Override
    protected ExplicitAuthIntentBuilder getThis() {
        return this;
    }
}
