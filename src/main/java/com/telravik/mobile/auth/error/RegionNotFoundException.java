/*
 * Signals that a requested region could not be found, and carries only a message.
 */
package com.telravik.mobile.auth.error;

import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;

public class RegionNotFoundException extends BlzMobileAuthException {
    public RegionNotFoundException(String message) {
        super(message);
    }
}
