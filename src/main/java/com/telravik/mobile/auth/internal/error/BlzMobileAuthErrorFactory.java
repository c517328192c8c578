/*
 * Builds the errors reported to the app from an error code and, optionally, the exception that
 * caused it.
 */
package com.telravik.mobile.auth.internal.error;

import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;

public class BlzMobileAuthErrorFactory {

    private BlzMobileAuthErrorFactory() {
    }

    public static BlzMobileAuthError create(ErrorCode errorCode) {
        return new BlzMobileAuthError(errorCode, errorCode.name(), null);
    }

    public static BlzMobileAuthError create(ErrorCode errorCode, BlzMobileAuthException exception) {
        // A wrapped throwable is named in the context by the cause itself.
        Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
        return new BlzMobileAuthError(errorCode, errorCode.name() + ": " + exception.getMessage(),
                new BlzMobileAuthError.ErrorContext(cause.getClass().getName(), cause.getMessage()));
    }
}
