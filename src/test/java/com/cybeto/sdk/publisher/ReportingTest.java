/*
 * Drives DefaultPublisher's reporting calls as a host app would, and asserts on the JSON the stub
 * received at its events, conversions, queries and clear paths. Reports reach the stub
 * asynchronously from the worker thread, so each test awaits a marker event or request count
 * before reading. count and one filter the received events by kind. installPendingOffer combines
 * an offer start with package-added broadcasts to produce conversion requests.
 */
package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.cybeto.sdk.SdkTestBase;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.publisher.GameWallConfiguration.LayoutType;
import com.cybeto.sdk.publisher.GameWallConfiguration.UnitType;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Reporting, conversions, advertiser queries and clearing the device state, as a host app calls
 * them, checked against what the backend stand-in receives.
 */
public class ReportingTest extends SdkTestBase {

    private static final String PUZZLE = "com.example.puzzle";
    private static final String RACER = "com.example.racer";
    private static final String CHESS = "com.example.chess";
    /**
     * Not in the configuration; every report naming it must be dropped.
     */
    private static final String UNKNOWN = "com.example.unknown";

    @Test
    public void videoEventsOfConfiguredAdvertiser() throws Exception {
        startPublisher();
        // Both IDs get the same six calls; one() later finds each kind exactly once, and only for
        // puzzle.
        for (String appId : new String[] {UNKNOWN, PUZZLE}) {
            publisher.onVideoPrequalificationWatched(appId, 3, 5);
            publisher.onVideoStartEvent(appId);
            publisher.onVideoFailedEvent(appId, "codec");
            publisher.onVideoMuteEvent(appId, true);
            publisher.onVideoFullscreenEvent(appId);
            publisher.onVideoReplayEvent(appId);
        }
        // Waits for the kind that the last call for puzzle reports, then reads all the others.
        await(() -> count("APP_OFFER_REMOVE") > 0);
        // Judged by the fields asserted, the calls map in order: prequalification watched to
        // REWARDING_CLICK, start to COMPLETE, failure to REDIRECT, mute to PENDING, fullscreen to
        // CANCEL, replay to REMOVE.
        JSONObject watched = one("REWARDING_CLICK");
        assertEquals(3, watched.getInt("position"));
        assertEquals(5, watched.getLong("elapsedTime"));
        one("APP_OFFER_COMPLETE");
        assertEquals("codec", one("APP_OFFER_REDIRECT").getString("reason"));
        assertEquals("true", one("APP_OFFER_PENDING").getString("extra"));
        one("APP_OFFER_CANCEL");
        one("APP_OFFER_REMOVE");
    }

    @Test
    public void appOffersImpressions() throws Exception {
        startPublisher();
        // Comma-separated ID and position pairs, including a non-numeric position, an unknown ID
        // and racer twice. The expected result is two start events, puzzle then racer.
        publisher.onAppOffersImpression(PUZZLE + ",2," + RACER + ",x," + UNKNOWN + ",4," + RACER + ",5");
        AppOfferWithResult shown = new AppOfferWithResult(publisher.getAppOffersModel().getCurrentAppOffer(PUZZLE), null,
                new Pair<Integer, Integer>(2, 3), true, LayoutType.GRID, UnitType.BANNER);
        // An entry without an offer. Only the shown offer yields the single impression below.
        AppOfferWithResult empty = new AppOfferWithResult(null, null, new Pair<Integer, Integer>(1, 1), false,
                LayoutType.LIST, UnitType.ICON);
        publisher.onAppOffersImpression(Arrays.asList(empty, shown));
        await(() -> count("APP_OFFER_IMPRESSION") > 0);

        List<JSONObject> starts = events("APP_OFFER_START");
        assertEquals(2, starts.size());
        assertEquals(PUZZLE, starts.get(0).getString("advertiserId"));
        assertEquals("serving-puzzle", starts.get(0).getString("servingId"));
        assertEquals(RACER, starts.get(1).getString("advertiserId"));
        assertEquals(1002, starts.get(1).getLong("campaignId"));

        JSONObject impression = one("APP_OFFER_IMPRESSION");
        assertEquals(2, impression.getInt("position"));
        // The pair's two values come back as position 2 and cycle 3. Layout and unit are sent as
        // enum ordinals.
        assertEquals(3, impression.getInt("cycle"));
        assertEquals("video", impression.getString("innerType"));
        assertEquals(LayoutType.GRID.ordinal(), impression.getInt("layout"));
        assertEquals(UnitType.BANNER.ordinal(), impression.getInt("unit"));
    }

    @Test
    public void gameWallImpressions() throws Exception {
        startPublisher();
        publisher.onGameWallButtonImpression();
        publisher.onGameWallImpression();
        publisher.onGameWallCloseImpression();
        // The three calls together produce exactly one each of session start, stop and pause, all
        // in the SESSIONS group.
        await(() -> count("SESSION_START") == 1 && count("SESSION_STOP") == 1 && count("SESSION_PAUSE") == 1);
        assertEquals("SESSIONS", events("SESSION_PAUSE").get(0).getString("group"));
    }

    @Test
    public void sessionResumeAndAppSession() throws Exception {
        long begin = System.currentTimeMillis();
        startPublisher();
        publisher.resume();
        await(() -> count("SESSION_RESUME") == 1);
        publisher.pause();
        await(() -> count("APP_SESSION") == 1);
        long length = events("APP_SESSION").get(0).getLong("elapsedTime");
        // The app session's elapsed time cannot exceed the time since the test began.
        assertTrue(length >= 0 && length <= System.currentTimeMillis() - begin);

        // A second start finds the stored configuration and reports the resumed session.
        publisher.stop();
        startPublisher();
        await(() -> count("SESSION_RESUME") == 2);
    }

    @Test
    public void installStartedAndFinishedWhenInstalledAdvertiserOpened() throws Exception {
        startPublisher();
        Feedback<Void> opened = new Feedback<Void>();
        publisher.startAppOffer(CHESS, opened);
        assertTrue(opened.finished);
        JSONObject chess = config.getJSONArray("installedAdvertisers").getJSONObject(0);
        // The configured chess entry is passed as an HTML offer, with {base} replaced as the stub
        // does.
        publisher.startHtmlAppOffer(new JSONObject(chess.toString().replace("{base}", backend.baseUrl())));
        await(() -> count("INSTALL_STARTED") == 1 && count("INSTALL_FINISHED") == 1);
        assertEquals(CHESS, events("INSTALL_STARTED").get(0).getString("advertiserId"));
        assertEquals(CHESS, events("INSTALL_FINISHED").get(0).getString("advertiserId"));
    }

    @Test
    public void appVersionChangeReportedAtStart() throws Exception {
        // A stored version of 0.9 for this package makes the start report APP_UPDATED as
        // old->current.
        app.getSharedPreferences("sdkAppVersion", Context.MODE_PRIVATE).edit().putString(app.getPackageName(), "0.9").commit();
        startPublisher();
        await(() -> count("APP_UPDATED") == 1);
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        assertEquals("0.9->" + version, events("APP_UPDATED").get(0).getString("extra"));
    }

    @Test
    public void gmsFailureReportedAtMostOnceInFiveDays() throws Exception {
        // Marks the advertising ID as unavailable before start, so the event carries "unknown" as
        // the ID.
        app.getSharedPreferences(AdvertisingIdClient.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AdvertisingIdClient.KEY_UNAVAILABLE, true).commit();
        startPublisher();
        await(() -> count("CLIENT_GMS_FAILED") == 1);
        JSONObject event = events("CLIENT_GMS_FAILED").get(0);
        assertEquals("GMS", event.getString("group"));
        assertEquals("unknown", event.getString("advertisingId"));
        assertEquals("1", event.getString("extra"));

        // The second start asks the ID service before its configuration arrives.
        publisher.stop();
        startPublisher();
        assertEquals(1, count("CLIENT_GMS_FAILED"));
    }

    @Test
    public void groupsTurnedOffAreNotSent() throws Exception {
        // Only the EVENTS group is active, so session and app-update reports must be dropped.
        config.put("activeEventGroups", new JSONArray().put("EVENTS"));
        // Recorded at start before the configuration arrives, in the REPORTING group.
        app.getSharedPreferences("sdkAppVersion", Context.MODE_PRIVATE).edit().putString(app.getPackageName(), "0.9").commit();
        startPublisher();
        publisher.onGameWallButtonImpression();
        publisher.onVideoStartEvent(PUZZLE);
        // The video start event serves as the marker: once it has arrived, the other two kinds are
        // checked for absence.
        await(() -> count("APP_OFFER_COMPLETE") == 1);
        assertEquals(0, count("SESSION_START"));
        assertEquals(0, count("APP_UPDATED"));
    }

    @Test
    public void eventsGoInBatches() throws Exception {
        // A batch of 2 and a 60 s delay: a single event waits for the clock, while two go at once.
        config.put("batchSize", 2).put("batchDelaySeconds", 60);
        startPublisher();
        publisher.onGameWallButtonImpression();
        idle();
        assertEquals(0, backend.received("events").size());
        // Moving the clock 60 s releases the waiting single-event batch.
        advance(60000);
        await(() -> backend.received("events").size() == 1);

        // A full batch goes at once.
        publisher.onGameWallImpression();
        publisher.onGameWallCloseImpression();
        await(() -> backend.received("events").size() == 2);
        // The second request carries both events of the full batch.
        assertEquals(2, received("events").get(1).getJSONArray("events").length());
    }

    @Test
    public void nothingSentWhileNotEnabled() throws Exception {
        // The served configuration turns the publisher off, so every call below must send nothing.
        config.put("enabled", false);
        startPublisher();
        assertFalse(publisher.isEnabled());
        publisher.onVideoStartEvent(PUZZLE);
        publisher.onAppOffersImpression(PUZZLE + ",1");
        publisher.onGameWallButtonImpression();
        publisher.pause();
        Feedback<String> cleared = new Feedback<String>();
        publisher.clearDeviceState("vendorKey", "vendorId", cleared);
        // Checked without awaiting: while not enabled, clearDeviceState reports
        // NotEnabledException synchronously.
        assertTrue(cleared.error instanceof NotEnabledException);
        idle();
        assertEquals(0, backend.received("events").size());
        assertEquals(0, backend.received("clear").size());
        assertEquals(0, backend.received("queries").size());
    }

    @Test
    public void packageAddedSendsConversionOnce() throws Exception {
        List<JSONObject> conversions = installPendingOffer();
        assertEquals(1, conversions.size());
        // Two broadcasts, yet one conversion request naming the app once.
        assertEquals(PUZZLE, conversions.get(0).getJSONArray("apps").getString(0));
        assertEquals(1, conversions.get(0).getJSONArray("apps").length());
    }

    @Test
    public void noConversionsWhenTrackingOff() throws Exception {
        config.put("conversionTrackingEnabled", false);
        // With conversion tracking off, the same steps send no conversion request.
        assertEquals(0, installPendingOffer().size());
    }

    @Test
    public void advertisersQueriedAfterEachFetch() throws Exception {
        install(CHESS);
        startPublisher();
        await(() -> backend.received("queries").size() == 1);
        JSONObject query = received("queries").get(0);
        // The query carries the configuration's timestamp under a different key name.
        assertEquals(config.getLong("configurationTimestamp"), query.getLong("configTimestamp"));
        assertEquals("installed", query.getJSONObject("advertisers").getJSONObject(CHESS).getString("STATE"));
        // Only chess is installed at first, so it is the only advertiser queried.
        assertEquals(1, query.getJSONObject("advertisers").length());

        install(PUZZLE);
        // Changing the age gate leads to a second query, which now includes the puzzle installed
        // just before.
        publisher.setAgeGate(true);
        await(() -> backend.received("queries").size() == 2);
        JSONObject advertisers = received("queries").get(1).getJSONObject("advertisers");
        assertEquals(new HashSet<String>(Arrays.asList(CHESS, PUZZLE)), keys(advertisers));
    }

    @Test
    public void clearDeviceStateReachesBackend() throws Exception {
        startPublisher();
        Feedback<String> cleared = new Feedback<String>();
        publisher.clearDeviceState("vendorKey", "vendorId", cleared);
        await(cleared::ended);
        // The key and ID arrive as key and id in the clear request body.
        assertTrue(cleared.finished);
        JSONObject body = received("clear").get(0);
        assertEquals("vendorKey", body.getString("key"));
        assertEquals("vendorId", body.getString("id"));

        backend.stop();
        Feedback<String> failed = new Feedback<String>();
        publisher.clearDeviceState("vendorKey", "vendorId", failed);
        await(failed::ended);
        // With the stub stopped, the same call ends in onError with an IOException.
        assertTrue(failed.error instanceof IOException);
    }

    /**
     * Opens the puzzle offer so it is pending install, installs it and sends the package-added
     * broadcast twice; returns the conversions the backend got.
     */
    private List<JSONObject> installPendingOffer() throws Exception {
        startPublisher();
        Feedback<Void> opened = new Feedback<Void>();
        publisher.startAppOffer(PUZZLE, opened);
        // A start by ID goes through the click request, so it finishes only asynchronously.
        await(opened::ended);
        assertTrue(opened.finished);
        install(PUZZLE);
        // The broadcast is sent twice to show that only one conversion results.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PUZZLE)));
            idle();
        }
        // Runs on the worker thread after the conversions.
        publisher.onGameWallButtonImpression();
        await(() -> count("SESSION_START") == 1);
        // Read only after the marker event has arrived.
        return received("conversions");
    }

    /** The one event of the kind, which must be for the puzzle advertiser. */
    private JSONObject one(String kind) throws Exception {
        List<JSONObject> found = events(kind);
        // The kind is the failure message, so a mismatch names the event kind.
        assertEquals(kind, 1, found.size());
        JSONObject event = found.get(0);
        assertEquals(PUZZLE, event.getString("advertiserId"));
        assertEquals("serving-puzzle", event.getString("servingId"));
        // The serving and campaign values are those configured for puzzle.
        assertEquals(1001, event.getLong("campaignId"));
        return event;
    }

    private int count(String kind) {
        try {
            return events(kind).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static HashSet<String> keys(JSONObject json) {
        HashSet<String> keys = new HashSet<String>();
        // Collects the object's top-level keys for an order-free comparison.
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}
