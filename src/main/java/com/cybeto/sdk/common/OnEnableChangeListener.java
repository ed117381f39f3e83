package com.cybeto.sdk.common;

/**
 * Listener notified when the library enabled state changes.
 */
public interface OnEnableChangeListener extends NonObfuscatable {

    /**
     * Called when enabled state changed.
     * @param enabled new enabled state
     */
    void onEnableChange(boolean enabled);
}
