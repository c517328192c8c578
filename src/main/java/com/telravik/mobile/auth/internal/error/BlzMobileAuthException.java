/*
 * The exception behind an SDK error, made from a message or from another throwable.
 */
package com.telravik.mobile.auth.internal.error;

public class BlzMobileAuthException extends Exception {
    public BlzMobileAuthException(String message) {
        super(message);
    }

    public BlzMobileAuthException(Throwable cause) {
        super(cause);
    }
}
