/*
 * The SDK's log. Messages are String.format patterns with their arguments; a Throwable as the last
 * argument is logged with its stack trace. Nothing is written once a config has turned logging
 * off.
 */
package com.telravik.mobile.auth.internal.utils;

import android.util.Log;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.MobileAuthConfig;

public class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    private static void log(int priority, String tag, String format, Object... args) {
        MobileAuthConfig config = MobileAuth.getInstance().getConfig();
        if (config != null && !config.isLoggingEnabled()) {
            return;
        }
        String message = args.length == 0 ? format : String.format(format, args);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            message += '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        Log.println(priority, tag, message);
    }
}
