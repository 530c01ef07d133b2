/*
 * Builds and posts local notifications on four fixed channels. show creates the channels and, on
 * Android 13+, requires the notification permission. It then builds a tap intent that carries the
 * deep link and key to MainActivity. The post uses an id derived from the key, so a repeated key
 * replaces the earlier notification. Unknown channel ids fall back to the general channel, and the
 * channel id also picks the notification category.
 */
package com.fentezo.tiendamix;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class NotificationHelper {
    public static final String CHANNEL_ORDERS = "orders";
    public static final String CHANNEL_PAYMENTS = "payments";
    public static final String CHANNEL_OFFERS = "offers";
    public static final String CHANNEL_GENERAL = "general";

    private NotificationHelper() {
    }

    /**
     * Channels exist only on Android 8+, so older versions return at once. Creating a channel
     * whose id already exists does not duplicate it, which lets show call this on every post.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(channel(CHANNEL_ORDERS, "Estado de pedidos", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel(CHANNEL_PAYMENTS, "Pagos", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel(CHANNEL_OFFERS, "Ofertas, liquidación y novedades", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(channel(CHANNEL_GENERAL, "Avisos", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static NotificationChannel channel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(name);
        return channel;
    }

    /**
     * Returns false when the permission is missing or posting throws, and true once notify
     * succeeds.
     */
    public static boolean show(Context context, String key, String title, String message, String deepLink,
                               String channelId, String imageUrl) {
        createChannels(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String safeKey = key == null ? "" : key;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("deep_link", deepLink);
        intent.putExtra("notification_key", safeKey);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code and notification id come from the key's hash, else the deep link's
        // hash, else 1. The same key therefore reuses one PendingIntent slot, refreshed by
        // FLAG_UPDATE_CURRENT, and one notification id, so a repeat replaces the earlier one.
        // Example: two keyless notifications without a link both get id 1, and the second replaces
        // the first.
        int requestId = safeKey.isEmpty() ? (deepLink == null ? 1 : deepLink.hashCode()) : safeKey.hashCode();
        PendingIntent pending = PendingIntent.getActivity(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or empty title falls back to the brand name, and a null message becomes empty
        // text.
        String safeTitle = title == null || title.isEmpty() ? AppBrand.name(context) : title;
        String safeMessage = message == null ? "" : message;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, normalizeChannel(channelId))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(safeTitle)
                .setContentText(safeMessage)
                .setAutoCancel(true)
                .setColor(notificationColor(context))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(category(channelId))
                .setContentIntent(pending);

        // On the main thread no image is loaded, so the call never waits on the loader there.
        // Other threads get the big-picture style only when the loader returns a bitmap, and
        // otherwise fall back to big text.
        Bitmap image = Looper.myLooper() == Looper.getMainLooper() ? null : SecureNotificationImageLoader.load(imageUrl);
        if (image != null) {
            builder.setLargeIcon(image);
            // Passing null to bigLargeIcon hides the large icon in the expanded view, so the
            // picture is not shown twice.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon((Bitmap) null)
                    .setBigContentTitle(safeTitle)
                    .setSummaryText(safeMessage));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(safeMessage));
        }

        // Any exception from notify is turned into false instead of propagating to the caller.
        try {
            NotificationManagerCompat.from(context).notify(requestId, builder.build());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }


    public static void clearAll(Context context) {
        try { NotificationManagerCompat.from(context).cancelAll(); } catch (Exception ignored) {}
    }

    /**
     * Falls back to black when the brand color string cannot be parsed by Color.parseColor.
     */
    private static int notificationColor(Context context) {
        try { return Color.parseColor(AppBrand.primaryColor(context)); } catch (Exception ignored) { return Color.BLACK; }
    }

    /**
     * Orders and payments count as status updates and offers as promotions. Any other id,
     * including null, counts as a message.
     */
    private static String category(String channelId) {
        if (CHANNEL_ORDERS.equals(channelId) || CHANNEL_PAYMENTS.equals(channelId)) return NotificationCompat.CATEGORY_STATUS;
        if (CHANNEL_OFFERS.equals(channelId)) return NotificationCompat.CATEGORY_PROMO;
        return NotificationCompat.CATEGORY_MESSAGE;
    }

    /**
     * Maps null or unknown ids to the general channel, so the builder always targets one of the
     * channels that createChannels makes.
     */
    private static String normalizeChannel(String channelId) {
        return CHANNEL_ORDERS.equals(channelId) || CHANNEL_PAYMENTS.equals(channelId) || CHANNEL_OFFERS.equals(channelId)
                ? channelId
                : CHANNEL_GENERAL;
    }
}
