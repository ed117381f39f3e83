/*
 * Turns ACTION_PACKAGE_ADDED broadcasts into a packageAdded call on the listener given at
 * construction, and ignores any other action.
 */
package com.cybeto.sdk.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;

/**
 * Receives package added broadcasts and passes them to the listener.
 */
public class AppInfoReceiver extends BroadcastReceiver {
    private static final String logTag = AppInfoReceiver.class.getName();

    private final PackageAddedListener listener;

    public AppInfoReceiver(PackageAddedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Logger.debug(logTag, "Package added: {0}", intent.getData());
            // The listener learns only that a package was added, not which one; the package URI
            // goes only to the debug log.
            listener.packageAdded();
        }
    }
}
