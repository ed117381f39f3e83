package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.GameWallConfiguration.LayoutType;
import com.cybeto.sdk.publisher.GameWallConfiguration.UnitType;
import com.cybeto.sdk.publisher.GameWallConfiguration.VideoButtonPosition;
import com.cybeto.sdk.publisher.GameWallConfiguration.VideoPrequalGlobalConfig;
import com.cybeto.sdk.publisher.GameWallConfiguration.VideoPrequalType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Model of app offers shown on the game wall. Methods must be called on the main thread.
 */
public interface AppOffersModel extends NonObfuscatable {

    /**
     * Filter of app offers by their state.
     */
    public enum AppOffersState implements NonObfuscatable {
        /** All offers */
        ANY,
        /** Offers not connected and not pending install */
        NOT_CONNECTED_ONLY,
        /** Offers pending install */
        PENDING_INSTALL_ONLY,
        /** Connected offers */
        CONNECTED_ONLY,
        /** Offers not connected, pending install or not */
        NOT_CONNECTED_AND_PENDING_INSTALL,
        /** Offers connected or pending install */
        CONNECTED_AND_PENDING_INSTALL,
        /** Offers not pending install */
        NOT_PENDING_INSTALL
    }

    /**
     * @return true when the model is enabled and has any app offers
     */
    boolean hasAnyAppOffers();

    /**
     * @return number of current app offers, 0 when the model is disabled
     */
    int getAppOffersSize();

    /**
     * Get current app offer.
     * @param appId app ID
     * @return app offer or null when there is none
     */
    AppOffer getCurrentAppOffer(String appId);

    /**
     * Get current app offers ordered by ascending priority.
     * @param filter state filter
     * @return ordered app offers
     */
    List<AppOffer> getCurrentOrderedAppOffers(AppOffersState filter);

    /**
     * Get current app offers ordered by ascending priority as JSON.
     * @param filter state filter
     * @return JSON array of ordered app offers
     */
    JSONArray getCurrentOrderedJsonAppOffers(AppOffersState filter);

    /**
     * Moves app offers pending install to connected when their app is installed.
     */
    void checkOffersState();

    /**
     * Adds listener for app offers changes.
     * @param listener listener
     */
    void addAppOffersModelListener(AppOffersModelListener listener);

    /**
     * Removes listener for app offers changes.
     * @param listener listener
     */
    void removeAppOffersModelListener(AppOffersModelListener listener);

    /**
     * @return game wall configuration
     */
    GameWallConfiguration getGameWallConfiguration();

    /**
     * @return video prequalification type of the game wall
     */
    VideoPrequalType getVideoPrequalificationType();

    /**
     * @return video button position of the game wall
     */
    VideoButtonPosition getVideoButtonPosition();

    /**
     * @return video prequalification settings of the game wall
     */
    VideoPrequalGlobalConfig getVideoPrequalGlobalConfig();

    /**
     * @return units of each game wall layout
     */
    Map<LayoutType, List<UnitType>> getLayoutUnitTypeMap();
}
