/*
 * Keeps the notification on/off switch and the poll interval in a private preferences file. A
 * bootstrap response writes both fields, and a sync response writes only the fields it carries.
 * Reads default to enabled and 15 minutes, and every write and read clamps the interval to
 * 15..180.
 */
package com.fentezo.tiendamix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class MobilePreferences {
    private static final String PREFS = "tiendamix_mobile_settings";
    private static final String KEY_ENABLED = "notifications_enabled";
    private static final String KEY_POLL = "poll_minutes";

    private MobilePreferences() {
    }

    public static void updateFromBootstrap(Context context, JSONObject object) {
        if (context == null || object == null) return;
        // Example of the clamp: 5 becomes 15, 240 becomes 180, and a missing field gives 15.
        int minutes = Math.max(15, Math.min(180, object.optInt("notification_poll_minutes", 15)));
        prefs(context)
                .edit()
                .putBoolean(KEY_ENABLED, object.optBoolean("notifications_enabled", true))
                .putInt(KEY_POLL, minutes)
                .apply();
    }

    /**
     * Only keys present in the object are written, so a partial sync leaves the other stored value
     * as it was. Sync reads "poll_minutes", while bootstrap reads "notification_poll_minutes".
     */
    public static void updateFromSync(Context context, JSONObject object) {
        if (context == null || object == null) return;
        SharedPreferences.Editor editor = prefs(context).edit();
        if (object.has("notifications_enabled")) editor.putBoolean(KEY_ENABLED, object.optBoolean("notifications_enabled", true));
        if (object.has("poll_minutes")) editor.putInt(KEY_POLL, Math.max(15, Math.min(180, object.optInt("poll_minutes", 15))));
        editor.apply();
    }

    public static boolean notificationsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    public static int pollMinutes(Context context) {
        // The value is clamped again on read, so a stored value outside 15..180 still comes back
        // in range.
        return Math.max(15, Math.min(180, prefs(context).getInt(KEY_POLL, 15)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
