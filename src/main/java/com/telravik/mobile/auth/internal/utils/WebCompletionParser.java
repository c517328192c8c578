/*
 * Reads the outcome of a web login from the query of the address the login page finished on.
 */
package com.telravik.mobile.auth.internal.utils;

import android.net.Uri;

import com.telravik.mobile.auth.internal.authenticate.MergeStatus;

public class WebCompletionParser {
    private final Uri uri;

    public WebCompletionParser(Uri uri) {
        this.uri = uri;
    }

    public String getToken() {
        return uri.getQueryParameter("token");
    }

    public String getAccountId() {
        return uri.getQueryParameter("accountId");
    }

    public String getOldAccountId() {
        return uri.getQueryParameter("oldAccountId");
    }

    /**
     * @return the merge status, or null when the address has none or an unknown one
     */
    public MergeStatus getMergeStatus() {
        String mergeStatus = uri.getQueryParameter("mergeStatus");
        try {
            return mergeStatus == null ? null : MergeStatus.valueOf(mergeStatus);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getErrorCode() {
        return uri.getQueryParameter("errorCode");
    }

    /**
     * @return the tracking id, or "" when the address has none
     */
    public String getFlowTrackingId() {
        String flowTrackingId = uri.getQueryParameter("flowTrackingId");
        return flowTrackingId == null ? "" : flowTrackingId;
    }

    public boolean isEncrypted() {
        return Boolean.parseBoolean(uri.getQueryParameter("encrypted"));
    }
}
