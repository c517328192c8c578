/*
 * How a web login ended: the result code, and for a finished login what the page sent back (the
 * token, the account ids, the merge status and error code) with the addresses it went through.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.app.Activity;

import java.util.List;

/**
 * Immutable apart from the urls list, which is kept as the caller passed it. errorCode is the
 * page's own string, not an ErrorCode.
 */
public class LoginResult {
    private final int resultCode;
    private final String authToken;
    private final boolean tokenEncrypted;
    private final WebFlowType webFlowType;
    private final String accountId;
    private final String oldAccountId;
    private final MergeStatus mergeStatus;
    private final String errorCode;
    private final List<String> urls;
    private final String flowTrackingId;

    public LoginResult(int resultCode, String authToken, boolean tokenEncrypted, WebFlowType webFlowType,
                       String accountId, String oldAccountId, MergeStatus mergeStatus, String errorCode,
                       List<String> urls, String flowTrackingId) {
        this.resultCode = resultCode;
        this.authToken = authToken;
        this.tokenEncrypted = tokenEncrypted;
        this.webFlowType = webFlowType;
        this.accountId = accountId;
        this.oldAccountId = oldAccountId;
        this.mergeStatus = mergeStatus;
        this.errorCode = errorCode;
        this.urls = urls;
        this.flowTrackingId = flowTrackingId;
    }

    /**
     * A login that ended without an answer from the page, such as a cancel.
     */
    public LoginResult(int resultCode, WebFlowType webFlowType, List<String> urls, String flowTrackingId) {
        // The page fields are filled with null, and tokenEncrypted is set to false.
        this(resultCode, null, false, webFlowType, null, null, null, null, urls, flowTrackingId);
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isResultCodeOk() {
        // Activity.RESULT_OK is -1, so a cancelled login, with RESULT_CANCELED or 0, gives false.
        return resultCode == Activity.RESULT_OK;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isTokenEncrypted() {
        return tokenEncrypted;
    }

    public WebFlowType getWebFlowType() {
        return webFlowType;
    }

    public boolean isFromChallenge() {
        // Each of these three checks is true for exactly one WebFlowType, so all three are false
        // for UNKNOWN or a null flow type.
        return webFlowType == WebFlowType.LOGIN_CHALLENGE;
    }

    public boolean isFromMerge() {
        return webFlowType == WebFlowType.ACCOUNT_MERGE;
    }

    public boolean isFromHealUp() {
        return webFlowType == WebFlowType.ACCOUNT_HEALUP;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getOldAccountId() {
        return oldAccountId;
    }

    public MergeStatus getMergeStatus() {
        return mergeStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getFlowTrackingId() {
        return flowTrackingId;
    }
}
