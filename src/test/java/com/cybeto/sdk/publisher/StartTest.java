package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cybeto.sdk.SdkTestBase;
import com.cybeto.sdk.publisher.GameWallConfiguration.LayoutType;
import com.cybeto.sdk.publisher.GameWallConfiguration.UnitType;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel.AppOffersState;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelEvent;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelListener;
import com.cybeto.sdk.service.RewardingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Start, lifecycle, the app offers model and the fetch settings, through DefaultPublisher as a
 * host app calls it, against the backend stand-in.
 */
public class StartTest extends SdkTestBase {

    /**
     * Filled by modelListener; JUnit creates a fresh instance per test, so every test starts with
     * an empty list.
     */
    private final List<AppOffersModelEvent> modelEvents = new ArrayList<AppOffersModelEvent>();
    private final AppOffersModelListener modelListener = new AppOffersModelListener() {
        @Override
        public void onAppOffersChange(AppOffersModelEvent event) {
            modelEvents.add(event);
        }
    };

    /**
     * Keeps the model's order so ordering can be asserted.
     */
    private static List<String> ids(List<AppOffer> offers) {
        List<String> ids = new ArrayList<String>();
        for (AppOffer offer : offers) {
            ids.add(offer.getId());
        }
        return ids;
    }

    @Test
    public void startFetchesConfigurationThenFindsItStored() throws Exception {
        // The installed package is not a configured advertiser, so the config request reports no
        // installed advertisers.
        install("com.example.puzzle.unrelated");
        final List<Boolean> enableChanges = new ArrayList<Boolean>();
        startBackend();
        publisher = new DefaultPublisher();
        publisher.setContext(activity);
        publisher.setApiKey(API_KEY);
        publisher.setOnEnableChangeListener(enabled -> enableChanges.add(enabled));
        // The listener is added before start so the initial population of offers is captured as
        // the one event.
        publisher.getAppOffersModel().addAppOffersModelListener(modelListener);
        Feedback<Boolean> started = new Feedback<Boolean>();
        publisher.start(started);
        await(() -> started.ended());

        assertEquals(Boolean.TRUE, started.value);
        assertEquals(DefaultPublisher.State.STARTED, publisher.getState());
        assertTrue(publisher.isEnabled());
        assertEquals(Arrays.asList(true), enableChanges);
        assertTrue(publisher.getAdvertisingId().length() > 0);

        JSONObject request = received("config").get(0);
        assertEquals(publisher.getAdvertisingId(), request.getString("advertisingId"));
        // The first fetch sends timestamp 0 and no age-gate flag, since nothing is stored yet.
        assertEquals(0, request.getLong("configTimestamp"));
        assertEquals(0, request.getJSONArray("installedAdvertisers").length());
        assertFalse(request.has("ageGatePassed"));

        assertEquals(1, modelEvents.size());
        List<String> added = new ArrayList<String>();
        for (AppOffer offer : modelEvents.get(0).getAdded()) {
            added.add(offer.getId());
        }
        assertTrue(added.containsAll(Arrays.asList("com.example.puzzle", "com.example.racer", "com.example.hidden")));
        // The disabled advertiser is kept out of the model, which leaves three offers.
        assertFalse(added.contains("com.example.disabled"));
        assertEquals(3, publisher.getAppOffersModel().getAppOffersSize());

        // Start launches RewardingService with a JSON configuration in an intent extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RewardingService.class.getName(), service.getComponent().getClassName());
        JSONObject serviceConfig = new JSONObject(service.getStringExtra("com.cybeto.sdk.service.RewardingConfiguration"));
        assertTrue(serviceConfig.getBoolean("enabled"));
        assertEquals(app.getPackageName(), serviceConfig.getString("id"));
        assertEquals("demoapp://reward", serviceConfig.getString("startUri"));

        // the next start in the same app finds the stored configuration, even with the backend down
        idle();
        publisher.stop();
        backend.stop();
        publisher = new DefaultPublisher();
        publisher.setContext(activity);
        publisher.setApiKey(API_KEY);
        Feedback<Boolean> restarted = new Feedback<Boolean>();
        publisher.start(restarted);
        await(() -> restarted.ended());
        assertEquals(Boolean.TRUE, restarted.value);
        assertEquals(DefaultPublisher.State.STARTED, publisher.getState());
        assertEquals(3, publisher.getAppOffersModel().getAppOffersSize());
    }

    @Test
    public void backendDownFailsStartAndResumeRetries() throws Exception {
        startBackend();
        // Pulls the port from a base URL ending in ":port/", so "…:8080/" gives "8080" and the
        // backend can come back on the same address.
        int port = Integer.parseInt(backend.baseUrl().replaceAll(".*:(\\d+)/$", "$1"));
        backend.stop();

        publisher = new DefaultPublisher();
        publisher.setContext(activity);
        publisher.setApiKey(API_KEY);
        Feedback<Boolean> started = new Feedback<Boolean>();
        publisher.start(started);
        await(() -> started.ended());
        assertNotNull(started.error);
        assertEquals(DefaultPublisher.State.START_FAILED, publisher.getState());
        assertFalse(publisher.isEnabled());

        backend.start(port);
        // Resume retries the failed start; the state moves to STARTED once the backend answers.
        publisher.resume();
        await(() -> publisher.getState() == DefaultPublisher.State.STARTED);
        assertTrue(publisher.isEnabled());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        install("com.example.chess");
        startPublisher();
        // Fetch count after start, to detect refetches later.
        int fetches = backend.received("config").size();

        publisher.pause();
        // Pausing reports the session, seen as one APP_SESSION event.
        await(() -> !backend.received("events").isEmpty());
        assertEquals(1, events("APP_SESSION").size());

        // nothing changed and nothing is due: no fetch
        publisher.resume();
        idle();
        assertEquals(fetches, backend.received("config").size());
        assertEquals(1, events("SESSION_RESUME").size());

        // an advertiser got installed: the model is updated and the configuration refetched
        install("com.example.puzzle");
        // The newly installed advertiser changes the install set, so this resume refetches and the
        // offer shows as NOT_CONNECTED.
        publisher.resume();
        await(() -> backend.received("config").size() > fetches);
        assertEquals(AppOffer.State.NOT_CONNECTED, publisher.getAppOffersModel().getCurrentAppOffer("com.example.puzzle").getState());

        publisher.stop();
        // After stop, no AppInfoReceiver may remain registered.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof AppInfoReceiver);
        }
        publisher = null;
    }

    @Test
    public void appOffersModelFiltersOrdersAndListens() throws Exception {
        // Marking a click makes puzzle pending install; chess is installed so connected, and racer
        // is not connected.
        advertiser("com.example.puzzle").put("clickOccurred", true);
        install("com.example.chess");
        startPublisher();
        AppOffersModel model = publisher.getAppOffersModel();

        assertTrue(model.hasAnyAppOffers());
        assertEquals(4, model.getAppOffersSize());
        // The hidden offer appears only in the ANY listing and in none of the state-filtered ones.
        assertEquals(Arrays.asList("com.example.chess", "com.example.puzzle", "com.example.racer", "com.example.hidden"),
                ids(model.getCurrentOrderedAppOffers(AppOffersState.ANY)));
        assertEquals(Arrays.asList("com.example.racer"), ids(model.getCurrentOrderedAppOffers(AppOffersState.NOT_CONNECTED_ONLY)));
        assertEquals(Arrays.asList("com.example.puzzle"), ids(model.getCurrentOrderedAppOffers(AppOffersState.PENDING_INSTALL_ONLY)));
        assertEquals(Arrays.asList("com.example.chess"), ids(model.getCurrentOrderedAppOffers(AppOffersState.CONNECTED_ONLY)));
        assertEquals(Arrays.asList("com.example.puzzle", "com.example.racer"),
                ids(model.getCurrentOrderedAppOffers(AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL)));
        assertEquals(Arrays.asList("com.example.chess", "com.example.puzzle"),
                ids(model.getCurrentOrderedAppOffers(AppOffersState.CONNECTED_AND_PENDING_INSTALL)));
        assertEquals(Arrays.asList("com.example.chess", "com.example.racer"),
                ids(model.getCurrentOrderedAppOffers(AppOffersState.NOT_PENDING_INSTALL)));
        JSONArray json = model.getCurrentOrderedJsonAppOffers(AppOffersState.CONNECTED_ONLY);
        assertEquals("com.example.chess", json.getJSONObject(0).getString("id"));

        assertEquals("com.example.racer", model.getCurrentAppOffer("com.example.racer").getId());
        assertNull(model.getCurrentAppOffer("com.example.disabled"));

        assertEquals(GameWallConfiguration.VideoPrequalType.INLINE, model.getVideoPrequalificationType());
        assertEquals(GameWallConfiguration.VideoButtonPosition.RIGHT, model.getVideoButtonPosition());
        assertEquals(Arrays.asList(UnitType.ICON, UnitType.BANNER), model.getLayoutUnitTypeMap().get(LayoutType.LIST));
        assertEquals(3000, model.getGameWallConfiguration().getRedirectingTimeout());

        // the pending offer's app got installed
        install("com.example.puzzle");
        // checkOffersState re-reads install state, turning the pending puzzle offer into
        // CONNECTED.
        model.checkOffersState();
        assertEquals(AppOffer.State.CONNECTED, model.getCurrentAppOffer("com.example.puzzle").getState());

        // listeners: told while added, not after removal
        model.addAppOffersModelListener(modelListener);
        // A new configuration timestamp plus a changed test variant triggers a refetch that
        // changes the model once.
        backend.setConfig(config.put("configurationTimestamp", 2).toString());
        publisher.setTestVariant("B");
        await(() -> modelEvents.size() == 1);
        model.removeAppOffersModelListener(modelListener);
        // The second change also refetches, but the listener is gone, so the event count must stay
        // at 1.
        backend.setConfig(config.put("configurationTimestamp", 3).toString());
        publisher.setTestVariant("C");
        await(() -> backend.received("config").size() >= 4);
        idle();
        assertEquals(1, modelEvents.size());
    }

    @Test
    public void ageGateAndTestVariantAreStoredSentAndRefetchOnlyOnChange() throws Exception {
        startPublisher();
        int fetches = backend.received("config").size();

        publisher.setAgeGate(true);
        await(() -> backend.received("config").size() > fetches);
        idle();
        // The age gate is kept in preferences and sent with the next fetch.
        assertTrue(app.getSharedPreferences("bee7AgeGate", Context.MODE_PRIVATE).getBoolean("hasPassed", false));
        assertTrue(received("config").get(fetches).getBoolean("ageGatePassed"));

        int afterAgeGate = backend.received("config").size();
        publisher.setTestVariant("B");
        await(() -> backend.received("config").size() > afterAgeGate);
        idle();
        JSONObject request = received("config").get(afterAgeGate);
        assertEquals("B", request.getString("testVariant"));
        // The stored age gate is still sent alongside the test variant.
        assertTrue(request.getBoolean("ageGatePassed"));

        int afterVariant = backend.received("config").size();
        // Setting the same values again must not refetch.
        publisher.setAgeGate(true);
        publisher.setTestVariant("B");
        idle();
        assertEquals(afterVariant, backend.received("config").size());
    }

    @Test
    public void reportingIdListenerToldOfChangedReportingId() throws Exception {
        // The backend reports a changed reporting ID, so start must call the listener with
        // "reporting-2@1234".
        config.put("reportingId", "reporting-2").put("reportingIdTs", 1234).put("reportingIdChanged", true);
        startBackend();
        final List<String> told = new ArrayList<String>();
        publisher = new DefaultPublisher();
        publisher.setContext(activity);
        publisher.setApiKey(API_KEY);
        publisher.setOnReportingIdChangeListener((id, ts) -> told.add(id + "@" + ts));
        Feedback<Boolean> started = new Feedback<Boolean>();
        publisher.start(started);
        await(() -> started.ended());
        assertEquals(Arrays.asList("reporting-2@1234"), told);
    }
}
