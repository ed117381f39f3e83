/*
 * Base class for Robolectric tests that run the real DefaultPublisher against a BackendStub on a
 * local port. Each test's @Before loads the shipped configuration into config. startBackend serves
 * whatever config holds at that moment and writes the stub's address into the SDK's backend
 * preferences, so it must run before any publisher starts. startPublisher builds and starts the
 * publisher, then blocks in await, which keeps draining the main looper because the SDK's worker
 * thread delivers its callbacks there. The remaining helpers read back what the stub received,
 * grouped by request path. @After stops whatever was started.
 */
package com.cybeto.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.stub.BackendStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in on 127.0.0.1 with the shipped configuration, points the SDK at it and
 * drives the main looper while the SDK's worker thread answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Passed to every publisher started here. AppOfferStartTest also opens PublisherDatabaseHelper
     * with this key, so both read the same store.
     */
    protected static final String API_KEY = "test-api-key";

    protected Application app;
    /** The host app's activity, the context the publisher gets. */
    protected Activity activity;
    /**
     * Stays null until startBackend runs; startPublisher and tearDownBackend both check for that.
     */
    protected BackendStub backend;
    /** The shipped configuration; a test may change it before {@link #startBackend()}. */
    protected JSONObject config;
    /**
     * Set by startPublisher. After a test restarts the publisher, this field holds only the newest
     * instance.
     */
    protected DefaultPublisher publisher;

    @Before
    public void setUpBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the publisher gets a
        // live host activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The path is relative to the working directory. Tests may edit this object freely until
        // startBackend turns it into text.
        config = new JSONObject(read("stubs/backend/config.json"));
    }

    @After
    public void tearDownBackend() {
        // A publisher still in the NONE state is not stopped.
        if (publisher != null && publisher.getState() != DefaultPublisher.State.NONE) {
            publisher.stop();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    protected void startBackend() throws Exception {
        // The stub gets the text of config as it is now, so edits to config after this line never
        // reach the backend.
        backend = new BackendStub(config.toString(), read("stubs/backend/rewards.json"));
        // Port 0 is passed here; the address the stub actually serves is read back through
        // baseUrl() below.
        backend.start(0);
        // commit() writes synchronously, so the URL is stored before any publisher started
        // afterwards reads it.
        app.getSharedPreferences(Utils.BACKEND_PREFS, Context.MODE_PRIVATE).edit()
                .putString(Utils.BACKEND_URL_KEY, backend.baseUrl()).commit();
    }

    /** Starts a publisher as a host app does and waits until it is started. */
    protected DefaultPublisher startPublisher() throws Exception {
        // A test that did not call startBackend gets a backend with the unedited configuration.
        if (backend == null) {
            startBackend();
        }
        Feedback<Boolean> started = new Feedback<Boolean>();
        publisher = new DefaultPublisher();
        publisher.setContext(activity);
        publisher.setApiKey(API_KEY);
        publisher.start(started);
        // ended() is true on finish, cancel or error, so a failed start also returns here. Callers
        // check the publisher's state themselves.
        await(() -> started.ended());
        // Gives follow-on work posted during the start a chance to run before the test inspects
        // anything.
        idle();
        return publisher;
    }

    /** Runs the main looper until the condition holds, while the worker thread works. */
    protected static void await(BooleanSupplier condition) {
        // The 10-second deadline is wall-clock time, not the Robolectric clock that advance moves.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is drained before each check, because results reach the test only
            // once their posted callbacks run there. The 5 ms sleep leaves the worker thread time
            // to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued work on the worker and main threads finish. */
    protected static void idle() {
        // Twenty rounds of drain and 5 ms sleep, about 100 ms in total, with no condition checked.
        // Work that takes longer may still be pending afterwards, which is why tests use await
        // when they expect a result.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final drain picks up callbacks the worker posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the shared clock on, so that delayed tasks of every looper become due. */
    protected static void advance(long millis) {
        // idleFor runs main-looper tasks scheduled within the interval. idle() then lets the
        // worker thread react to them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    protected void install(String packageName) {
        // Only the package name and versionName are set; that minimal record is enough for the
        // package manager shadow to report the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** An entry of the configuration's "advertisers", to change before the backend starts. */
    protected JSONObject advertiser(String appId) throws Exception {
        // Returns the live entry inside config, so a put on the result changes what startBackend
        // later serves.
        JSONArray advertisers = config.getJSONArray("advertisers");
        for (int i = 0; i < advertisers.length(); i++) {
            if (advertisers.getJSONObject(i).getString("applicationId").equals(appId)) {
                return advertisers.getJSONObject(i);
            }
        }
        // An AssertionError whose message is the missing ID.
        throw new AssertionError(appId);
    }

    /** The events the backend received, of the given kind. */
    protected List<JSONObject> events(String kind) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Each events request body carries an events array. Matches are collected across all
        // batches in the order the stub recorded them.
        for (String body : backend.received("events")) {
            JSONArray events = new JSONObject(body).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (kind.equals(events.getJSONObject(i).getString("kind"))) {
                    found.add(events.getJSONObject(i));
                }
            }
        }
        return found;
    }

    /**
     * Every body the stub got on the given path, parsed in order.
     */
    protected List<JSONObject> received(String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (String body : backend.received(path)) {
            bodies.add(new JSONObject(body));
        }
        return bodies;
    }

    /** The URL of the next activity the SDK started, or null. */
    protected String nextStartedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity and null once none are left.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        return data == null ? intent.getPackage() : data.toString();
    }

    protected static String read(String path) throws Exception {
        // Decoded as UTF-8, relative to the working directory like the stub files above.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Records what a task told its feedback. */
    public static class Feedback<T> implements TaskFeedback<T> {
        public boolean started;
        public boolean cancelled;
        public boolean finished;
        public T value;
        public Exception error;
        /**
         * Every onResults call is appended, so intermediate results are kept in order. By
         * contrast, value holds only what onFinish passed.
         */
        public final List<T> results = new ArrayList<T>();

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        @Override
        public void onResults(T results) {
            this.results.add(results);
        }

        @Override
        public void onFinish(T value) {
            // value is stored before finished is set.
            this.value = value;
            finished = true;
        }

        @Override
        public void onError(Exception error) {
            this.error = error;
        }

        public boolean ended() {
            // Only terminal callbacks count; onStart and onResults leave it false.
            return cancelled || finished || error != null;
        }
    }
}
