/*
 * Immutable holder that ties an AppOffer to what the game wall showed or clicked: the click
 * origin, a row and column pair, whether video was offered, and the layout and unit types. All
 * values are fixed in the constructor and read back through getters. The same type serves a click
 * passed to startAppOffer and each entry of an impression list. Null values are stored as given,
 * so a consumer that builds a query from them has to skip nulls.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * App offer as shown on the game wall, passed with a click or an impression: origin of the click,
 * position on the game wall, whether video was offered, layout and unit.
 */
public class AppOfferWithResult implements NonObfuscatable {
    private final AppOffer appOffer;
    /**
     * A null value is documented to mean the default button rather than being replaced by
     * DEFAULT_BTN here.
     */
    private final Publisher.AppOfferStartOrigin clickOrigin;
    /**
     * first is the row and second the column, the order in which they are sent as "row" and
     * "column".
     */
    private final Pair<Integer, Integer> gameWallPosition;
    private final boolean videoOffered;
    private final GameWallConfiguration.LayoutType layoutType;
    private final GameWallConfiguration.UnitType unitType;

    /**
     * @param appOffer app offer
     * @param clickOrigin where the offer was clicked, null for the default button
     * @param gameWallPosition row (first) and column (second) on the game wall
     * @param videoOffered true when video was offered with the offer
     * @param layoutType game wall layout
     * @param unitType game wall unit
     */
    public AppOfferWithResult(AppOffer appOffer, Publisher.AppOfferStartOrigin clickOrigin, Pair<Integer, Integer> gameWallPosition,
            boolean videoOffered, GameWallConfiguration.LayoutType layoutType, GameWallConfiguration.UnitType unitType) {
        this.appOffer = appOffer;
        this.clickOrigin = clickOrigin;
        this.gameWallPosition = gameWallPosition;
        this.videoOffered = videoOffered;
        this.layoutType = layoutType;
        this.unitType = unitType;
    }

    public AppOffer getAppOffer() {
        return appOffer;
    }

    public Publisher.AppOfferStartOrigin getClickOrigin() {
        return clickOrigin;
    }

    public Pair<Integer, Integer> getGameWallPosition() {
        return gameWallPosition;
    }

    public boolean isVideoOffered() {
        return videoOffered;
    }

    public GameWallConfiguration.LayoutType getLayoutType() {
        return layoutType;
    }

    public GameWallConfiguration.UnitType getUnitType() {
        return unitType;
    }
}
