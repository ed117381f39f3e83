/*
 * Tests how DefaultPublisher starts app offers against BackendStub. It covers the click request
 * and its query string, the store URL opened afterwards, the offer state and pending records kept
 * in the store, the progress dialog, and quick-repeat suppression through lastClickTime. Further
 * cases cover HTML offers passed in by the host, cancelling during a redirect delay, localized
 * texts and JSON of an offer, icon download and cache, and video reward arithmetic. Results are
 * read from the stub's received paths, started intents, ShadowDialog and a PublisherStore opened
 * on the publisher's own database.
 */
package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Pair;

import com.cybeto.sdk.SdkTestBase;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.PublisherStore.RewardingClickType;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppOfferStartTest extends SdkTestBase {

    private static final String PUZZLE = "com.example.puzzle";
    /**
     * The store URL expected after starting the puzzle offer; the referrer value comes from the
     * served configuration.
     */
    private static final String MARKET = "market://details?id=" + PUZZLE + "&referrer=demo-publisher";

    /**
     * Opened lazily by store() and closed in closeStore after each test.
     */
    private PublisherDatabaseHelper db;

    @Test
    public void startAppOfferOpensStoreAndKeepsOfferPending() throws Exception {
        // With its installed advertiser on the device the restart below needs no refetch (a fetch
        // clears the pending IDs: the backend then reports clicks itself).
        install("com.example.chess");
        startPublisher();
        List<AppOffersModelEvent> fired = new ArrayList<AppOffersModelEvent>();
        // Collects every model event fired from here on; the first one must list the puzzle offer
        // as changed.
        publisher.getAppOffersModel().addAppOffersModelListener(fired::add);
        AppOffer puzzle = offer(PUZZLE);
        Feedback<Void> done = new Feedback<Void>();
        // The row 1 and column 2 pair, the video flag, layout and unit all reappear in the click
        // query below as row=1&column=2, videoOffered=true, layout=GRID and unit=ICON.
        publisher.startAppOffer(puzzle, new AppOfferWithResult(puzzle, Publisher.AppOfferStartOrigin.ICON,
                new Pair<Integer, Integer>(1, 2), true, GameWallConfiguration.LayoutType.GRID,
                GameWallConfiguration.UnitType.ICON), done, System.currentTimeMillis());
        // Checked right after the call, before any await, so the progress dialog is already
        // showing when startAppOffer returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(done::ended);

        assertTrue(done.finished);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one click, with the origin in lower case and the publisher ID from the
        // configuration appended.
        assertEquals("[/click/" + PUZZLE + "?origin=icon&publisherId=demo-publisher&videoOffered=true&row=1&column=2"
                + "&layout=GRID&unit=ICON]", backend.received("click").toString());
        assertEquals(MARKET, nextStartedUrl());
        assertEquals(AppOffer.State.NOT_CONNECTED_PENDING_INSTALL, puzzle.getState());
        assertTrue(fired.get(0).getChanged().contains(puzzle));
        // A start with a result object records the app under COMMON, while a start by ID alone
        // records it under SVC.
        assertTrue(store().loadRewardingClickApps(RewardingClickType.COMMON).containsKey(PUZZLE));

        // After a full stop and restart, the offer is still pending install, so that state
        // outlives the publisher instance.
        publisher.stop();
        startPublisher();
        assertEquals(AppOffer.State.NOT_CONNECTED_PENDING_INSTALL, offer(PUZZLE).getState());
    }

    @Test
    public void startByIdSavesServiceClickRestartsServiceAndIgnoresQuickSecondClick() throws Exception {
        startPublisher();
        // With the indicator off, no dialog is ever created, as the assertNull below checks.
        publisher.disableProgressIndicator();
        // getNextStartedService removes what it returns, so this empty loop discards every service
        // started so far. The service read at the end must then be the one this start caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services started with the publisher
        }
        Feedback<Void> done = new Feedback<Void>();
        Feedback<Void> again = new Feedback<Void>();
        publisher.startAppOffer("com.example.racer", done);
        // Issued immediately after the first start. The test expects it to be ignored without even
        // an onStart; other tests set lastClickTime to -1 to get past this check.
        publisher.startAppOffer("com.example.racer", again);
        await(done::ended);

        assertTrue(done.finished);
        assertFalse(again.started);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[/click/com.example.racer?origin=default_btn&publisherId=demo-publisher]",
                backend.received("click").toString());
        assertEquals("market://details?id=com.example.racer&referrer=demo-publisher", nextStartedUrl());
        assertTrue(store().loadRewardingClickApps(RewardingClickType.SVC).containsKey("com.example.racer"));
        // A start by ID leaves the COMMON set empty.
        assertTrue(store().loadRewardingClickApps(RewardingClickType.COMMON).isEmpty());
        Intent service = shadowOf(app).getNextStartedService();
        // The started service carries the rewarding configuration as a JSON string extra. The test
        // expects a maxValue of 50 for racer in it.
        JSONObject svc = new JSONObject(service.getStringExtra("com.cybeto.sdk.service.RewardingConfiguration"));
        assertEquals(50, svc.getJSONObject("advertisers").getJSONObject("com.example.racer").getInt("maxValue"));
    }

    @Test
    public void disabledAndUnknownAdvertisersAreRefused() throws Exception {
        startPublisher();
        Feedback<Void> disabled = new Feedback<Void>();
        Feedback<Void> unknown = new Feedback<Void>();
        publisher.startAppOffer("com.example.disabled", disabled);
        // Resetting lastClickTime lets the second start through the quick-repeat check that the
        // previous test shows.
        publisher.lastClickTime = -1;
        publisher.startAppOffer("com.example.unknown", unknown);
        idle();

        assertTrue(disabled.error instanceof AppOfferStartException);
        assertTrue(unknown.error instanceof AppOfferStartException);
        // getLatestDialog is non-null here, so a refused start still shows the dialog, then closes
        // it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStartedUrl());
        // Neither refusal reaches the backend.
        assertTrue(backend.received("click").isEmpty());
    }

    @Test
    public void installedAdvertisersAreOpenedDirectly() throws Exception {
        install("com.example.chess");
        startPublisher();
        Feedback<Void> chess = new Feedback<Void>();
        publisher.startAppOffer("com.example.chess", chess);
        // Checked without any await: an installed advertiser finishes synchronously, with no click
        // request.
        assertTrue(chess.finished);
        // The test expects the configured start URI with customData appended.
        assertEquals("chessapp://play?customData=level=1", nextStartedUrl());

        install(PUZZLE);
        ComponentName main = new ComponentName(PUZZLE, PUZZLE + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // Registers a launcher activity for the newly installed puzzle package, so the package
        // manager can resolve its main launch intent.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        publisher.lastClickTime = -1;
        publisher.startAppOffer(offer(PUZZLE), new Feedback<Void>());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(main, launch.getComponent());
        // The expected data string shows customData added with an empty value.
        assertEquals("customData=", launch.getDataString());

        idle();
        // Neither direct open sent a click.
        assertTrue(backend.received("click").isEmpty());
        assertEquals(AppOffer.State.CONNECTED, offer("com.example.chess").getState());
        assertEquals(AppOffer.State.NOT_CONNECTED, offer(PUZZLE).getState());
        // Opening an installed app records nothing as pending install.
        assertTrue(store().loadPendingInstallAppIds().isEmpty());
    }

    @Test
    public void htmlOfferIsAddedByPrioritySavedRefetchedAndStarted() throws Exception {
        startPublisher();
        // Baseline of configuration fetches so far; the second HTML offer must raise the count.
        int fetches = backend.received("config").size();
        // A priority of -1 with a start URI opens immediately, with customData appended as the
        // query. That is why the started URL is checked without awaiting.
        publisher.startHtmlAppOffer(htmlOffer("com.example.outside", -1).put("startURI", "outside://go")
                .put("customData", "x=1"));
        assertEquals("outside://go?customData=x=1", nextStartedUrl());
        // Priority 5 takes the click path. The store opens asynchronously, and a configuration
        // refetch follows.
        publisher.startHtmlAppOffer(htmlOffer("com.example.newgame", 5));
        assertEquals("market://details?id=com.example.newgame&referrer=demo-publisher", awaitStartedUrl());
        await(() -> backend.received("config").size() > fetches);
        // Only the second HTML offer produced a click.
        assertEquals(1, backend.received("click").size());
        idle();
        // first of the stored pair is the saved configuration. The outside offer lands in
        // installedAdvertisers and the new game in advertisers.
        JSONObject saved = store().loadConfig().first;
        assertTrue(saved.getJSONArray("installedAdvertisers").toString().contains("com.example.outside"));
        assertTrue(saved.getJSONArray("advertisers").toString().contains("com.example.newgame"));
    }

    @Test
    public void cancelAppOfferStopsAStartWaitingForItsRedirect() throws Exception {
        // Set before startPublisher, so the served configuration turns on the redirect wait.
        config.getJSONObject("gameWallConfig").put("tutorialEnabledRedirecting", true);
        startPublisher();
        AppOffer puzzle = offer(PUZZLE);
        Feedback<Void> cancelled = new Feedback<Void>();
        publisher.startAppOffer(puzzle, null, cancelled, System.currentTimeMillis());
        // Cancelled before the redirect delay ends. Even after 5 s of clock, the feedback gets no
        // callback and nothing is started.
        publisher.cancelAppOffer();
        advance(5000);
        assertFalse(cancelled.ended());
        assertNull(nextStartedUrl());

        publisher.lastClickTime = -1;
        Feedback<Void> done = new Feedback<Void>();
        publisher.startAppOffer(puzzle, null, done, System.currentTimeMillis());
        // After 2 s no click has been sent yet, and after another 2 s the start completes. So the
        // redirect wait falls between 2 and 4 seconds of clock time.
        advance(2000);
        assertTrue(backend.received("click").isEmpty());
        advance(2000);
        await(done::ended);
        assertEquals(MARKET, nextStartedUrl());
    }

    @Test
    public void offerTextsIconsJsonAndLastPlayed() throws Exception {
        // The test expects these plain keys to show only under German. Under English the values
        // that appear come from elsewhere in the served configuration.
        advertiser(PUZZLE).put("shortName", "Pz").put("description", "Puzzles");
        startPublisher();
        AppOffer puzzle = offer(PUZZLE);
        assertEquals("Puzzle", puzzle.getLocalizedShortName());
        assertEquals("A puzzle game", puzzle.getLocalizedDescription());
        // Locale.setDefault is JVM-wide and is reset to ENGLISH below.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Rätsel", puzzle.getLocalizedName());
        assertEquals("Pz", puzzle.getLocalizedShortName());
        assertEquals("Puzzles", puzzle.getLocalizedDescription());
        Locale.setDefault(Locale.ENGLISH);

        // Icon URLs resolve under the stub's base URL, one file per size.
        assertEquals(backend.baseUrl() + "icon/puzzle-small.png", puzzle.getIconUrl(AppOffer.IconUrlSize.SMALL).toString());
        assertEquals(backend.baseUrl() + "icon/puzzle-large.png", puzzle.getIconUrl(AppOffer.IconUrlSize.LARGE).toString());
        JSONObject json = puzzle.toJson();
        assertEquals(PUZZLE, json.getString("id"));
        assertEquals("Rätsel", json.getJSONObject("l10nNames").getString("de"));
        assertEquals(backend.baseUrl() + "icon/puzzle-large.png", json.getJSONObject("sizeIconUrls").getString("large"));
        // The rating is exported as 3.5.
        assertEquals(3.5, json.getDouble("userRatings"), 0);

        // 0 means no last-played time has been stored yet.
        assertEquals(0, puzzle.getLastPlayedTimestamp(app));
        long before = System.currentTimeMillis();
        puzzle.updateLastPlayedTimestamp(app);
        assertTrue(puzzle.getLastPlayedTimestamp(app) >= before);
    }

    @Test
    public void defaultIconIsDownloadedOnceThenReadFromCache() throws Exception {
        // The fallback setting picks the plain-http default icon URLs; the JVM's http proxy sends
        // them to the stand-in, while 127.0.0.1 (the backend calls) is never proxied.
        app.getSharedPreferences("sdkSettings", Context.MODE_PRIVATE).edit().putBoolean("httpFallbackUrl", true).commit();
        // The backend is started explicitly so its port is known before the proxy properties are
        // set.
        startBackend();
        // These JVM-wide proxy properties are cleared in the finally block, so later tests are not
        // proxied.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(new URL(backend.baseUrl()).getPort()));
        try {
            startPublisher();
            AppOffer puzzle = offer(PUZZLE);

            assertNotNull(defaultIcon(activity, puzzle, AppOffer.IconUrlSize.SMALL));
            // With the stub stopped, the second request can only be served from the cache filled
            // by the first.
            backend.stop();
            assertNotNull(defaultIcon(activity, puzzle, AppOffer.IconUrlSize.SMALL));
            // any context of the host app will do, its Application too
            assertNotNull(defaultIcon(app, puzzle, AppOffer.IconUrlSize.SMALL));
            // The large size was never downloaded, and the server is gone, so the answer is null.
            assertNull(defaultIcon(activity, puzzle, AppOffer.IconUrlSize.LARGE));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void videoRewardIsCappedExchangedAndAtLeastOneUnit() throws Exception {
        // Before any configuration, a fresh publisher's rate is 1.
        assertEquals(1f, new DefaultPublisher().getExchangeRate(), 0);
        config.put("exchangeRate", 0.25);
        advertiser("com.example.racer").put("videoPrequalConfig", new JSONObject().put("videoReward", 500));
        // The first installed advertiser gets a video reward of 3, the case whose currency falls
        // below one unit.
        config.getJSONArray("installedAdvertisers").getJSONObject(0).put("videoPrequalConfig",
                new JSONObject().put("videoReward", 3));
        install("com.example.chess");
        startPublisher();
        assertEquals(0.25f, publisher.getExchangeRate(), 0);

        Reward plain = publisher.generateVideoReward(offer(PUZZLE));
        Reward capped = publisher.generateVideoReward(offer("com.example.racer"));
        Reward floor = publisher.generateVideoReward(offer("com.example.chess"));
        assertTrue(plain.isVideoReward());
        assertEquals(PUZZLE, plain.getAppId());
        // The expected points/units read as follows. Puzzle gives 5 points and 1 unit, since 5 ×
        // 0.25 = 1.25. Racer's 500 is capped to 100 points, giving 25 units. Chess's 3 points
        // would give 0.75, and the expected 4/1 shows it raised to one full unit, that is 4 points
        // at this rate.
        assertEquals("5/1 100/25 4/1", plain.getBee7Points() + "/" + plain.getVirtualCurrencyAmount() + " "
                + capped.getBee7Points() + "/" + capped.getVirtualCurrencyAmount() + " "
                + floor.getBee7Points() + "/" + floor.getVirtualCurrencyAmount());
    }

    private AppOffer offer(String id) {
        // Reads the live model, so it reflects state changes after starts and restarts.
        return publisher.getAppOffersModel().getCurrentAppOffer(id);
    }

    private PublisherStore store() {
        // One helper per test, keyed by API_KEY like the publisher's own database.
        if (db == null) {
            db = new PublisherDatabaseHelper(app, API_KEY);
        }
        // A fresh store on each call, all sharing the one helper.
        return new PublisherStore(db);
    }

    @After
    public void closeStore() {
        if (db != null) {
            db.close();
        }
    }

    private JSONObject htmlOffer(String id, int priority) throws Exception {
        // The minimum an HTML offer carries here: ID, name, priority, a click URL on the stub and
        // a small icon.
        return new JSONObject().put("applicationId", id).put("name", id).put("priority", priority)
                .put("clickUrl", backend.baseUrl() + "click/" + id)
                .put("assets", new JSONObject().put("iconUrl", new JSONObject().put("small", backend.baseUrl() + "icon/x.png")));
    }

    private String awaitStartedUrl() {
        String[] url = new String[1];
        // nextStartedUrl removes the intent it reads, so the value found by the successful check
        // must be kept. The array lets the lambda store it.
        await(() -> (url[0] = nextStartedUrl()) != null);
        return url[0];
    }

    private static Bitmap defaultIcon(Context context, AppOffer offer, AppOffer.IconUrlSize size) {
        List<Bitmap> answers = new ArrayList<Bitmap>();
        // The bitmap arrives through a callback; null is a possible answer, as the LARGE case
        // shows.
        offer.getDefaultIconBitmap(context, size, answers::add);
        await(() -> !answers.isEmpty());
        // The first answer, null or not.
        return answers.get(0);
    }
}
