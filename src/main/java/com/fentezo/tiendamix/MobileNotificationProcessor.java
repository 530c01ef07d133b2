/*
 * Turns a notification sync reply into system notifications. process stores the reply's
 * preferences first. On the first sync for a customer, NotificationStateStore primes itself from
 * the items, and then the items are walked from last to first. A remembered key is skipped.
 * Delivered broadcasts, repeated smart content, items marked read and items arriving while
 * notifications are off are remembered without being shown. Shown items are remembered by key and
 * fingerprint, and shown broadcasts are reported as delivered.
 */
package com.fentezo.tiendamix;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileNotificationProcessor {
    private static final int INITIAL_UNREAD_LIMIT = 5;

    private MobileNotificationProcessor() {}

    /**
     * The class-wide lock stops two calls from both passing the contains check for one key before
     * either remembers it.
     */
    public static synchronized void process(Context ctx, JSONObject envelope) {
        if (ctx == null || envelope == null) return;
        MobilePreferences.updateFromSync(ctx, envelope);
        JSONArray items = envelope.optJSONArray("items");
        if (items == null) return;

        int customerId = envelope.optInt("customer_id", 0);
        NotificationStateStore store = new NotificationStateStore(ctx);
        // A change of customer re-primes the store, and so does a missing customer_id, which reads
        // as 0. The prime is capped by the limit of 5.
        boolean firstSyncForCustomer = !store.isPrimed() || store.customerId() != customerId;
        if (firstSyncForCustomer) {
            store.primeForCustomer(items, customerId, INITIAL_UNREAD_LIMIT);
        }
        // The reply's own flag wins; the stored preference is used only when the reply omits it.
        boolean enabled = envelope.optBoolean("notifications_enabled", MobilePreferences.notificationsEnabled(ctx));

        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key", "");
            if (key.isEmpty() || store.contains(key)) continue;
            String source = item.optString("source", "");
            boolean broadcast = "announcement".equals(source) || "catalog_public".equals(source);

            if (broadcast && item.optBoolean("delivered", false)) {
                // Avisos generales ya entregados: se marcan como procesados
                // para no mostrarlos otra vez.
                store.remember(key);
                continue;
            }

            // Evita repetir una notificación inteligente con el mismo contenido.
            String contentFingerprint = smartFingerprint(item);
            if (!contentFingerprint.isEmpty() && store.contains(contentFingerprint)) {
                store.remember(key);
                continue;
            }

            // Si el servidor ya la marcó como leída, no se muestra.
            if (item.optBoolean("read", false)) {
                store.remember(key);
                if (!contentFingerprint.isEmpty()) store.remember(contentFingerprint);
                continue;
            }
            if (!enabled) {
                store.remember(key);
                if (!contentFingerprint.isEmpty()) store.remember(contentFingerprint);
                continue;
            }
            String title = item.optString("title", AppBrand.name(ctx));
            String message = item.optString("message", "Tienes una novedad en TiendaMix.");
            String deepLink = item.optString("deep_link", AppConfig.homeUrl());
            String type = item.optString("type", "");
            String iconUrl = item.optString("image_url", item.optString("thumbnail_url", ""));
            // An item that fails to show is not remembered, so the next sync tries it again.
            boolean shown = NotificationHelper.show(ctx, key, title, message, deepLink, channelFor(type), iconUrl);
            if (shown) {
                store.remember(key);
                if (!contentFingerprint.isEmpty()) store.remember(contentFingerprint);
                // Only broadcast sources are reported as delivered, and only after they were
                // shown.
                if (broadcast) MobileApiClient.markDelivered(ctx, key);
            }
        }
    }


    private static String smartFingerprint(JSONObject item) {
        String type = item.optString("type", "");
        // Only smart.* types get a fingerprint; the rest return empty and skip the content check.
        // The fingerprint covers type, product_id (0 if absent), title and message, so the same
        // text for another product is still shown.
        if (!type.startsWith("smart.")) return "";
        String canonical = type + "|" + item.optInt("product_id", 0) + "|" +
                item.optString("title", "") + "|" + item.optString("message", "");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte part : digest) hex.append(String.format("%02x", part & 0xff));
            return "smartfp:" + hex;
        } catch (Exception ignored) {
            // Falls back to the 32-bit String hash if SHA-256 is unavailable.
            return "smartfp:" + Integer.toHexString(canonical.hashCode());
        }
    }

    /**
     * For example, order.shipped maps to orders, smart.offer.x to offers, and smart.reminder, null
     * or any unknown type to general.
     */
    private static String channelFor(String type) {
        if (type == null) return "general";
        if (type.startsWith("order.")) return "orders";
        if (type.startsWith("payment.")) return "payments";
        if (type.equals("offer") || type.startsWith("smart.offer") || type.startsWith("smart.product") || type.startsWith("smart.liquidation")) {
            return "offers";
        }
        return "general";
    }
}
