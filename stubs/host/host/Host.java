/*
 * The host's part of a run under Robolectric, which stands in for the device: what the device and
 * the store would have ready before the app starts (the Keystore stand-in, the store's stand-in
 * server, WorkManager initialised as the app's startup provider would), and a main looper that
 * runs until something the app does has happened.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

public final class Host {
    private Host() {}

    public static StoreServer prepare() throws Exception {
        InMemoryAndroidKeyStore.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return StoreServer.start();
    }

    /** Runs the main looper until the condition holds; false after 10 seconds. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
