package com.cybeto.sdk.common;

/**
 * Marker interface for public types whose names must be kept as they are
 * when the library is obfuscated.
 */
public interface NonObfuscatable {
}
