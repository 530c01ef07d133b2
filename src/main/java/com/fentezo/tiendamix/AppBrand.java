/*
 * Keeps the store's branding (display name, primary colour and logo URL) in private
 * SharedPreferences, plus a cached PNG logo under files/branding. update merges a server JSON
 * payload into the preferences, keeps only valid values, and deletes the cached logo when the logo
 * URL changes. cacheLogoAsync then downloads the stored URL on a background thread, checks the
 * image and rewrites logo.png, and cachedLogo reads that file back. The getters fall back to
 * defaults when nothing is stored, and initials derives a short badge from the name.
 */
package com.fentezo.tiendamix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class AppBrand {
    /**
     * Name of the preferences file shared by all getters and setters; prefs always opens it
     * through the application context.
     */
    private static final String PREFS = "tiendamix_brand";
    private static final String KEY_NAME = "name";
    private static final String KEY_PRIMARY = "primary";
    private static final String KEY_LOGO_URL = "logo_url";
    /**
     * 2 MiB, that is 2,097,152 bytes, the cap passed to fetchImage for logo downloads.
     */
    private static final long MAX_LOGO_BYTES = 2L * 1024L * 1024L;

    private AppBrand() {}

    public static void update(Context context, JSONObject payload) {
        if (context == null || payload == null) return;
        SharedPreferences preferences = prefs(context);
        // Read before editing so that a changed URL can be detected; the pending editor does not
        // affect this value.
        String previousLogoUrl = preferences.getString(KEY_LOGO_URL, "");
        SharedPreferences.Editor editor = preferences.edit();
        String name = payload.optString("app_name", "").trim();
        // A blank or missing app_name leaves the stored name as it is.
        if (!name.isEmpty()) editor.putString(KEY_NAME, name);
        String logo = payload.optString("logo_url", "").trim();
        // An empty logo_url clears the stored URL. A missing one, or a URL outside the store origin,
        // is ignored and the old one stays.
        if (payload.has("logo_url") && (logo.isEmpty() || AppConfig.isTrustedStoreUrl(logo))) {
            editor.putString(KEY_LOGO_URL, logo);
            // The cached file belongs to the old URL, so it is removed now, and cachedLogo returns
            // null until cacheLogoAsync writes the new one.
            if (!logo.equals(previousLogoUrl)) deleteCachedLogo(context);
        }
        JSONObject theme = payload.optJSONObject("theme");
        if (theme != null) {
            String primary = theme.optString("primary_color", "").trim();
            // Only a #RRGGBB value is kept; "#fff" or a colour name is dropped and the previous
            // colour stays.
            if (validColor(primary)) editor.putString(KEY_PRIMARY, primary);
        }
        // apply writes to disk asynchronously, but reads through prefs in this process see the new
        // values at once.
        editor.apply();
    }

    /**
     * Defaults are "TiendaMix" for the name, "#FFFFFF" for the colour and an empty string for no
     * logo URL.
     */
    public static String name(Context context) { return prefs(context).getString(KEY_NAME, "TiendaMix"); }
    public static String primaryColor(Context context) { return prefs(context).getString(KEY_PRIMARY, "#FFFFFF"); }
    public static String logoUrl(Context context) { return prefs(context).getString(KEY_LOGO_URL, ""); }
    public static void setPrimaryColor(Context context, String color) { if (context != null && validColor(color)) prefs(context).edit().putString(KEY_PRIMARY, color).apply(); }

    public static Bitmap cachedLogo(Context context) {
        if (context == null) return null;
        File file = logoFile(context);
        // A missing or zero-length file gives null without decoding; decodeFile also gives null
        // for data it cannot read.
        if (!file.isFile() || file.length() <= 0L) return null;
        try { return BitmapFactory.decodeFile(file.getAbsolutePath()); } catch (Exception ignored) { return null; }
    }

    public static void cacheLogoAsync(Context context, Runnable afterUpdate) {
        if (context == null) return;
        // The application context is captured so the background thread holds no reference to the
        // caller's context.
        Context appContext = context.getApplicationContext();
        String url = logoUrl(appContext);
        // With no usable URL, any cached logo is removed and the callback still runs, without
        // starting a thread.
        if (url.isEmpty() || !AppConfig.isTrustedStoreUrl(url)) { deleteCachedLogo(appContext); post(afterUpdate); return; }
        // Every return inside this try still passes through finally, so afterUpdate is posted
        // exactly once per call, whether the logo was saved, rejected or the download failed.
        new Thread(() -> {
            try {
                byte[] bytes = fetchImage(url, MAX_LOGO_BYTES);
                if (bytes == null) return;
                // Se decodifica para validar las dimensiones y se vuelve a codificar como PNG
                // en un archivo temporal que luego reemplaza a logo.png.
                Bitmap validationBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Accepted sizes are 8 to 4096 pixels on each side, inclusive: a 4096x8 banner
                // passes, a 7x100 image does not.
                if (validationBitmap == null
                        || validationBitmap.getWidth() < 8
                        || validationBitmap.getHeight() < 8
                        || validationBitmap.getWidth() > 4096
                        || validationBitmap.getHeight() > 4096) return;
                File dir = new File(appContext.getFilesDir(), "branding");
                // If the directory cannot be created, nothing is written.
                if (!dir.exists() && !dir.mkdirs()) return;
                File temp = new File(dir, "logo.tmp");
                try (FileOutputStream output = new FileOutputStream(temp, false)) {
                    if (!validationBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) return;
                }
                File target = logoFile(appContext);
                // The old logo is removed first, since how File.renameTo behaves onto an existing
                // file depends on the platform.
                if (target.exists() && !target.delete()) return;
                if (!temp.renameTo(target)) {
                    // If the rename fails, the same bitmap is written straight to logo.png and the
                    // temporary file is removed.
                    try (FileOutputStream output = new FileOutputStream(target, false)) {
                        validationBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    }
                    temp.delete();
                }
            } catch (Exception ignored) {
            } finally {
                post(afterUpdate);
            }
        }, "TiendaMixBrandLogo").start();
    }

    /**
     * The bytes of a 2xx image response, or null: at most maxBytes, by the declared length and by
     * what is read. It blocks; the caller has checked the URL.
     */
    static byte[] fetchImage(String url, long maxBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so the download stays on the origin the caller checked.
            // A 3xx status ends the attempt.
            connection.setInstanceFollowRedirects(false);
            // Seven-second connect and nine-second read timeouts limit how long the background
            // thread blocks.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp;q=0.9,*/*;q=0.1");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return null;
            String type = connection.getContentType();
            // The response must declare an image/ content type; a missing header rejects it.
            if (type == null || !type.toLowerCase().startsWith("image/")) return null;
            // getContentLengthLong is -1 when no size is declared, which passes this check; the
            // read loop below then enforces the cap.
            long length = connection.getContentLengthLong();
            if (length > maxBytes) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // With the 2,097,152-byte logo cap, a body of 2,097,153 bytes is refused as
                    // soon as the running total passes the cap, even without a declared length.
                    total += read;
                    // Returning here discards the partial data.
                    if (total > maxBytes) return null;
                    output.write(chunk, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // disconnect runs on every exit, including the early null returns and exceptions.
            connection.disconnect();
        }
    }

    /**
     * For "Tienda Mix Online" the first letters of the first and last words give "TO"; a single
     * word such as "Mix" gives "MI".
     */
    public static String initials(Context context) {
        String name = name(context).trim();
        if (name.isEmpty()) return "TM";
        String[] words = name.split("\\s+");
        if (words.length >= 2) return (first(words[0]) + first(words[words.length - 1])).toUpperCase();
        // Keeps only letters and digits, so "A&B" compacts to "AB"; a name made only of symbols
        // leaves nothing and falls back to "TM".
        String compact = name.replaceAll("[^\\p{L}\\p{N}]", "");
        if (compact.length() >= 2) return compact.substring(0, 2).toUpperCase();
        return compact.isEmpty() ? "TM" : compact.substring(0, 1).toUpperCase();
    }

    private static String first(String value) { return value == null || value.isEmpty() ? "" : value.substring(0, 1); }
    /**
     * Posts to the main thread's looper so the callback can touch the UI; a null callback is
     * skipped.
     */
    private static void post(Runnable callback) { if (callback != null) new Handler(Looper.getMainLooper()).post(callback); }
    /**
     * Failures are swallowed; a file that cannot be deleted is simply left in place.
     */
    private static void deleteCachedLogo(Context context) { try { File file = logoFile(context); if (file.exists()) file.delete(); } catch (Exception ignored) {} }
    private static File logoFile(Context context) { return new File(new File(context.getFilesDir(), "branding"), "logo.png"); }
    private static SharedPreferences prefs(Context context) { return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Case-insensitive #RRGGBB: "#1a2B3c" passes, "#fff" and "1a2b3c" do not.
     */
    private static boolean validColor(String color) { return color != null && color.matches("(?i)^#[0-9a-f]{6}$"); }
}
