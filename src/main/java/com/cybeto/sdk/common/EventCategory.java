package com.cybeto.sdk.common;

/**
 * Kinds of events the SDK reports and the sources that send them.
 */
public final class EventCategory {

    /**
     * One kind per event the reporter sends.
     */
    public enum EventKind implements NonObfuscatable {
        /**
         * record stores the constant's name, through toString, as the event's kind text.
         */
        CLIENT_GMS_FAILED,
        APP_UPDATED,
        APP_OFFER_START_FAILED,
        REWARDING_CLICK,
        APP_OFFER_COMPLETE,
        REWARD_CLAIMED,
        CLAIM_FAILED,
        ADVERTISER_INSTALLED,
        ADVERTISER_REMOVED,
        APP_OFFER_START,
        APP_OFFER_IMPRESSION,
        SESSION_START,
        SESSION_STOP,
        SESSION_PAUSE,
        SESSION_RESUME,
        INSTALL_STARTED,
        INSTALL_FINISHED,
        APP_SESSION,
        TIMED_EVENT,
        APP_OFFER_REDIRECT,
        APP_OFFER_PENDING,
        APP_OFFER_CANCEL,
        APP_OFFER_REMOVE,
        ADVERTISER_SESSION_EVENT
    }

    /**
     * Who sends the events.
     */
    public enum EventSource implements NonObfuscatable {
        /**
         * flush always sends PUBLISHER as the source string.
         */
        PUBLISHER,
        SERVICE
    }

    private EventCategory() {
    }
}
