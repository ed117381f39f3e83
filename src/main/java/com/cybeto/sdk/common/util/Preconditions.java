/*
 * Throws at the first broken rule so that bad input fails at the call site: argument checks raise
 * IllegalArgumentException and state checks raise IllegalStateException.
 */
package com.cybeto.sdk.common.util;

/**
 * Argument and state checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Checks that the value is set: not null and, for a String, not empty.
     * @param value value to check
     * @param message exception message
     * @throws IllegalArgumentException when the value is null or an empty String
     */
    public static void checkNotNull(Object value, String message) {
        // Only the empty String is rejected; a blank one such as " " passes, and other empty types
        // such as collections are not checked.
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Same as {@link #checkNotNull(Object, String)}.
     * @param value value to check
     * @param message exception message
     * @throws IllegalArgumentException when the value is null or an empty String
     */
    public static void notNull(Object value, String message) {
        // Delegates, so the two names always behave the same.
        checkNotNull(value, message);
    }

    /**
     * Checks an argument condition.
     * @param condition condition that must hold
     * @param message exception message
     * @throws IllegalArgumentException when the condition is false
     */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks a state condition.
     * @param condition condition that must hold
     * @param message exception message
     * @throws IllegalStateException when the condition is false
     */
    public static void checkState(boolean condition, String message) {
        // IllegalStateException marks a call made at the wrong time, as opposed to a bad argument.
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
