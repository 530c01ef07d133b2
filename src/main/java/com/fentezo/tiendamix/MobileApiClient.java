/*
 * Sends JSON requests to the store's mobile API on a shared thread pool and returns each result on
 * the main thread through a Callback. Each request method picks two flags. device adds the
 * InstallIdentity ID and secret as headers, and session adds the PersistentSessionStore token.
 * requestBlockingRaw does the work for all of them. It refuses non-HTTPS or untrusted URLs and
 * redirects, parses the reply as JSON, and turns a bad status or an ok of false into an
 * ApiException with the status. Only restoreSession also copies the reply's Set-Cookie headers
 * into the WebView cookie store.
 */
package com.fentezo.tiendamix;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileApiClient {
    /**
     * On success json is the parsed reply, an empty object for an empty body, and error is null.
     * On failure json is null.
     */
    public interface Callback {
        void onResult(JSONObject json, Exception error);
    }

    public static final class ApiException extends Exception {
        /**
         * The HTTP status of the reply, or 401 when restoreSession finds no stored token and sends
         * nothing.
         */
        public final int statusCode;
        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private final static ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Callbacks are posted here, except when building a request body fails; that error is reported
     * on the caller's thread.
     */
    private final static Handler MAIN = new Handler(Looper.getMainLooper());

    private MobileApiClient() {}

    public static void bootstrap(Context ctx, Callback callback) {
        request(ctx, "GET", AppConfig.bootstrapUrl(BuildConfig.VERSION_CODE), null, false, false, null, null, callback);
    }

    public static void notifications(Context ctx, Callback callback) {
        request(ctx, "GET", AppConfig.notificationsUrl(75), null, true, true, null, null, callback);
    }


    /**
     * Blocks and throws instead of calling back, so it has to run off the main thread, where
     * Android refuses network access.
     */
    public static JSONObject notificationsBlocking(Context ctx) throws Exception {
        return requestBlockingRaw(ctx.getApplicationContext(), "GET", AppConfig.notificationsUrl(75), null, true, true, null, null).json;
    }

    /**
     * Nothing is reported back: body errors and request failures are both dropped.
     */
    public static void markDelivered(Context ctx, String key) {
        try {
            JSONObject body = new JSONObject();
            body.put("keys", new JSONArray().put(key));
            request(ctx, "POST", AppConfig.notificationsDeliveredUrl(), body, true, false, null, null, (json, error) -> {});
        } catch (Exception ignored) {}
    }

    public static void markRead(Context ctx, String key, Callback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("keys", new JSONArray().put(key));
            request(ctx, "POST", AppConfig.notificationsReadUrl(), body, true, true, null, null, callback);
        } catch (Exception e) {
            callback.onResult(null, e);
        }
    }

    public static void foreground(Context ctx, Callback callback) {
        request(ctx, "POST", AppConfig.activityUrl(), new JSONObject(), true, true, null, null, callback);
    }

    /**
     * A null fid is sent as an empty string, and every call carries the current notification
     * permission state.
     */
    public static void updateFid(Context ctx, String fid, boolean unregister, Callback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("fid", fid == null ? "" : fid.trim());
            body.put("unregister", unregister);
            body.put("notifications_permission", notificationPermissionState(ctx));
            request(ctx, "POST", AppConfig.deviceFcmUrl(), body, true, false, null, null, callback);
        } catch (Exception e) {
            callback.onResult(null, e);
        }
    }

    public static void enrollInstallation(Context ctx, String notificationsPermission, Callback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("app_version_code", BuildConfig.VERSION_CODE);
            body.put("app_version_name", BuildConfig.VERSION_NAME);
            body.put("os_version", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("notifications_permission", notificationsPermission);
            request(ctx, "POST", AppConfig.deviceEnrollUrl(), body, true, false, null, null, callback);
        } catch (Exception e) {
            callback.onResult(null, e);
        }
    }

    /**
     * This is the only call that forwards a CSRF token and a cookie header. It also tells the
     * server whether a persistent session token is already stored.
     */
    public static void registerWithWebSession(Context ctx, String csrfToken, String sessionCookieHeader, String notificationsPermission, Callback callback) {
        try {
            PersistentSessionStore store = new PersistentSessionStore(ctx);
            JSONObject body = new JSONObject();
            body.put("has_persistent_token", store.hasToken());
            body.put("app_version_code", BuildConfig.VERSION_CODE);
            body.put("app_version_name", BuildConfig.VERSION_NAME);
            body.put("os_version", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("notifications_permission", notificationsPermission);
            request(ctx, "POST", AppConfig.deviceRegisterUrl(), body, true, true, csrfToken, sessionCookieHeader, callback);
        } catch (Exception e) {
            callback.onResult(null, e);
        }
    }

    public static void restoreSession(Context ctx, Callback callback) {
        final Context app = ctx.getApplicationContext();
        // Without a stored token, the callback fires at once on the calling thread with a 401, and
        // no request is made.
        if (!new PersistentSessionStore(app).hasToken()) {
            callback.onResult(null, new ApiException(401, "No hay una sesión persistente guardada."));
            return;
        }
        IO.execute(() -> {
            try {
                HttpResult result = requestBlockingRaw(app, "POST", AppConfig.sessionRestoreUrl(), new JSONObject(), true, true, null, null);
                // Cookies are applied before the callback runs, so the callback sees the cookie
                // store already updated. If applying them fails, an error is reported even though
                // the request succeeded.
                MAIN.post(() -> {
                    try {
                        applySetCookies(result.setCookies);
                        callback.onResult(result.json, null);
                    } catch (Exception e) {
                        callback.onResult(null, e);
                    }
                });
            } catch (Exception e) {
                MAIN.post(() -> callback.onResult(null, e));
            }
        });
    }

    public static void revokePersistentSession(Context ctx, Callback callback) {
        request(ctx, "POST", AppConfig.sessionRevokeUrl(), new JSONObject(), true, true, null, null, callback);
    }

    /**
     * Reports denied when the runtime permission is missing on API 33 and later, or when the app's
     * notifications are off on API 24 and later. Older devices report granted, and any exception
     * gives unknown.
     */
    static String notificationPermissionState(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return "denied";
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null && !manager.areNotificationsEnabled()) return "denied";
            }
            return "granted";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * The queued task holds the application context, not an Activity that might be closed before
     * it runs.
     */
    private static void request(Context ctx, String method, String endpoint, JSONObject body, boolean device, boolean session, String csrfToken, String cookieHeader, Callback callback) {
        final Context app = ctx.getApplicationContext();
        IO.execute(() -> {
            try {
                HttpResult result = requestBlockingRaw(app, method, endpoint, body, device, session, csrfToken, cookieHeader);
                MAIN.post(() -> callback.onResult(result.json, null));
            } catch (Exception e) {
                MAIN.post(() -> callback.onResult(null, e));
            }
        });
    }


    private static final class HttpResult {
        final JSONObject json;
        final List<String> setCookies;

        HttpResult(JSONObject json, List<String> setCookies) {
            this.json = json;
            this.setCookies = setCookies;
        }
    }

    private static HttpResult requestBlockingRaw(Context ctx, String method, String endpoint, JSONObject body, boolean device, boolean session, String csrfToken, String cookieHeader) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            String scheme = url.getProtocol() == null ? "" : url.getProtocol().toLowerCase();
            // The first check rejects every other scheme and the second rejects plain http. Both
            // throw before any connection opens.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IllegalStateException("La URL de TiendaMix debe usar http:// o https://.");
            }
            if (!"https".equals(scheme)) {
                throw new IllegalStateException("La versión de producción de TiendaMix requiere HTTPS.");
            }
            if (!AppConfig.isTrustedStoreUrl(endpoint)) {
                throw new IllegalStateException("La API solicitada no pertenece a TiendaMix.");
            }
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the device secret and session headers are sent only
            // to the checked URL. A 3xx reply becomes an ApiException below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-store");
            conn.setRequestProperty("User-Agent", "TiendaMix-Android/" + BuildConfig.VERSION_NAME);
            if (csrfToken != null && !csrfToken.isEmpty()) conn.setRequestProperty("X-CSRF-TOKEN", csrfToken);
            if (cookieHeader != null && !cookieHeader.isEmpty()) conn.setRequestProperty("Cookie", cookieHeader);
            if (device) {
                InstallIdentity identity = new InstallIdentity(ctx);
                conn.setRequestProperty("X-Device-ID", identity.id());
                // Each device request builds a new InstallIdentity, so the ID and secret may be
                // created or rotated here on the worker thread.
                conn.setRequestProperty("X-Device-Secret", identity.secret());
            }
            if (session) {
                String token = new PersistentSessionStore(ctx).token();
                // An empty token leaves the header out rather than sending a blank value.
                if (!token.isEmpty()) conn.setRequestProperty("X-Mobile-Session", token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new ApiException(code, "La API móvil respondió con una redirección no permitida (HTTP " + code + ").");
            }

            // Error replies are read from the error stream so their JSON message can be passed on.
            // That stream can be null, which read treats as an empty body.
            InputStream stream = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = read(stream);
            // A body that is not JSON makes the constructor throw, so the caller gets a parse
            // error instead of an ApiException.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // A 2xx reply still fails when its JSON has ok false, while an empty or ok-less 2xx
            // body counts as success. For example, 200 with {"ok":false,"message":"x"} throws
            // ApiException(200, "x"), and 500 with an empty body throws with "Error HTTP 500".
            if (code < 200 || code >= 300 || !json.optBoolean("ok", code >= 200 && code < 300)) {
                throw new ApiException(code, json.optString("message", "Error HTTP " + code));
            }
            return new HttpResult(json, collectSetCookies(conn));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }


    private static List<String> collectSetCookies(HttpURLConnection conn) {
        ArrayList<String> cookies = new ArrayList<>();
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) return cookies;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            // Header names are compared case-insensitively. The entry with a null key holds the
            // status line and is skipped.
            if (key == null || !"set-cookie".equalsIgnoreCase(key) || entry.getValue() == null) continue;
            for (String value : entry.getValue()) {
                if (value != null && !value.trim().isEmpty()) {
                    cookies.add(value.trim());
                }
            }
        }
        return cookies;
    }

    private static void applySetCookies(List<String> cookies) {
        if (cookies == null || cookies.isEmpty()) return;
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        for (String cookie : cookies) {
            // Every cookie is set against the base URL, whichever endpoint sent it, and flush then
            // writes the store to disk.
            manager.setCookie(AppConfig.baseUrl(), cookie);
        }
        manager.flush();
    }


    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder sb = new StringBuilder();
        // Joining lines drops the newlines. JSON tolerates this because raw line breaks only sit
        // between tokens.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    public static String baseUrl() {
        return AppConfig.baseUrl();
    }
}
