/*
 * Builds log tags and formats messages, but none of the log methods writes output: the error,
 * exception, message and encoded variants compute a prefixed tag and a formatted string and then
 * drop them, and the others have empty bodies. getTag combines a class's simple name with the
 * shared static prefix.
 */
package com.seldeno.messenger.util;

import android.net.Uri;

/**
 * Logging helpers that prefix tags and format messages; log output is disabled.
 */
@SuppressWarnings("ALL")
public class LogHelper {
    private static String prefix;

    public static void logDebug(String tag, String format, Object... arguments) {
    }

    public static String getTag(Class c) {
        return withPrefix(c.getSimpleName());
    }

    /**
     * Prefixing a string with additional context for debugging.
     */

    public static String withPrefix(String tag) {
        // With no prefix the tag passes through unchanged; with prefix "app", tag "Chat" becomes
        // "app:Chat".
        if (prefix != null) {
            return prefix + ":" + tag;
        } else {
            return tag;
        }
    }

    public static void logInfo(String tag, String format, Object... arguments) {
    }

    public static void logVerbose(String tag, String format, Object... arguments) {
    }
    public static void logWarn(String tag, String format, Throwable throwable, Object... arguments) {
    }

    public static void logError(String tag, String format, Throwable throwable, Object... arguments) {
        withPrefix(tag);
        formatMessage(format, arguments);
    }

    public static void logException(String tag, String format, Throwable throwable, Object... arguments) {
        withPrefix(tag);
        formatMessage(format, arguments);
    }
    public static void logMessage(String tag, String format, Object... arguments) {
        withPrefix(tag);
        formatMessage(format, arguments);
    }
    public static void logEncoded(String tag, String format, Object... arguments) {
        withPrefix(tag);
        Uri.encode(formatMessage(format, arguments));
    }

    private static String formatMessage(final String format, Object... arguments) {
        // Without arguments the format is returned untouched, so text such as "100%" is never
        // parsed as a format string.
        return arguments.length > 0 ? String.format(format, arguments) : format;
    }

}
