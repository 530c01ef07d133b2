/*
 * Builds the store's server URLs from one base address and decides whether a given URL belongs to
 * that store. On each call, cleanBase trims the base and removes its trailing slashes. url() then
 * appends a path with exactly one leading slash, and the endpoint and query-string helpers are
 * thin wrappers over url(). isTrustedStoreUrl compares scheme, host, effective port and base path
 * against the base; AppBrand uses it to accept logo URLs. The class also holds upload and download
 * size limits and a PDF check on URL paths.
 */
package com.fentezo.tiendamix;

import android.net.Uri;

import java.net.URI;
import java.util.Locale;

/**
 * Configuración central de URLs y límites de la app.
 */
public final class AppConfig {

    public static final String BASE_URL = "https://store.example";

    public static final String HOME_PATH = "/";

    // Endpoints móviles.
    public static final String API_BOOTSTRAP = "/api/mobile/bootstrap";
    public static final String API_NOTIFICATIONS = "/api/mobile/notifications";
    public static final String API_NOTIFICATIONS_DELIVERED = "/api/mobile/notifications/delivered";
    public static final String API_NOTIFICATIONS_READ = "/api/mobile/notifications/read";
    public static final String API_DEVICE_REGISTER = "/api/mobile/device/register";
    public static final String API_DEVICE_ENROLL = "/api/mobile/device/enroll";
    public static final String API_DEVICE_FCM = "/api/mobile/device/fcm";
    public static final String API_SESSION_RESTORE = "/api/mobile/session/restore";
    public static final String API_SESSION_REVOKE = "/api/mobile/session/revoke";
    public static final String API_ACTIVITY = "/api/mobile/activity";

    // Tipos MIME permitidos para subir archivos.
    public static final String[] SAFE_UPLOAD_MIME_TYPES = new String[]{
        "image/jpeg",
        "image/png",
        "image/webp",
        "application/pdf",
    };
    public static final int MAX_UPLOAD_FILES = 10;
    /**
     * 10 MiB, that is 10,485,760 bytes.
     */
    public static final long MAX_UPLOAD_BYTES = 10L * 1024L * 1024L;

    /**
     * 30 MiB, that is 31,457,280 bytes.
     */
    public static final long MAX_DOWNLOAD_BYTES = 30L * 1024L * 1024L;

    /**
     * 200 MiB, that is 209,715,200 bytes.
     */
    public static final long MAX_UPDATE_APK_BYTES = 200L * 1024L * 1024L;

    private AppConfig() { }

    public static String baseUrl() {
        return cleanBase(BASE_URL);
    }

    public static String homeUrl() {
        return baseUrl() + HOME_PATH;
    }

    public static String bootstrapUrl(int versionCode) {
        return url(API_BOOTSTRAP) + "?version_code=" + versionCode;
    }

    public static String notificationsUrl(int limit) {
        return url(API_NOTIFICATIONS) + "?limit=" + limit;
    }

    public static String notificationsDeliveredUrl() {
        return url(API_NOTIFICATIONS_DELIVERED);
    }

    public static String notificationsReadUrl() {
        return url(API_NOTIFICATIONS_READ);
    }

    public static String deviceEnrollUrl() {
        return url(API_DEVICE_ENROLL);
    }

    public static String deviceRegisterUrl() {
        return url(API_DEVICE_REGISTER);
    }

    public static String deviceFcmUrl() {
        return url(API_DEVICE_FCM);
    }

    public static String sessionRestoreUrl() {
        return url(API_SESSION_RESTORE);
    }

    public static String sessionRevokeUrl() {
        return url(API_SESSION_REVOKE);
    }

    public static String activityUrl() {
        return url(API_ACTIVITY);
    }

    /*
     * Ruta de cookie tomada del path de BASE_URL, sin barras finales; "/" si no hay path.
     */
    public static String appCookiePath() {
        try {
            String path = new URI(baseUrl()).getPath();
            // With the current base, getPath is empty, so this returns "/".
            if (path == null || path.isEmpty()) return "/";
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return path;
        } catch (Exception ignored) {
            // A base that cannot be parsed also falls back to "/".
            return HOME_PATH;
        }
    }

    public static String url(String path) {
        String base = baseUrl();
        // A null, blank or "/" path returns the base alone, without a trailing slash.
        if (path == null || path.trim().isEmpty() || "/".equals(path.trim())) return base;
        String clean = path.trim();
        // "api/x" and "/api/x" both produce the base followed by "/api/x".
        if (!clean.startsWith("/")) clean = "/" + clean;
        return base + clean;
    }

    public static boolean isConfigured() {
        String value = baseUrl();
        // Requires an http or https scheme and rejects a base that still contains the text
        // TU-DOMINIO.
        return !value.isEmpty()
                && !value.contains("TU-DOMINIO")
                && (value.startsWith("https://") || value.startsWith("http://"));
    }

    /**
     * Indica si la URL usa el mismo esquema, host y puerto que BASE_URL y queda
     * dentro de su ruta base.
     */
    public static boolean isTrustedStoreUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            URI base = new URI(baseUrl());
            URI candidate = new URI(url.trim());
            String baseHost = base.getHost();
            String candidateHost = candidate.getHost();
            // A relative URL, or one without an authority, has no host and is rejected.
            if (baseHost == null || candidateHost == null) return false;
            String candidateScheme = lower(candidate.getScheme());
            String baseScheme = lower(base.getScheme());
            if (!"http".equals(candidateScheme) && !"https".equals(candidateScheme)) return false;
            // Hosts are compared case-insensitively, so "STORE.example" matches.
            if (!base.getHost().equalsIgnoreCase(candidate.getHost())) return false;
            if (effectivePort(base) != effectivePort(candidate)) return false;
            // The candidate must use the same scheme as the base; http never matches an https
            // base.
            if ("https".equals(baseScheme) && !"https".equals(candidateScheme)) return false;
            if ("http".equals(baseScheme) && !"http".equals(candidateScheme)) return false;
            String basePath = normalizeBasePath(base.getPath());
            String candidatePath = candidate.getPath() == null || candidate.getPath().isEmpty()
                    ? "/"
                    : candidate.getPath();
            // A base with no path accepts any path on the same origin.
            if ("/".equals(basePath)) return true;
            // Matching needs the path itself or the path plus a slash: with base path "/shop",
            // "/shop" and "/shop/items" pass but "/shopping" fails.
            return candidatePath.equals(basePath) || candidatePath.startsWith(basePath + "/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /*
     * Indica si el path de la URL termina en ".pdf", sin distinguir mayúsculas;
     * la query y el fragmento no se consideran.
     */
    public static boolean looksLikePdf(String url) {
        if (url == null) return false;
        try {
            String path = Uri.parse(url).getPath();
            // Locale.ROOT keeps the lower-casing independent of the device language.
            return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        // URI.getPort returns -1 when the URL names no port.
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static String normalizeBasePath(String path) {
        if (path == null || path.isEmpty()) return "/";
        // "/shop///" becomes "/shop"; a lone "/" is kept as it is.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static String cleanBase(String value) {
        String clean = value == null ? "" : value.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }
}
