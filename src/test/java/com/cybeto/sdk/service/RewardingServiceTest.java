/*
 * Robolectric tests that drive RewardingService through the publisher from SdkTestBase. Each test
 * edits the shared config JSON before startPublisher. It then takes the last service intent the
 * publisher started and runs the service with it. Finally it installs packages, feeds usage events
 * or moves the scheduler clock. Results are read back from the pendingRewards preferences, the
 * shadow NotificationManager, the service's stopped-by-self flag and the bodies the backend
 * received. Claim URLs carry base64 ClaimData in a query field, which is decoded to compare app
 * IDs and points.
 */
package com.cybeto.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cybeto.sdk.SdkTestBase;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RewardingServiceTest extends SdkTestBase {

    private static final String EXTRA = "com.cybeto.sdk.service.RewardingConfiguration";
    private static final String RACER = "com.example.racer";
    private static final String PUZZLE = "com.example.puzzle";

    /** The last service intent the publisher started. */
    private Intent lastServiceIntent() {
        Intent intent = null;
        // getNextStartedService removes each intent it returns from the shadow's queue, so this
        // loop drains the queue and keeps the last one. It gives null when nothing was started,
        // and a second call right after also gives null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent;
    }

    private ServiceController<RewardingService> run(Intent intent) {
        // create and then startCommand with flags 0 and start ID 1 take the service through
        // onCreate and onStartCommand in that order, as on a first start.
        ServiceController<RewardingService> svc = Robolectric.buildService(RewardingService.class, intent)
                .create().startCommand(0, 1);
        idle();
        return svc;
    }

    private void offer(String appId) throws Exception {
        Feedback<Void> started = new Feedback<Void>();
        publisher.disableProgressIndicator(); // the dialog only slows the first start down
        publisher.startAppOffer(appId, started);
        await(() -> started.ended());
        idle();
    }

    private void installNow(String pkg) {
        install(pkg);
        // The package travels as a package: URI in the intent data, the form the system uses for
        // PACKAGE_ADDED, so receivers can read the installed package name from it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle();
    }

    private Map<String, ?> pending() {
        // Stored claim URLs are the keys of this preferences file; these tests never read the
        // values.
        return app.getSharedPreferences("pendingRewards", Context.MODE_PRIVATE).getAll();
    }

    /** The claim data of the stored claim URL, checked against the signature for this app. */
    private ClaimData claimData(String url) throws Exception {
        String data = Uri.parse(url).getQueryParameter(ClaimData.URI_QUERY_FIELD);
        return new ClaimData(Utils.decodeFromBase64(data), app.getPackageName());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void disabledConfigurationStopsService() throws Exception {
        // These three settings change together, and the test expects the service configuration
        // built from them to report disabled and the service to stop itself on its first start
        // command.
        config.put("rewardStrategies", new JSONArray("[\"LOCAL_SYNC\"]"));
        config.put("conversionTrackingEnabled", false);
        config.getJSONObject("advertisersQuery").put("details", new JSONArray("[\"STATE\"]"));
        startPublisher();
        Intent intent = lastServiceIntent();
        assertFalse(ServiceConfig.fromJson(intent.getStringExtra(EXTRA)).isEnabled());
        assertTrue(shadowOf(run(intent).get()).isStoppedBySelf());
    }

    @Test
    public void installStoresServiceRewardThatClaimRewardPays() throws Exception {
        startPublisher();
        offer(RACER);
        ServiceController<RewardingService> svc = run(lastServiceIntent());
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(pending().isEmpty());

        installNow(RACER);
        assertEquals(1, pending().size());
        String url = pending().keySet().iterator().next();
        assertTrue(url, url.startsWith("demoapp://reward?"));
        ClaimData data = claimData(url);
        assertEquals(RACER, data.getAppId());
        assertTrue(data.getPoints() >= 5 && data.getPoints() <= 50);

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Reward ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the app to collect your points.", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent carries the stored claim URL as its data, so it points
        // at the same reward that claimReward pays.
        assertEquals(url, shadowOf(n.contentIntent).getSavedIntent().getData().toString());

        Feedback<RewardCollection> claimed = new Feedback<RewardCollection>();
        publisher.claimReward(null, claimed);
        idle();
        advance(601_000);
        await(() -> claimed.ended());
        assertTrue(claimed.finished);
        Reward reward = null;
        for (Reward r : claimed.value.getRewards()) {
            if (RACER.equals(r.getAppId())) {
                reward = r;
            }
        }
        assertEquals(data.getPoints(), reward.getBee7Points());
        assertTrue(pending().isEmpty());

        // Pausing and resuming after a successful claim is expected to remove the reward
        // notification shown earlier.
        publisher.pause();
        publisher.resume();
        idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void trackedInstallReachesBackendAsConversion() throws Exception {
        startPublisher();
        offer(PUZZLE);
        run(lastServiceIntent());
        installNow(PUZZLE);
        // Checked JSON exceptions are wrapped in AssertionError so that a malformed body fails the
        // test; a matching body with the wrong first app fails through the inner assertion.
        await(() -> {
            try {
                for (JSONObject body : received("conversions")) {
                    if ("SERVICE".equals(body.getString("source"))) {
                        assertEquals(PUZZLE, body.getJSONArray("apps").getString(0));
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The install here is expected to be reported as a conversion without storing any claim
        // URL.
        assertTrue(pending().isEmpty());
    }

    @Test
    public void sessionsOfListedAppsReachBackend() throws Exception {
        JSONObject query = config.getJSONObject("advertisersQuery");
        query.put("refreshIntervalSeconds", 1);
        query.put("minSessionLengthSeconds", 1);
        query.put("advertisers", new JSONArray(new String[] {"com.example.chess", PUZZLE, RACER}));
        // The test expects this entry, only a leading part of com.example.chess, to keep chess
        // out, so the blacklist matches more than exact names.
        query.put("blackList", new JSONArray("[\"com.example.ch\"]"));
        startPublisher();
        run(lastServiceIntent());
        // The events are placed 200 ms in the future; the later wait makes sure all of them lie in
        // the past before the refresh runs.
        long t = System.currentTimeMillis() + 200;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        String[] pkgs = {PUZZLE, "com.example.chess", "com.example.other", RACER};
        for (int i = 0; i < pkgs.length; i++) { // the last one 1 ms shorter than the minimum
            shadowOf(usm).addEvent(pkgs[i], t + i, UsageEvents.Event.ACTIVITY_RESUMED);
            // Math.min caps the pause offset at 2. PUZZLE, chess and other thus each last 1000 ms
            // (for example t+1001 minus t+1 for chess), while RACER lasts t+1002 minus t+3, which
            // is 999 ms.
            shadowOf(usm).addEvent(pkgs[i], t + 1000 + Math.min(i, 2), UsageEvents.Event.ACTIVITY_PAUSED);
        }
        // The last pause is at t+1002, so the wall clock must pass t+1003 before every event has
        // happened.
        await(() -> System.currentTimeMillis() > t + 1003);
        // This moves the scheduler by the one-second refreshIntervalSeconds set above.
        advance(1000);
        await(() -> {
            try {
                return !events("ADVERTISER_SESSION_EVENT").isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<JSONObject> sessions = events("ADVERTISER_SESSION_EVENT");
        // Only PUZZLE is left. Chess is blacklisted, other is not an advertiser, and RACER's 999
        // ms falls below the 1000 ms minimum.
        assertEquals(1, sessions.size());
        assertEquals(PUZZLE, sessions.get(0).getString("advertiserId"));
        assertEquals(1000, sessions.get(0).getLong("elapsedTime"));
    }

    @Test
    public void serviceStopsAfterTimeout() throws Exception {
        config.put("rewardingSvcTimeout", 30);
        startPublisher();
        ServiceController<RewardingService> svc = run(lastServiceIntent());
        // These two checks bracket the 30-second timeout: the service still runs at 29 s and has
        // stopped by 31 s, so rewardingSvcTimeout is read in seconds.
        advance(29_000);
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        advance(2_000);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test
    public void advertisersConfigParsesItsRules() throws Exception {
        // The shipped config holds "{base}" placeholders, which are replaced with a URL so the
        // text parses into valid URLs.
        JSONObject shipped = new JSONObject(config.toString().replace("{base}", "http://127.0.0.1/"));
        JSONObject json = new JSONObject();
        json.put("refreshInterval", 3600);
        json.put("installedAdvertisers", shipped.getJSONArray("installedAdvertisers"));
        json.put("advertisersQuery", shipped.getJSONObject("advertisersQuery"));
        AdvertisersConfig parsed = new AdvertisersConfig(json);
        // refreshInterval is given in seconds and read back in milliseconds: 3600 s becomes
        // 3_600_000 ms.
        assertEquals(3_600_000L, parsed.getRefreshInterval());
        assertEquals(1, parsed.getInstalledAdvertisers().size());
        assertEquals("com.example.chess", parsed.getInstalledAdvertisers().get(0).getApplicationId());
        assertEquals(3, parsed.getAdvertisersQuery().getAdvertisers().size());
        assertTrue(parsed.isSessionsEnabled());

        // The change goes through shipped only. The next assertion expects it to show in json,
        // which holds the same advertisersQuery object, since org.json stores put values as they
        // are.
        shipped.getJSONObject("advertisersQuery").put("details", new JSONArray("[\"STATE\"]"));
        assertFalse(new AdvertisersConfig(json).isSessionsEnabled());
        json.remove("advertisersQuery");
        assertFalse(new AdvertisersConfig(json).isSessionsEnabled());

        // A null JSON gives a config with sessions off and null for both lists, rather than an
        // exception.
        AdvertisersConfig none = new AdvertisersConfig(null);
        assertFalse(none.isSessionsEnabled());
        assertNull(none.getAdvertisersQuery());
        assertNull(none.getInstalledAdvertisers());
    }

    /**
     * Nothing before the min time, the max value after the max time, the interpolation from the
     * min value in between; each app paid once.
     */
    @Test
    public void serviceRewardFollowsTimeRule() throws Exception {
        startPublisher();
        Intent intent = lastServiceIntent();
        ServiceConfig sc = ServiceConfig.fromJson(intent.getStringExtra(EXTRA));
        Map<String, ServiceConfig.RewardConfig> ads = new HashMap<String, ServiceConfig.RewardConfig>();
        ads.put("a.early", new ServiceConfig.RewardConfig("a.early", 50, 5, 120_000, 60_000, false, true, false));
        ads.put("a.late", new ServiceConfig.RewardConfig("a.late", 50, 5, 1000, 0, false, true, false));
        // The numbers make max minus min equal the max time (3_601_000 - 1000 = 3_600_000), so
        // a.mid earns one point per millisecond past its 500 ms min time, plus its 1000 minimum.
        ads.put("a.mid", new ServiceConfig.RewardConfig("a.mid", 3_601_000, 1000, 3_600_000, 500, false, true, false));
        sc.setAdvertisers(ads);
        intent.putExtra(EXTRA, sc.toJson());
        long before = System.currentTimeMillis();
        run(intent);
        long started = System.currentTimeMillis();
        // After this wait more than 1000 ms have passed since the start. a.late is past its 1000
        // ms max time and earns the full 50, while a.early is still far below its 60_000 ms min
        // time and earns nothing.
        await(() -> System.currentTimeMillis() > started + 1000);
        installNow("a.early");
        installNow("a.late");
        long from = System.currentTimeMillis();
        installNow("a.mid");
        long to = System.currentTimeMillis();
        // The second install of a.late must not add a second claim.
        installNow("a.late");

        Map<String, Integer> points = new HashMap<String, Integer>();
        for (String url : pending().keySet()) {
            ClaimData data = claimData(url);
            // Map.put returns the previous value for the key, so null here proves that no app
            // appears twice among the stored claims.
            assertNull(points.put(data.getAppId(), data.getPoints()));
        }
        assertEquals(2, points.size());
        assertEquals(2, notifications().size());
        assertEquals(50, (int) points.get("a.late"));
        int mid = points.get("a.mid");
        // (time since start - min time) / max time * (max - min) + min, here time - 500 + 1000
        assertTrue("" + mid, mid >= from - started + 500 - 1 && mid <= to - before + 500 + 1);
    }
}
