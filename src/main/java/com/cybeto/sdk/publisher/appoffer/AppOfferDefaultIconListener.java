package com.cybeto.sdk.publisher.appoffer;

import android.graphics.Bitmap;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Listener for the default icon of an app offer.
 */
public interface AppOfferDefaultIconListener extends NonObfuscatable {

    /**
     * Called on the UI thread when loading the default icon is done.
     * @param bitmap icon or null when it can't be loaded
     */
    void onDefaultIcon(Bitmap bitmap);
}
