/*
 * Downloads an app update package on a background thread and checks it before it is handed to the
 * system installer. download queues perform on a single-thread executor. perform first validates
 * the SHA-256 string, the expected version code and the URL. It then follows up to three redirects
 * by hand, re-checking each target with isTrustedApkUrl, and streams the body into the cache while
 * hashing it. Next it verifies the hash, the file header, the package name, the version code and
 * the signer set, deleting the file when one of these checks fails. Progress, the Result or an
 * error message reach the Listener on the main thread, after which canRequestInstall,
 * unknownSourcesSettings and launchInstaller let the caller open the installer for Result.file.
 */
package com.fentezo.tiendamix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SecureAppUpdater {
    /**
     * A single worker runs downloads one at a time in submission order, so two requests for the
     * same version never write the same output file at once.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Every Listener callback is posted through this handler, so listeners run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * 200 MiB, or 209,715,200 bytes, checked against both the declared Content-Length and the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * The running build's version code; a published version equal to or below it is refused (for
     * example, 42 when 42 is installed).
     */
    private static final int MIN_ALLOWED_VERSION_CODE = BuildConfig.VERSION_CODE;

    /**
     * A successful call posts onReady once and a failed one posts onError once; onProgress only
     * fires when the whole percentage changes, plus a final 100.
     */
    public interface Listener {
        void onProgress(int percent);
        void onReady(@NonNull Result result);
        void onError(@NonNull String message);
    }

    /**
     * versionCode is read from the downloaded archive itself, and a null versionName becomes an
     * empty string.
     */
    public static final class Result {
        public final File file;
        public final long versionCode;
        public final String versionName;
        Result(File file, long versionCode, String versionName) {
            this.file = file; this.versionCode = versionCode; this.versionName = versionName == null ? "" : versionName;
        }
    }

    private SecureAppUpdater() {}

    /**
     * The application context is used so the queued work holds no Activity reference; the call
     * returns immediately.
     */
    public static void download(Context context, String url, String sha256, int expectedVersionCode, Listener listener) {
        final Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            try {
                Result result = perform(appContext, url, sha256, expectedVersionCode, listener);
                MAIN.post(() -> listener.onReady(result));
            } catch (Exception e) {
                // Exceptions without usable text fall back to a generic message.
                String message = e.getMessage() == null || e.getMessage().trim().isEmpty()
                        ? "No se pudo preparar la actualización."
                        : e.getMessage();
                MAIN.post(() -> listener.onError(message));
            }
        });
    }

    /**
     * Below Android O there is no per-app install permission, so this returns true; from O onward
     * PackageManager decides.
     */
    public static boolean canRequestInstall(@NonNull Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Opens this package's unknown-sources settings page, for use when canRequestInstall returns
     * false.
     */
    @NonNull public static Intent unknownSourcesSettings(@NonNull Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * FileProvider.getUriForFile needs a provider registered under the package name plus ".files"
     * whose paths cover the file, otherwise it throws; the read grant lets the installer open the
     * content URI.
     */
    public static void launchInstaller(@NonNull Activity activity, @NonNull File apk) throws Exception {
        if (apk == null || !apk.isFile()) throw new IllegalStateException("El APK descargado ya no está disponible.");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private static boolean isTrustedApkUrl(String value) {
        if (!AppConfig.isTrustedStoreUrl(value)) return false;
        try {
            URI uri = new URI(value);
            if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) return false;
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            String path = uri.getPath() == null ? "" : uri.getPath();
            return path.matches("(?i)^/apk/[A-Za-z0-9._-]+\\.apk$");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Result perform(Context context, String rawUrl, String rawSha256, int expectedVersionCode, Listener listener) throws Exception {
        // Trimming and lowercasing accept uppercase hex from the server, and the value must be
        // exactly 64 hex digits.
        String expectedSha = rawSha256 == null ? "" : rawSha256.trim().toLowerCase(Locale.ROOT);
        if (!expectedSha.matches("^[0-9a-f]{64}$")) throw new SecurityException("La actualización no tiene una huella SHA-256 válida en el servidor.");
        // All three preconditions run before any disk or network work.
        if (expectedVersionCode <= MIN_ALLOWED_VERSION_CODE) throw new SecurityException("La versión publicada no es superior a la instalada.");
        if (!isTrustedApkUrl(rawUrl)) throw new SecurityException("La actualización debe provenir del dominio TiendaMix, usar HTTPS en producción y estar dentro de /apk/.");

        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("No se pudo preparar la carpeta de actualización.");
        // Removes update files older than 48 hours before a new download starts.
        cleanup(dir);
        // The name depends only on the version code and the stream opens without append, so a
        // repeated download overwrites the earlier file.
        File out = new File(dir, "TiendaMix-update-" + expectedVersionCode + ".apk");
        // One digest serves the whole call; only a 2xx body updates it, so redirects leave it
        // untouched.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        String current = rawUrl;
        HttpURLConnection connection = null;
        try {
            // At most four requests are made, the original plus three redirects; a fourth redirect
            // response ends the loop and reaches the final throw.
            for (int redirects = 0; redirects <= 3; redirects++) {
                URL remote = new URL(current);
                connection = (HttpURLConnection) remote.openConnection();
                // Automatic redirects are off so each Location can be checked before it is
                // requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream;q=0.9");
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty("User-Agent", "TiendaMix-Android-Updater/" + BuildConfig.VERSION_NAME);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) throw new IllegalStateException("Redirección de actualización sin destino.");
                    current = new URL(remote, location).toString();
                    if (!isTrustedApkUrl(current)) throw new SecurityException("La actualización intentó salir de la ruta APK autorizada de TiendaMix.");
                    connection.disconnect(); connection = null; continue;
                }
                if (code < 200 || code >= 300) throw new IllegalStateException("Error HTTP " + code + " al descargar la actualización.");

                // When the length is unknown (-1), only the counted limit applies and no
                // intermediate progress is posted.
                long total = connection.getContentLengthLong();
                if (total > MAX_APK_BYTES) throw new IllegalStateException("El APK supera el tamaño máximo permitido.");
                long read = 0L;
                int lastPercent = -1;
                try (InputStream in = connection.getInputStream(); FileOutputStream fileOut = new FileOutputStream(out, false)) {
                    byte[] buffer = new byte[32768];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        read += count;
                        if (read > MAX_APK_BYTES) throw new IllegalStateException("El APK supera el tamaño máximo permitido.");
                        digest.update(buffer, 0, count);
                        fileOut.write(buffer, 0, count);
                        if (total > 0) {
                            // For example, 52,428,800 read of 104,857,600 gives 50; the change
                            // check caps the posts at 101.
                            int percent = (int) Math.min(100L, read * 100L / total);
                            if (percent != lastPercent) { lastPercent = percent; MAIN.post(() -> listener.onProgress(percent)); }
                        }
                    }
                } catch (Exception e) {
                    // A partial download must not stay in the cache.
                    out.delete();
                    throw e;
                }
                // Fewer than four bytes cannot hold the header that looksLikeZip reads.
                if (read < 4) { out.delete(); throw new IllegalStateException("El servidor devolvió un APK vacío."); }
                // Both strings are lowercase hex, so the byte comparison matches only an identical
                // digest.
                String actualSha = hex(digest.digest());
                if (!MessageDigest.isEqual(actualSha.getBytes(), expectedSha.getBytes())) {
                    out.delete();
                    throw new SecurityException("La huella SHA-256 del APK no coincide con la publicada por TiendaMix.");
                }
                if (!looksLikeZip(out)) { out.delete(); throw new SecurityException("El archivo descargado no tiene formato APK válido."); }
                // The package is only parsed once the hash and header checks have passed.
                PackageInfo archive = archivePackageInfo(context, out);
                if (archive == null || archive.packageName == null) { out.delete(); throw new SecurityException("Android no pudo leer el paquete descargado."); }
                if (!context.getPackageName().equals(archive.packageName)) { out.delete(); throw new SecurityException("El APK descargado pertenece a otra aplicación."); }
                long archiveVersion = versionCode(archive);
                // The archive must carry exactly the configured version and still be newer than
                // the running build.
                if (archiveVersion != expectedVersionCode || archiveVersion <= MIN_ALLOWED_VERSION_CODE) {
                    out.delete(); throw new SecurityException("El versionCode del APK no coincide con el configurado en TiendaMix.");
                }
                if (!sameSigner(context, archive)) { out.delete(); throw new SecurityException("La firma del APK no coincide con la aplicación TiendaMix instalada."); }
                // Posted even when the length was unknown, so listeners always see a final 100
                // before onReady.
                MAIN.post(() -> listener.onProgress(100));
                return new Result(out, archiveVersion, archive.versionName);
            }
            throw new IllegalStateException("No se pudo abrir la actualización.");
        } finally {
            // Runs on return and on every exception, closing whichever connection is still open.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Parses the file with signer data and points sourceDir and publicSourceDir at its absolute
     * path; it returns null when PackageManager cannot read the archive.
     */
    private static PackageInfo archivePackageInfo(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        // API 28 and later ask for signing certificates, while older releases use the legacy
        // signatures flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = apk.getAbsolutePath();
            info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        return info;
    }

    /**
     * Compares sets of SHA-256 certificate fingerprints, so order and duplicates don't matter; an
     * empty installed set always fails, so both sides must report the same non-empty set.
     */
    private static boolean sameSigner(Context context, PackageInfo archive) throws Exception {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        Set<String> installed = signerFingerprints(pm.getPackageInfo(context.getPackageName(), flags));
        Set<String> candidate = signerFingerprints(archive);
        return !installed.isEmpty() && installed.equals(candidate);
    }

    /**
     * On API 28+ it prefers the APK content signers and falls back to the legacy signatures field
     * when signingInfo is null; a null array gives an empty set and null entries are skipped.
     */
    private static Set<String> signerFingerprints(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) signatures = info.signingInfo.getApkContentsSigners();
        else signatures = info.signatures;
        Set<String> result = new HashSet<>();
        if (signatures == null) return result;
        for (Signature signature : signatures) {
            if (signature != null) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return result;
    }

    /**
     * getLongVersionCode on API 28+ includes the major part, while older releases only have the
     * int field.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Compares the first four bytes against three fixed signatures; a short read or an I/O error
     * returns false.
     */
    private static boolean looksLikeZip(File file) {
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(header) == 4 && (Arrays.equals(header, new byte[]{0x50, 0x4B, 0x03, 0x04})
                    || Arrays.equals(header, new byte[]{0x50, 0x4B, 0x05, 0x06})
                    || Arrays.equals(header, new byte[]{0x50, 0x4B, 0x07, 0x08}));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Writes two lowercase digits per byte, with & 0xff keeping negative bytes unsigned (byte -1
     * becomes "ff"), so a 32-byte digest gives 64 characters.
     */
    private static String hex(byte[] values) {
        StringBuilder out = new StringBuilder(values.length * 2);
        for (byte value : values) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private static void cleanup(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // 48 hours is 172,800,000 ms; only regular files older than that are deleted, and failed
        // deletions are ignored.
        long cutoff = System.currentTimeMillis() - 48L * 60L * 60L * 1000L;
        for (File file : files) if (file.isFile() && file.lastModified() < cutoff) file.delete();
    }
}
