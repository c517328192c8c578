/*
 * What one login flow shares across its screens: the tracking id sent with every request of the
 * flow, and its code verifier.
 */
package com.telravik.mobile.auth.internal.di;

import com.telravik.mobile.auth.internal.security.CodeVerifier;

import java.util.UUID;

public class FlowComponent {
    private final String flowTrackingId;
    private final CodeVerifier codeVerifier;

    public FlowComponent(String flowTrackingId, CodeVerifier codeVerifier) {
        this.flowTrackingId = flowTrackingId;
        this.codeVerifier = codeVerifier;
    }

    public static FlowComponent create() {
        return new FlowComponent(UUID.randomUUID().toString(), CodeVerifier.create());
    }

    public String getFlowTrackingId() {
        return flowTrackingId;
    }

    public CodeVerifier getCodeVerifier() {
        return codeVerifier;
    }
}
