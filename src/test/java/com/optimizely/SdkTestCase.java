/*
 * Base for the Robolectric tests. Each test runs in HostApplication, which has already started the
 * SDK, and shares the Optimizely singleton and the storage of that application. until gives the
 * tests a way to wait for work that finishes off the test thread.
 */
package com.optimizely;

import android.app.Application;
import android.os.Looper;

import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import host.HostApplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The example host app, whose onCreate starts the SDK, runs each test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public abstract class SdkTestCase {
    /**
     * The same singleton that the host app's onCreate started, so tests act on the running SDK.
     */
    final Optimizely optimizely = Optimizely.sharedInstance();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static OptimizelyStorage storage() {
        return OptimizelyStorageFactory.getStorageInstance(app());
    }

    /** Starts the SDK anew with this mode saved, as the app's next launch does. */
    void launchIn(Optimizely.OptimizelyRunningMode runningMode) {
        optimizely.stopOptimizely();
        storage().setRunningMode(runningMode);
        Optimizely.startOptimizely("token", app());
    }

    /**
     * Polls the condition at most 200 times, idling the main looper and then sleeping 50 ms each
     * time. That gives about 200 × 50 ms = 10 s before the test fails with "timed out".
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 200);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
