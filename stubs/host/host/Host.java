/*
 * The host's part of a run under Robolectric, which stands in for the device: what the device and
 * the store would have ready before the app starts (the Keystore stand-in, the store's stand-in
 * server, WorkManager initialised as the app's startup provider would, the installed app's signing
 * certificate), a page's file field as the WebView reports it, and a main looper that runs until
 * something the app does has happened.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebChromeClient.FileChooserParams;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import storestub.StoreServer;

public final class Host {
    private Host() {}

    public static StoreServer prepare() throws Exception {
        InMemoryAndroidKeyStore.install();
        WorkManagerTestInitHelper.closeWorkDatabase();
        // Workers run on a background thread, as on a device; WorkManager's own bookkeeping runs inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(new SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        installAppSigner();
        // Each run is a fresh app process: FileProvider's cached roots point at an earlier data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return StoreServer.start();
    }

    /** The installed app's signing certificate, as the device knows it (app-signer.der beside this file). */
    private static void installAppSigner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature signer = new Signature(Files.readAllBytes(Paths.get("stubs", "host", "app-signer.der")));
        info.signingInfo = new SigningInfo(new SigningDetails(new Signature[]{signer}, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3));
    }

    /** What the WebView hands the app's file chooser when a page's {@code <input type="file">} is tapped. */
    public static FileChooserParams fileField(int mode) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{""}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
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
