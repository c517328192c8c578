/*
 * The errors the SDK reports, each with the number sent along with it.
 */
package com.telravik.mobile.auth.error;

public enum ErrorCode {
    UNKNOWN_ERROR(10000),
    AUTH_RESULT_MISSING_AUTH_TOKEN(10001),
    AUTH_RESULT_MISSING_ACCOUNT_ID(10002),
    AUTH_RESULT_INVALID_REGION(10003),
    SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN(10004),
    ACCOUNT_MERGE_FAILED(10005),
    ACCOUNT_INFO_SERVICE_ERROR(10006),
    ACCOUNT_INFO_REGION_NOT_FOUND(10007),
    REGION_RESOLVER_RETRIEVAL_ERROR(10008);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
