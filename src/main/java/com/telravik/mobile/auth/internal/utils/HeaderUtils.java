/*
 * Builds an Authorization header value by joining the scheme and the token with one space.
 */
package com.telravik.mobile.auth.internal.utils;

/**
 * Utility methods for headers.
 */
public class HeaderUtils
{
    public static String createAuthorizationHeaderValue(String authScheme, String token)
    {
        return authScheme + " " + token;
    }
}
