/*
 * The kind of web flow a login screen runs.
 */
package com.telravik.mobile.auth.internal.authenticate;

public enum WebFlowType {
    LOGIN,
    ACCOUNT_CREATION,
    LOGIN_CHALLENGE,
    ACCOUNT_MERGE,
    ACCOUNT_HEALUP,
    THIRD_PARTYACCOUNT_LOGIN,
    UNKNOWN
}
