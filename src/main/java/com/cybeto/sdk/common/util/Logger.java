/*
 * Gates android.util.Log calls behind one process-wide minimum level and builds messages from
 * MessageFormat patterns only when a message passes that gate, so disabled calls skip formatting.
 * Every level has a plain form and a form that hands a Throwable to Log for a stack trace.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging over {@link android.util.Log}. Messages are {@link MessageFormat}
 * patterns ({0}, {1}, ...) formatted with the given arguments.
 */
public final class Logger {

    /**
     * Log levels, from the most to the least verbose.
     */
    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Volatile so a level set on one thread is seen by loggers on other threads; it is INFO by
     * default, so debug calls are dropped until setLevel(DEBUG) is called.
     */
    private static volatile Level level = Level.INFO;

    private Logger() {
    }

    /**
     * Sets the lowest level that is logged.
     * @param newLevel log level
     */
    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static void debug(String tag, String pattern, Object... args) {
        if (isEnabled(Level.DEBUG)) {
            Log.d(tag, format(pattern, args));
        }
    }

    public static void debug(String tag, Throwable t, String pattern, Object... args) {
        if (isEnabled(Level.DEBUG)) {
            Log.d(tag, format(pattern, args), t);
        }
    }

    public static void info(String tag, String pattern, Object... args) {
        if (isEnabled(Level.INFO)) {
            Log.i(tag, format(pattern, args));
        }
    }

    public static void info(String tag, Throwable t, String pattern, Object... args) {
        if (isEnabled(Level.INFO)) {
            Log.i(tag, format(pattern, args), t);
        }
    }

    public static void warn(String tag, String pattern, Object... args) {
        if (isEnabled(Level.WARN)) {
            Log.w(tag, format(pattern, args));
        }
    }

    public static void warn(String tag, Throwable t, String pattern, Object... args) {
        if (isEnabled(Level.WARN)) {
            Log.w(tag, format(pattern, args), t);
        }
    }

    public static void error(String tag, String pattern, Object... args) {
        if (isEnabled(Level.ERROR)) {
            Log.e(tag, format(pattern, args));
        }
    }

    public static void error(String tag, Throwable t, String pattern, Object... args) {
        if (isEnabled(Level.ERROR)) {
            Log.e(tag, format(pattern, args), t);
        }
    }

    private static boolean isEnabled(Level messageLevel) {
        // Relies on the enum order: with level INFO (ordinal 1), DEBUG (0) is dropped and WARN (2)
        // is logged.
        return messageLevel.ordinal() >= level.ordinal();
    }

    /**
     * A pattern without arguments is used as it is, so quotes and braces in
     * plain messages stay untouched.
     */
    private static String format(String pattern, Object... args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        // With arguments, MessageFormat treats single quotes as escapes and formats numbers for
        // the default locale, e.g. 1234 may become 1,234.
        return MessageFormat.format(pattern, args);
    }
}
