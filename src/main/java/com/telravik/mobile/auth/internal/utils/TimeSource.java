/*
 * The clock the account store stamps login and last-used times with.
 */
package com.telravik.mobile.auth.internal.utils;

public interface TimeSource {
    long currentTimeMillis();
}
