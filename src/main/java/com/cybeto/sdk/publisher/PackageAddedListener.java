package com.cybeto.sdk.publisher;

/**
 * Listener for applications installed on the device.
 */
public interface PackageAddedListener {

    /**
     * Called when an application was installed.
     */
    void packageAdded();
}
