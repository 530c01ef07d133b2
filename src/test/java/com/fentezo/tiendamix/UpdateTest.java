package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;

public class UpdateTest extends AppTest {
    /**
     * Lowercase hex SHA-256 of a file in the server's apk folder, built the same way the server
     * builds the digest it publishes in bootstrap.
     */
    private static String sha(String apk) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get("stubs", "server", "files", "apk", apk)))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The updater's error message, or null when the APK was verified. */
    private String failure(String url, String sha256, int versionCode) {
        // One-element arrays let the anonymous listener hand results back to the test thread. done
        // is set by both onReady and onError, so the wait ends either way, and a null message
        // means the APK verified.
        String[] message = {null};
        boolean[] done = {false};
        SecureAppUpdater.download(app, url, sha256, versionCode, new SecureAppUpdater.Listener() {
            @Override public void onProgress(int percent) {}
            @Override public void onReady(@NonNull SecureAppUpdater.Result result) { done[0] = true; }
            @Override public void onError(@NonNull String error) {
                message[0] = error;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return message[0];
    }

    @Test public void announcedUpdateReachesTheInstallerOrTheSettings() throws Exception {
        // The server adds this update to bootstrap only when its version_code is above the
        // version_code the app sends.
        server.store.put("update", announcedUpdate);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        start(new Intent());
        Intent installer = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.fentezo.tiendamix.files", installer.getData().getAuthority());
        // With installs from this app not allowed, a fresh start must open the unknown-sources
        // settings for this package instead of the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        start(new Intent());
        assertEquals("package:com.fentezo.tiendamix", awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
    }

    @Test public void updaterRefusesWhatItCannotVerify() throws Exception {
        String apk = "https://store.example/apk/TiendaMix-15.apk";
        String good = sha("TiendaMix-15.apk");
        // The digest comparison ignores case: the uppercased good hash still verifies.
        assertNull(failure(apk, good.toUpperCase(), 15));
        // A well-formed 64-digit digest that is not the file's is refused as not matching. Adding
        // a 65th digit fails the format check instead.
        assertTrue(failure(apk, "0".repeat(64), 15).contains("no coincide con la publicada"));
        assertTrue(failure(apk, good + "0", 15).contains("huella SHA-256 válida"));
        // 14 is refused as not above the current version. 16 is refused because the announced
        // versionCode must equal the version-15 APK's own.
        assertTrue(failure(apk, good, 14).contains("no es superior"));
        assertTrue(failure(apk, good, 16).contains("versionCode del APK no coincide"));
        // Correct digests for bad content: a file that is not an APK, and a version-15 APK signed
        // by a key other than the certificate Host installs as the app's signer.
        assertTrue(failure("https://store.example/apk/no-es-apk.apk", sha("no-es-apk.apk"), 15).contains("formato APK"));
        assertTrue(failure("https://store.example/apk/TiendaMix-15-otra-firma.apk", sha("TiendaMix-15-otra-firma.apk"), 15).contains("firma del APK no coincide"));
        // Both a folder other than /apk/ and plain http are refused with the same message.
        assertTrue(failure("https://store.example/docs/TiendaMix-15.apk", good, 15).contains("dentro de /apk/"));
        assertTrue(failure("http://store.example/apk/TiendaMix-15.apk", good, 15).contains("dentro de /apk/"));
    }
}
