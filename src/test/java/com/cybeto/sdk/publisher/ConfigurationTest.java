/*
 * Checks PublisherConfiguration parsing and AppOffersModelImpl updates directly, without starting
 * a publisher. parse replaces the {base} placeholder in the shipped JSON with a fixed local URL
 * before constructing a configuration. assertRejected expects construction to throw a given
 * exception type. The model test feeds successive parsed configurations and inspects each returned
 * event's added, changed and removed sets.
 */
package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cybeto.sdk.SdkTestBase;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelEvent;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelImpl;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules the start rests on: parsing the configuration, and updating the app offers model
 * from it.
 */
public class ConfigurationTest extends SdkTestBase {

    private PublisherConfiguration parse(JSONObject json) throws Exception {
        // The replacement runs on the whole JSON text; the current time is passed as the
        // configuration's timestamp.
        return new PublisherConfiguration(app, new JSONObject(json.toString().replace("{base}", "http://127.0.0.1/")),
                System.currentTimeMillis());
    }

    private void assertRejected(JSONObject json, Class<? extends Exception> expected) {
        try {
            parse(json);
            // fail throws AssertionError, an Error rather than an Exception, so the catch below
            // does not swallow it when parsing unexpectedly succeeds.
            fail("accepted " + json);
        } catch (Exception e) {
            // The message names the exception actually thrown, should its type be wrong.
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }

    @Test
    public void requiredKeysAndDisabledPublisher() throws Exception {
        // Each required key is removed from a fresh copy, so only one key is missing at a time,
        // and each absence must raise JSONException.
        for (String key : new String[] {"enabled", "maxCappedAmount", "serverRewardsEnabled", "localAsyncRewardsEnabled"}) {
            JSONObject json = new JSONObject(config.toString());
            json.remove(key);
            assertRejected(json, JSONException.class);
        }

        // A disabled configuration needs none of those keys. The test expects the listed event
        // group to be ignored, no advertisers and no query, while a game wall configuration is
        // still present.
        PublisherConfiguration disabled = parse(new JSONObject().put("enabled", false).put("disabledReason", "blocked")
                .put("activeEventGroups", new JSONArray().put("EVENTS")));
        assertFalse(disabled.isEnabled());
        assertEquals("blocked", disabled.getDisabledReason());
        assertTrue(disabled.getAdvertisers().isEmpty());
        assertTrue(disabled.getActiveEventGroups().isEmpty());
        assertNull(disabled.getAdvertisersQuery());
        assertNotNull(disabled.getGameWallConfiguration());
    }

    @Test
    public void visibleAdvertiserNeedsHttpClickUrl() throws Exception {
        // A non-http scheme is rejected with IllegalArgumentException, and a missing click URL
        // with MalformedURLException.
        advertiser("com.example.puzzle").put("clickUrl", "ftp://127.0.0.1/click");
        assertRejected(config, IllegalArgumentException.class);
        advertiser("com.example.puzzle").remove("clickUrl");
        assertRejected(config, MalformedURLException.class);

        // a hidden advertiser needs none
        assertNull(parse(config.put("advertisers", new JSONArray().put(advertiser("com.example.hidden"))))
                .getAdvertisers().get(0).getClickUrl());
    }

    @Test
    public void userRatingRoundsToHalves() throws Exception {
        // Each pair is input, then expected value: 3.1 gives 3.0, 3.4 gives 3.5, 3.8 gives 4.0 and
        // 0.1 gives 0.0, which is nearest-half rounding.
        double[][] cases = {{3.1, 3.0}, {3.4, 3.5}, {3.8, 4.0}, {4.0, 4.0}, {0.1, 0.0}};
        for (double[] c : cases) {
            advertiser("com.example.puzzle").put("userRatings", c[0]);
            // get(0) is the puzzle advertiser, the first entry in the shipped list.
            assertEquals(c[1], parse(config).getAdvertisers().get(0).getUserRatings(), 0.0);
        }
        advertiser("com.example.puzzle").remove("userRatings");
        // A missing rating parses as -1.
        assertEquals(-1, parse(config).getAdvertisers().get(0).getUserRatings(), 0.0);
    }

    private static Set<String> ids(Set<AppOffer> offers) {
        Set<String> ids = new HashSet<String>();
        for (AppOffer offer : offers) {
            ids.add(offer.getId());
        }
        return ids;
    }

    @Test
    public void modelUpdateAddsRemovesChangesAndExpires() throws Exception {
        install("com.example.chess");
        // A model on its own, given the activity so it can see the installed chess package.
        AppOffersModelImpl model = new AppOffersModelImpl();
        model.setContext(activity);

        // The first update adds all four, including installed chess and the hidden advertiser.
        AppOffersModelEvent first = model.updateConfiguration(parse(config), null);
        assertEquals(new HashSet<String>(Arrays.asList("com.example.chess", "com.example.puzzle", "com.example.racer",
                "com.example.hidden")), ids(first.getAdded()));
        // An identical configuration yields a null event rather than an empty one.
        assertNull(model.updateConfiguration(parse(config), null));

        // renamed, dropped, disabled, and a pending offer whose click expired
        advertiser("com.example.racer").put("name", "Racer 2");
        config.getJSONArray("disabledAdvertisers").put("com.example.hidden");
        advertiser("com.example.puzzle").put("clickOccurred", true).put("clickExpirationTime", 1000);
        // Emptying installedAdvertisers is what removes chess in the next update.
        config.put("installedAdvertisers", new JSONArray());
        AppOffersModelEvent second = model.updateConfiguration(parse(config), null);
        // Only the renamed racer counts as changed.
        assertEquals(new HashSet<String>(Arrays.asList("com.example.racer")), ids(second.getChanged()));
        assertEquals(new HashSet<String>(Arrays.asList("com.example.chess", "com.example.hidden")), ids(second.getRemoved()));
        // the expired pending offer goes at the next read
        assertNull(model.getCurrentAppOffer("com.example.puzzle"));
        // Racer is the only offer left.
        assertEquals(1, model.getAppOffersSize());
    }
}
