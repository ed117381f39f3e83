package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Listener for changes of the app offers model.
 */
public interface AppOffersModelListener extends NonObfuscatable {

    /**
     * Called on the main thread when app offers were added, removed or changed.
     * @param event the change
     */
    void onAppOffersChange(AppOffersModelEvent event);
}
