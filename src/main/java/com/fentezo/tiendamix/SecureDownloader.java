/*
 * Fetches a file from store URLs on a background pool, writes it into the cache and keeps it only
 * if its leading bytes identify a PDF or an image. download runs perform on a two-thread executor
 * and posts either the Result or the exception to the main thread through Callback. perform checks
 * the start URL and each redirect with AppConfig.isTrustedStoreUrl and follows at most three
 * redirects by hand. It caps the size at 30 MiB, builds a sanitized name from the headers, and
 * saves the first 4096 bytes for SecureFileValidator.detectMime.
 */
package com.fentezo.tiendamix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Descargador seguro: solo sigue URLs de TiendaMix, valida el contenido real
 * del archivo y aplica un tope de tamaño.
 */
public final class SecureDownloader {

    public interface Callback {
        /**
         * Exactly one of result and error is non-null.
         */
        void onResult(@Nullable Result result, @Nullable Exception error);
    }

    /**
     * mime comes from the content bytes, not from the Content-Type header.
     */
    public static final class Result {
        public final File file;
        public final String mime;
        public final String name;
        Result(File file, String mime, String name) {
            this.file = file; this.mime = mime; this.name = name;
        }
    }

    /**
     * 30 MiB, or 31,457,280 bytes, checked against both the declared length and the bytes read.
     */
    private static final long MAX_BYTES = 30L * 1024L * 1024L;
    private static final int MAX_REDIRECTS = 3;
    /**
     * Two threads let up to two downloads run in parallel.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private SecureDownloader() {}

    public static void download(Context context, String rawUrl, String cookie, String userAgent, String fallbackName, String fallbackMime, Callback callback) {
        Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            try {
                Result result = perform(appContext, rawUrl, cookie, userAgent, fallbackName, fallbackMime);
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result, null));
            } catch (Exception error) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(null, error));
            }
        });
    }

    private static Result perform(Context context, String rawUrl, String cookie, String userAgent, String fallbackName, String fallbackMime) throws Exception {
        if (!AppConfig.isTrustedStoreUrl(rawUrl)) {
            throw new SecurityException("Descarga bloqueada: URL fuera de TiendaMix.");
        }
        String current = rawUrl;
        HttpURLConnection connection = null;
        try {
            // The original request plus three redirects gives four attempts; a fourth redirect
            // response falls through to the final throw.
            for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
                URL url = new URL(current);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(25_000);
                connection.setRequestProperty("Accept", "application/pdf,image/jpeg,image/png,image/webp,application/octet-stream;q=0.5,*/*;q=0.1");
                // Falls back to an app-specific agent when none is given; the cookie is only sent
                // when non-empty.
                connection.setRequestProperty("User-Agent", userAgent == null || userAgent.isEmpty() ? "TiendaMix-Android/" + BuildConfig.VERSION_NAME : userAgent);

                if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);

                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) throw new IllegalStateException("Redirección sin destino.");
                    // Relative Location values are resolved against the URL just requested.
                    current = new URL(url, location).toString();
                    if (!AppConfig.isTrustedStoreUrl(current)) throw new SecurityException("La descarga intentó salir del dominio/ruta autorizada.");
                    connection.disconnect(); connection = null; continue;
                }
                if (code < 200 || code >= 300) throw new IllegalStateException("Error HTTP " + code + " al descargar.");

                // An unknown length (-1) skips this check and leaves only the counted limit.
                long declaredSize = connection.getContentLengthLong();
                if (declaredSize > MAX_BYTES) throw new IllegalStateException("El archivo supera el máximo de descarga permitido.");

                // Parameters are dropped, so "Application/PDF; charset=binary" becomes
                // "application/pdf"; fallbackMime is used only when the header is missing or
                // blank.
                String contentType = normalizeMime(connection.getContentType());
                if (contentType.isEmpty()) contentType = normalizeMime(fallbackMime);
                String disposition = connection.getHeaderField("Content-Disposition");
                // When there is no Content-Disposition header, fallbackName is passed in its
                // place, and the guessed name is then sanitized.
                String requestedName = safeFileName(URLUtil.guessFileName(current, disposition == null ? fallbackName : disposition, contentType));

                File directory = new File(context.getCacheDir(), "secure_downloads");
                if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("No se pudo preparar la carpeta segura.");
                cleanupOldFiles(directory);
                // The timestamp prefix keeps repeated downloads with the same name from
                // overwriting each other.
                File out = new File(directory, System.currentTimeMillis() + "_" + requestedName);

                long total = 0L;
                byte[] header;
                try (InputStream in = connection.getInputStream(); FileOutputStream fileOut = new FileOutputStream(out)) {
                    // Keeps the first bytes to detect the real file type.
                    ByteArrayOutputStream headOut = new ByteArrayOutputStream(4096);
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        total += count;
                        if (total > MAX_BYTES) throw new IllegalStateException("El archivo supera el máximo de descarga permitido.");
                        // Copies only until 4096 bytes are held; a first 16384-byte read stores
                        // 4096, and later reads store nothing.
                        if (headOut.size() < 4096) headOut.write(buffer, 0, Math.min(count, 4096 - headOut.size()));
                        fileOut.write(buffer, 0, count);
                    }
                    header = headOut.toByteArray();
                } catch (Exception e) {
                    out.delete();
                    throw e;
                }
                if (total < 1L) { out.delete(); throw new IllegalStateException("El servidor devolvió un archivo vacío."); }

                String realMime = SecureFileValidator.detectMime(header);
                String finalName = requestedName;
                if (!"application/pdf".equals(realMime)) {
                    if (realMime == null || !realMime.startsWith("image/")) {
                        out.delete();
                        throw new SecurityException("Formato de descarga no permitido. Solo PDF, JPG, PNG o WEBP.");
                    }
                } else if (!finalName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                    finalName += ".pdf";
                }
                return new Result(out, realMime, finalName);
            }
            // Reached only after the redirect limit is exhausted.
            throw new IllegalStateException("No se pudo iniciar la descarga.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void cleanupOldFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        // 24 hours is 86,400,000 ms, and cleanup runs once per successful response before the file
        // is written.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < cutoff) file.delete();
        }
    }

    private static String normalizeMime(String value) {
        if (value == null) return "";
        int semicolon = value.indexOf(';');
        return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Control characters become spaces, the value is trimmed, then path and reserved characters
     * become underscores, so "a/b:c.pdf" becomes "a_b_c.pdf". An empty result becomes "archivo",
     * and names over 120 characters keep their last 120 so the extension survives.
     */
    private static String safeFileName(String value) {
        String safe = (value == null ? "archivo" : value.replaceAll("\\p{Cntrl}", " ").trim())
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        if (safe.isEmpty()) safe = "archivo";
        if (safe.length() > 120) safe = safe.substring(safe.length() - 120);
        return safe;
    }
}
