/*
 * Unchecked, so methods can throw it without declaring it.
 */
package com.cybeto.sdk.common;

/**
 * Thrown when an operation needs the library to be enabled and it is not.
 */
public class NotEnabledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Create new instance.
     * @param message detail message
     */
    public NotEnabledException(String message) {
        super(message);
    }
}
