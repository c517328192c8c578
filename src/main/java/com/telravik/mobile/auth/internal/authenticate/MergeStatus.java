/*
 * How the web page ended an account merge.
 */
package com.telravik.mobile.auth.internal.authenticate;

public enum MergeStatus {
    SUCCESS,
    CANCEL,
    FAILED
}
