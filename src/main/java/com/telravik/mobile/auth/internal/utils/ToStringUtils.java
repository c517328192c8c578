/*
 * Writes objects that hold secrets for logs: the plain fields are shown, the sensitive part only
 * as its length.
 */
package com.telravik.mobile.auth.internal.utils;

public class ToStringUtils {

    private ToStringUtils() {
    }

    public static String convertSensitiveObjectToString(String name, String fields, String sensitiveFields) {
        return name + "{" + fields + " sensitive=<" + sensitiveFields.length() + " chars hidden>}";
    }
}
