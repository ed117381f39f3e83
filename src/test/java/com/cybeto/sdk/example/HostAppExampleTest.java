/*
 * Runs the host-app integration path end to end without SdkTestBase. It loads the stub from the
 * two JSON files and stores its URL in the SDK's preferences. It then starts a publisher whose
 * anonymous feedback prints the enabled flag and every current offer on finish. The main looper is
 * spun until a terminal callback sets done, and only then are isEnabled checked and both publisher
 * and stub stopped.
 */
package com.cybeto.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel.AppOffersState;
import com.cybeto.stub.BackendStub;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: the host app's part, run under Robolectric against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExampleTest {

    /**
     * Set by onFinish, onCancel and onError; read by the polling loop below.
     */
    private boolean done;

    @Test
    public void hostAppStartsAndReadsOffers() throws Exception {
        BackendStub backend = BackendStub.fromFiles(Paths.get("stubs/backend/config.json"), Paths.get("stubs/backend/rewards.json"));
        // As in SdkTestBase, the address actually served is read back through baseUrl() when
        // stored below.
        backend.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the host app's part
        activity.getSharedPreferences(Utils.BACKEND_PREFS, Context.MODE_PRIVATE).edit()
                .putString(Utils.BACKEND_URL_KEY, backend.baseUrl()).commit();
        final DefaultPublisher publisher = new DefaultPublisher();
        publisher.setContext(activity);
        publisher.setApiKey("demo-api-key");
        // onStart and onResults do nothing. Every other callback sets done, so an error or cancel
        // also ends the loop, and the isEnabled assertion then decides the outcome.
        publisher.start(new TaskFeedback<Boolean>() {
            public void onStart() { }
            public void onCancel() { done = true; }
            public void onResults(Boolean result) { }
            public void onError(Exception e) { done = true; }
            public void onFinish(Boolean enabled) {
                System.out.println("started, enabled=" + enabled);
                // ANY asks for offers in every state, in the model's order.
                for (AppOffer offer : publisher.getAppOffersModel().getCurrentOrderedAppOffers(AppOffersState.ANY)) {
                    System.out.println(offer.getId() + " " + offer.getLocalizedName() + " " + offer.getState());
                }
                done = true;
            }
        });

        // Unlike SdkTestBase.await, this loop has no deadline. It ends only when one of the
        // callbacks above sets done, and callbacks run only when the main looper is drained.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(publisher.isEnabled());
        publisher.stop();
        backend.stop();
    }
}
