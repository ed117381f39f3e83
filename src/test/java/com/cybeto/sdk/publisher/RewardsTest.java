package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.cybeto.sdk.SdkTestBase;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.service.RewardingService;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RewardsTest extends SdkTestBase {

    private static final String CHESS = "com.example.chess";
    private static final String PUZZLE = "com.example.puzzle";
    private static final String RACER = "com.example.racer";
    private static final String OTHER = "com.example.other";

    @Test
    public void claimLocalRewardGivesRewardOnce() throws Exception {
        install(CHESS);
        startPublisher();
        Uri uri = Uri.parse(claimUrl(CHESS, 150, false));

        Reward reward = claimLocal(uri).value;
        // 150 requested points are cut to 100, so the currency is 100 * 2 = 200.
        assertEquals(100, reward.getBee7Points()); // capped by maxCappedAmount
        assertEquals(200, reward.getVirtualCurrencyAmount()); // exchange rate 2
        assertTrue(reward.isCapped());
        assertEquals(1005, reward.getCampaignId());
        assertEquals("Chess", reward.getLocalizedName());
        assertEquals(backend.baseUrl() + "icon/chess-large.png", reward.getIconUrl(Reward.IconUrlSize.LARGE).toString());
        // Round-trips the reward through its JSON form; the currency, name and small icon URL must
        // survive.
        Reward back = new Reward(reward.toJson().toString());
        assertEquals(200, back.getVirtualCurrencyAmount());
        assertEquals("Chess", back.getLocalizedName());
        assertEquals(reward.getIconUrl(Reward.IconUrlSize.SMALL), back.getIconUrl(Reward.IconUrlSize.SMALL));

        // Claiming the same URI again must fail rather than pay twice.
        assertEquals("Already claimed data", claimLocal(uri).error.getMessage());

        // Only one REWARD_CLAIMED event may exist; its extra holds the capped points, not the 150
        // requested.
        JSONObject claimed = awaitEvents("REWARD_CLAIMED", 1).get(0);
        assertEquals(CHESS, claimed.getString("advertiserId"));
        assertEquals("100", claimed.getString("extra"));
        assertEquals("Already claimed data", awaitEvents("CLAIM_FAILED", 1).get(0).getString("message"));
    }

    @Test
    public void claimLocalRewardRefusals() throws Exception {
        install(RACER);
        install(OTHER);
        startPublisher();

        // The amount is changed after ClaimData built its JSON, so the payload no longer verifies
        // and the claim ends in a SignatureException.
        JSONObject tampered = new ClaimData(CHESS, app.getPackageName(), 10).toJson().put("amount", 90);
        assertTrue(claimLocal(Uri.parse(url("demoapp://reward", tampered.toString()))).error instanceof SignatureException);
        assertTrue(claimLocal(Uri.parse(claimUrl(PUZZLE, 10, false))).error instanceof ClaimRewardNotInstalledException);
        assertEquals("Advertiser disabled", claimLocal(Uri.parse(claimUrl("com.example.disabled", 10, false))).error.getMessage());
        assertEquals("Advertiser not configured", claimLocal(Uri.parse(claimUrl(OTHER, 10, false))).error.getMessage());
        // the racer pays only through the rewarding service
        assertTrue(claimLocal(Uri.parse(claimUrl(RACER, 10, false))).error instanceof ClaimRewardStrategyMismatchException);
        // A payload that is not JSON cancels the claim instead of reporting an error.
        assertTrue(claimLocal(Uri.parse(url("demoapp://reward", "not json"))).cancelled);

        // A publisher given a context but never started refuses claims with NotEnabledException.
        DefaultPublisher notStarted = new DefaultPublisher();
        notStarted.setContext(app);
        Feedback<Reward> refused = new Feedback<Reward>();
        notStarted.claimLocalReward(Uri.parse(claimUrl(RACER, 10, false)), refused);
        assertTrue(refused.error instanceof NotEnabledException);
    }

    @Test
    public void claimLocalRewardCancelledWithoutLocalSync() throws Exception {
        // Without LOCAL_SYNC among the strategies, a local claim is cancelled even for an
        // installed, configured advertiser.
        config.put("rewardStrategies", new JSONArray("[\"LOCAL_ASYNC\", \"SERVER_ASYNC\"]"));
        install(CHESS);
        startPublisher();
        assertTrue(claimLocal(Uri.parse(claimUrl(CHESS, 10, false))).cancelled);
    }

    @Test
    public void claimRewardCollectsEverySource() throws Exception {
        install(CHESS);
        install(PUZZLE);
        install(RACER);
        startPublisher();
        long now = System.currentTimeMillis();
        SharedPreferences claimedPrefs = prefs("claimedRewards");
        // "expired" holds a timestamp of 1 ms, far in the past, so the pass must prune it;
        // "recent" holds now and must survive.
        claimedPrefs.edit().putLong("expired", 1L).putLong("recent", now).commit();
        SharedPreferences pending = prefs("pendingRewards");
        // the service's key is stored next to an async one; each strategy leaves the other's key
        pending.edit().putLong(claimUrl(PUZZLE, 30, false), now).putLong(claimUrl(RACER, 40, false), now).commit();

        Feedback<RewardCollection> claim = claimAll(claimUrl(CHESS, 20, false));
        assertTrue(claim.finished);
        // Four sources report results, but they merge per app into three rewards.
        assertEquals(4, claim.results.size()); // the URI, the service, the async and the server batch
        Map<String, Reward> rewards = byApp(claim.value);
        assertEquals(3, rewards.size());
        // CHESS adds the URI's 20 points to the server batch's 30: 50 points, which at rate 2 give
        // 100 currency.
        assertEquals(50, rewards.get(CHESS).getBee7Points()); // 20 from the URI, 30 from the server
        assertEquals(100, rewards.get(CHESS).getVirtualCurrencyAmount());
        assertEquals(30, rewards.get(PUZZLE).getBee7Points());
        assertEquals(40, rewards.get(RACER).getBee7Points());
        // Both pending keys are consumed, the one paid by the service and the one paid
        // asynchronously.
        assertTrue(pending.getAll().isEmpty());
        Map<String, ?> claimed = claimedPrefs.getAll();
        assertFalse(claimed.containsKey("expired"));
        assertTrue(claimed.containsKey("recent"));
        // Four entries remain: "recent" plus three written by this pass, with "expired" gone.
        assertEquals(4, claimed.size());
        awaitEvents("REWARD_CLAIMED", 4);

        // With pending keys, clicks and server rewards all used up, a bare pass is cancelled.
        assertTrue(claimAll(null).cancelled); // nothing left
    }

    @Test
    public void rewardingClickPointsByClickAge() throws Exception {
        advertiser(PUZZLE).put("clickRewardMinTimeSecs", 5).put("clickRewardMaxTimeSecs", 15);
        install(PUZZLE);
        startPublisher();

        long before = System.currentTimeMillis();
        click(PUZZLE);
        ageClicks(10000);
        // The click is 10 s old against a 5–15 s window, so the expected points are 10 + (10 - 5)
        // / (15 - 5) * 100 = 60.
        int points = byApp(claimAll(null).value).get(PUZZLE).getBee7Points();
        // 10 + (age - min time) / (max time - min time) * (110 - 10), the age being 10 s and the real time the pass took
        long took = System.currentTimeMillis() - before;
        // The upper bound adds the real elapsed time to the 5000 ms past the minimum, over the
        // 10000 ms window.
        assertTrue(String.valueOf(points), points >= 60 && points <= 10 + (5000 + took) * 100 / 10000);

        click(PUZZLE);
        ageClicks(20000);
        Reward max = byApp(claimAll(null).value).get(PUZZLE);
        // At 20 s the click is past the 15 s maximum, so it pays the full 110 points, or 220
        // currency.
        assertEquals(110, max.getBee7Points()); // older than the max time: the max points
        assertEquals(220, max.getVirtualCurrencyAmount());

        click(PUZZLE);
        assertTrue(claimAll(null).cancelled); // younger than the min time: nothing, and the click is gone
        ageClicks(20000);
        assertTrue(claimAll(null).cancelled);
    }

    @Test
    public void serviceClicksDroppedWhileServiceRuns() throws Exception {
        JSONObject racer = advertiser(RACER);
        racer.put("rewardStrategies", new JSONArray("[\"LOCAL_REWARDING_CLICK_SVC\", \"LOCAL_REWARDING_CLICK\"]"))
                .put("clickRewardMinValue", 10).put("clickRewardMaxValue", 110)
                .put("clickRewardMinTimeSecs", 1).put("clickRewardMaxTimeSecs", 11);
        install(RACER);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, RewardingService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Listing RewardingService as running makes the service-click strategy apply, so the local
        // click is dropped instead of paid.
        shadowOf(manager).setServices(Collections.singletonList(service));
        startPublisher();

        click(RACER);
        ageClicks(20000);
        assertTrue(claimAll(null).cancelled);

        // Once the service is no longer listed, resume lets the next click be paid locally: 110
        // points after 20 s against an 11 s maximum.
        shadowOf(manager).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
        publisher.resume();
        click(RACER);
        ageClicks(20000);
        assertEquals(110, byApp(claimAll(null).value).get(RACER).getBee7Points());
    }

    @Test
    public void exchangeRateFloorAndHiddenRewards() throws Exception {
        // At rate 0.0625 one currency unit costs 1 / 0.0625 = 16 points.
        config.put("exchangeRate", 0.0625);
        advertiser(PUZZLE).put("clickRewardMaxValue", 10);
        install(CHESS);
        install(PUZZLE);
        install(OTHER);
        startPublisher();

        // a hidden reward needs no configured advertiser; its currency is at least 1
        Reward hidden = claimLocal(Uri.parse(claimUrl(OTHER, 5, true))).value;
        assertTrue(hidden.isHidden());
        assertEquals(1, hidden.getVirtualCurrencyAmount());
        assertEquals(16, hidden.getBee7Points()); // the points one unit costs
        Reward hiddenCapped = claimLocal(Uri.parse(claimUrl(OTHER, 150, true))).value;
        // 150 is capped at 100 points; 100 * 0.0625 = 6.25 gives 6 units.
        assertEquals(100, hiddenCapped.getBee7Points());
        assertEquals(6, hiddenCapped.getVirtualCurrencyAmount());

        Reward sync = claimLocal(Uri.parse(claimUrl(CHESS, 5, false))).value;
        assertFalse(sync.isHidden());
        assertEquals(5, sync.getBee7Points());
        // 5 * 0.0625 = 0.3125 gives 0 units here, since no minimum is applied.
        assertEquals(0, sync.getVirtualCurrencyAmount()); // no floor for a sync claim

        click(PUZZLE);
        ageClicks(20000);
        Reward click = byApp(claimAll(null).value).get(PUZZLE);
        // The click's maximum of 10 points gives 0.625 units, raised to 1 unit and 16 points as
        // for hidden rewards.
        assertEquals(1, click.getVirtualCurrencyAmount());
        assertEquals(16, click.getBee7Points());
    }

    @Test
    public void alreadyClaimedAndNotInstalled() throws Exception {
        install(CHESS);
        startPublisher();
        // An empty server batch leaves the pending keys and the URI as the only sources.
        backend.setRewards("{}");
        String before = claimUrl(CHESS, 10, false);
        // The first claim marks this URI as claimed, so passing it again in the pass below must
        // fail.
        assertTrue(claimLocal(Uri.parse(before)).finished);
        // one claim under two keys: paid once in a pass
        String twice = new ClaimData(CHESS, app.getPackageName(), 20).toJson().toString();
        long now = System.currentTimeMillis();
        prefs("pendingRewards").edit().putLong(url("demoapp://a", twice), now).putLong(url("demoapp://b", twice), now)
                .putLong(claimUrl(PUZZLE, 30, false), now).commit();

        // Of the three URIs, only one of the duplicated CHESS keys pays 20 points; the earlier URI
        // fails as already claimed and PUZZLE fails as not installed.
        Feedback<RewardCollection> claim = claimAll(before);
        Map<String, Reward> rewards = byApp(claim.value);
        assertEquals(1, rewards.size());
        assertEquals(20, rewards.get(CHESS).getBee7Points());
        assertTrue(prefs("pendingRewards").getAll().isEmpty());

        List<JSONObject> failed = awaitEvents("CLAIM_FAILED", 2);
        List<String> messages = new ArrayList<String>();
        for (JSONObject event : failed) {
            messages.add(event.getString("message"));
        }
        Collections.sort(messages);
        assertEquals("[Advertiser not installed, Already claimed data]", messages.toString());
        // One REWARD_CLAIMED comes from the first local claim and one from the pass.
        assertEquals(2, awaitEvents("REWARD_CLAIMED", 2).size());
    }

    private String claimUrl(String appId, int points, boolean hidden) throws Exception {
        // The ClaimData is signed for the host's package; "hidden" is added to its JSON
        // afterwards.
        JSONObject json = new ClaimData(appId, app.getPackageName(), points).toJson().put("hidden", hidden);
        return url("demoapp://reward", json.toString());
    }

    private static String url(String start, String data) {
        // NO_WRAP keeps line breaks out of the query value; the payload is encoded as UTF-8 first.
        return Uri.parse(start).buildUpon().appendQueryParameter(ClaimData.URI_QUERY_FIELD,
                Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).build().toString();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private Feedback<Reward> claimLocal(Uri uri) {
        Feedback<Reward> feedback = new Feedback<Reward>();
        publisher.claimLocalReward(uri, feedback);
        // claimLocalReward reports through the Feedback, possibly on another thread, so the helper
        // blocks until it ends.
        await(feedback::ended);
        return feedback;
    }

    /** Claims everything, past the rewarding service's delay. */
    private Feedback<RewardCollection> claimAll(String uri) {
        Feedback<RewardCollection> feedback = new Feedback<RewardCollection>();
        publisher.claimReward(uri == null ? null : Uri.parse(uri), feedback);
        // The clock is advanced before waiting, because otherwise the delayed work would never run
        // and the Feedback would not end.
        advance(601000);
        await(feedback::ended);
        return feedback;
    }

    private static Map<String, Reward> byApp(RewardCollection rewards) {
        Map<String, Reward> byApp = new HashMap<String, Reward>();
        // Later rewards for the same app overwrite earlier ones, so callers expect one reward per
        // app.
        for (Reward reward : rewards.getRewards()) {
            byApp.put(reward.getAppId(), reward);
        }
        return byApp;
    }

    private void click(String appId) {
        publisher.lastClickTime = -1;
        Feedback<Void> started = new Feedback<Void>();
        publisher.startAppOffer(appId, started);
        await(started::ended);
    }

    /** Moves the stored rewarding clicks back in time. */
    private void ageClicks(long millis) {
        PublisherDatabaseHelper helper = new PublisherDatabaseHelper(app, API_KEY);
        // Subtracting from every stored click makes all of them look that much older, which drives
        // the click-age rules without waiting in real time.
        helper.getWritableDatabase().execSQL("UPDATE rewarding_clicks SET click_time = click_time - ?", new Object[] {millis});
        helper.close();
    }

    private List<JSONObject> awaitEvents(String kind, int count) throws Exception {
        // Checked exceptions from events are rethrown as AssertionError, since the wait condition
        // cannot throw them.
        await(() -> {
            try {
                return events(kind).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // After the threshold is reached, idling lets any late events arrive, so the exact count
        // below also catches extra events.
        idle();
        List<JSONObject> found = events(kind);
        assertEquals(count, found.size());
        return found;
    }
}
