/*
 * Parses the game wall JSON into a redirecting timeout, a tutorial flag and a map from each layout
 * type to its ordered unit types. Names are matched to the enums with valueOf, and each unknown
 * name is logged at debug level and skipped rather than failing the whole parse. Video
 * prequalification settings are not read from the constructor JSON: they start at their defaults
 * and are replaced as a whole by setVideoPrequalConfig, so that call must come after construction.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game wall part of the configuration: layouts with their units, the redirecting timeout and the
 * global video prequalification settings. Missing keys and names unknown to the enums fall back to
 * the defaults.
 */
public class GameWallConfiguration implements NonObfuscatable {
    private static final String logTag = GameWallConfiguration.class.getName();

    private static final String KEY_REDIRECTING_TIMEOUT = "redirectingTimeout";
    private static final String KEY_TUTORIAL_ENABLED_REDIRECTING = "tutorialEnabledRedirecting";
    private static final String KEY_LAYOUTS = "layouts";

    /**
     * valueOf is case-sensitive, so JSON names must match these constants exactly, and "list" is
     * unknown.
     */
    public enum LayoutType implements NonObfuscatable {
        LIST,
        GRID
    }

    public enum UnitType implements NonObfuscatable {
        ICON,
        BANNER
    }

    public enum VideoPrequalType implements NonObfuscatable {
        NONE,
        INLINE,
        FULLSCREEN
    }

    public enum VideoButtonPosition implements NonObfuscatable {
        LEFT,
        RIGHT
    }

    /**
     * Video prequalification settings for the whole game wall. Defaults are NONE and RIGHT.
     */
    public static class VideoPrequalGlobalConfig implements NonObfuscatable {
        private static final String KEY_VIDEO_PREQUAL_TYPE = "videoPrequalType";
        private static final String KEY_VIDEO_BUTTON_POSITION = "videoButtonPosition";

        private final VideoPrequalType videoPrequalType;
        private final VideoButtonPosition videoButtonPosition;

        VideoPrequalGlobalConfig(JSONObject json) {
            VideoPrequalType typeTmp = VideoPrequalType.NONE;
            VideoButtonPosition positionTmp = VideoButtonPosition.RIGHT;

            if (json != null) {
                // With a null fallback, optString returns null for a missing key, which keeps the
                // default; a present but unknown name also keeps the default after logging.
                String type = json.optString(KEY_VIDEO_PREQUAL_TYPE, null);
                if (type != null) {
                    try {
                        typeTmp = VideoPrequalType.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        Logger.debug(logTag, "Unknown video prequal type: {0}", type);
                    }
                }

                String position = json.optString(KEY_VIDEO_BUTTON_POSITION, null);
                if (position != null) {
                    try {
                        positionTmp = VideoButtonPosition.valueOf(position);
                    } catch (IllegalArgumentException e) {
                        Logger.debug(logTag, "Unknown video button position: {0}", position);
                    }
                }
            }

            // Assigned once after parsing, so the final fields get a value on every path.
            videoPrequalType = typeTmp;
            videoButtonPosition = positionTmp;
        }

        public VideoPrequalType getVideoPrequalType() {
            return videoPrequalType;
        }

        public VideoButtonPosition getVideoButtonPosition() {
            return videoButtonPosition;
        }
    }

    private final long redirectingTimeout;
    private final boolean tutorialEnabledRedirecting;
    private final Map<LayoutType, List<UnitType>> layoutMap;
    /**
     * Not final: it starts at the defaults NONE and RIGHT and is swapped for a new object on each
     * setVideoPrequalConfig call, never changed in place.
     */
    private VideoPrequalGlobalConfig videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(null);

    /**
     * Creates game wall configuration.
     * @param json game wall configuration JSON or null for defaults
     */
    public GameWallConfiguration(JSONObject json) {
        // An EnumMap iterates in enum order, LIST before GRID, whatever order the JSON keys came
        // in.
        Map<LayoutType, List<UnitType>> layoutMapTmp = new EnumMap<LayoutType, List<UnitType>>(LayoutType.class);

        if (json != null) {
            // optLong and optBoolean give the defaults 0 and false for a missing key or a value
            // they can't coerce.
            redirectingTimeout = json.optLong(KEY_REDIRECTING_TIMEOUT, 0);
            tutorialEnabledRedirecting = json.optBoolean(KEY_TUTORIAL_ENABLED_REDIRECTING, false);

            JSONObject layouts = json.optJSONObject(KEY_LAYOUTS);
            if (layouts != null) {
                for (Iterator<String> it = layouts.keys(); it.hasNext();) {
                    String layoutName = it.next();
                    LayoutType layout;
                    try {
                        layout = LayoutType.valueOf(layoutName);
                    } catch (IllegalArgumentException e) {
                        Logger.debug(logTag, "Unknown layout type: {0}", layoutName);
                        // An unknown layout is skipped entirely, so its units are never read.
                        continue;
                    }

                    List<UnitType> units = new ArrayList<UnitType>();
                    JSONArray unitNames = layouts.optJSONArray(layoutName);
                    // A known layout whose value is not an array still gets an empty unit list,
                    // and it counts as a layout for the fallback below.
                    if (unitNames != null) {
                        for (int i = 0; i < unitNames.length(); i++) {
                            String unitName = unitNames.optString(i);
                            try {
                                units.add(UnitType.valueOf(unitName));
                            } catch (IllegalArgumentException e) {
                                // An unknown unit is dropped but the rest are kept in order, e.g.
                                // ["BANNER", "VIDEO", "ICON"] gives [BANNER, ICON].
                                Logger.debug(logTag, "Unknown unit type: {0}", unitName);
                            }
                        }
                    }
                    layoutMapTmp.put(layout, units);
                }
            }
        } else {
            redirectingTimeout = 0;
            tutorialEnabledRedirecting = false;
        }

        // Without any known layout the game wall shows a list of icons.
        if (layoutMapTmp.isEmpty()) {
            // The fallback list is a singletonList and can't be changed, unlike the lists built
            // from JSON; e.g. layouts {"CAROUSEL": ["ICON"]} leaves the map empty and ends here.
            layoutMapTmp.put(LayoutType.LIST, Collections.singletonList(UnitType.ICON));
        }
        layoutMap = layoutMapTmp;
    }

    /**
     * Sets the global video prequalification settings.
     * @param json video prequalification JSON or null for defaults
     */
    public void setVideoPrequalConfig(JSONObject json) {
        videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(json);
    }

    public VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return videoPrequalGlobalConfig;
    }

    /**
     * @return units of each game wall layout
     */
    public Map<LayoutType, List<UnitType>> getLayoutMap() {
        return layoutMap;
    }

    /**
     * @return time in milliseconds to wait before redirecting to the clicked offer
     */
    public long getRedirectingTimeout() {
        return redirectingTimeout;
    }

    /**
     * @return true when the redirect waits for the redirecting timeout
     */
    public boolean isTutorialEnabledRedirecting() {
        return tutorialEnabledRedirecting;
    }
}
