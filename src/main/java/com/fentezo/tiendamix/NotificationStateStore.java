/*
 * Remembers which notification keys have been seen, plus a primed flag and a customer id, in a
 * private preferences file. Keys form an ordered set, oldest first, capped at 320 and saved as a
 * JSON array so the order survives reloads. The prime methods seed the set from a server item list
 * and mark the store primed, remember adds one key later, and reset wipes everything. Public
 * methods are synchronized on the instance, and each write goes load, change, trim, save.
 */
package com.fentezo.tiendamix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationStateStore {
    private static final String PREFS = "tiendamix_notification_state";
    private static final String KEY_KEYS = "known_keys";
    private static final String KEY_ORDERED_KEYS = "known_keys_ordered";
    private static final String KEY_PRIMED = "primed";
    private static final String KEY_CUSTOMER = "customer_id";
    /**
     * The cap on remembered keys; trim drops the oldest keys beyond it.
     */
    private static final int MAX_KEYS = 320;

    private final SharedPreferences prefs;

    public NotificationStateStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized boolean isPrimed() { return prefs.getBoolean(KEY_PRIMED, false); }
    /**
     * Returns 0 when no customer id has been saved.
     */
    public synchronized int customerId() { return prefs.getInt(KEY_CUSTOMER, 0); }

    /**
     * Clears the keys, primed flag and customer id together.
     */
    public synchronized void reset() { prefs.edit().clear().apply(); }

    /**
     * Marks every keyed item as seen, whatever its prefix.
     */
    public synchronized void prime(JSONArray items, int customerId) {
        LinkedHashSet<String> keys = load();
        addAll(keys, items, false);
        save(keys, true, customerId);
    }

    /**
     * Works like prime, but only keys starting with "n:" are added.
     */
    public synchronized void baselineCustomer(JSONArray items, int customerId) {
        LinkedHashSet<String> keys = load();
        addAll(keys, items, true);
        save(keys, true, customerId);
    }

    /**
     * Marca como vistos los avisos del cliente. Los primeros avisos no leídos,
     * hasta replayLimit (como máximo 10), quedan sin marcar para que se
     * notifiquen; los demás se toman como ya vistos.
     */
    public synchronized void primeForCustomer(JSONArray items, int customerId, int replayLimit) {
        LinkedHashSet<String> keys = load();
        // The limit is clamped to 0..10, so -3 gives 0 and 25 gives 10.
        int replayAllowance = Math.max(0, Math.min(10, replayLimit));
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key", "");
                if (key.isEmpty()) continue;
                boolean alreadyRead = item.optBoolean("read", false);
                // Example with limit 3 and items [unread A, read B, unread C, unread D, unread E]:
                // A, C and D are left unmarked, while B and E are stored.
                if (!alreadyRead && replayAllowance > 0) {
                    replayAllowance--;
                    continue;
                }
                keys.add(key);
            }
        }
        trim(keys);
        save(keys, true, customerId);
    }

    /**
     * Reads from preferences on every call; nothing is cached in memory.
     */
    public synchronized boolean contains(String key) { return load().contains(key); }

    /**
     * Removing and then re-adding a key moves it to the newest end, so recently seen keys survive
     * trimming. The primed flag and customer id are saved back unchanged.
     */
    public synchronized void remember(String key) {
        if (key == null || key.isEmpty()) return;
        LinkedHashSet<String> keys = load();
        keys.remove(key);
        keys.add(key);
        trim(keys);
        save(keys, prefs.getBoolean(KEY_PRIMED, false), prefs.getInt(KEY_CUSTOMER, 0));
    }

    private void addAll(LinkedHashSet<String> keys, JSONArray items, boolean customerItemsOnly) {
        if (items == null) return;
        // The walk runs from last to first, so the array's first item ends up newest. A key
        // already known is moved rather than duplicated.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key", "");
            if (key.isEmpty() || customerItemsOnly && !key.startsWith("n:")) continue;
            keys.remove(key);
            keys.add(key);
        }
        trim(keys);
    }

    /**
     * A string set loses its order when preferences are read again from disk, so the keys are kept
     * in order as a JSON array. A set saved before that is read as it comes.
     */
    private LinkedHashSet<String> load() {
        String ordered = prefs.getString(KEY_ORDERED_KEYS, null);
        if (ordered == null) {
            Set<String> stored = prefs.getStringSet(KEY_KEYS, null);
            return stored == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(stored);
        }
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(ordered);
            // If the stored text fails to parse, the keys read so far are returned, and there may
            // be none.
            for (int i = 0; i < array.length(); i++) keys.add(array.getString(i));
        } catch (JSONException ignored) {
        }
        return keys;
    }

    /**
     * Removes from the front, which holds the oldest keys. Example: with 325 keys, the first 5 go
     * and 320 remain.
     */
    private void trim(LinkedHashSet<String> keys) {
        if (keys.size() <= MAX_KEYS) return;
        List<String> ordered = new ArrayList<>(keys);
        int remove = ordered.size() - MAX_KEYS;
        for (int i = 0; i < remove; i++) keys.remove(ordered.get(i));
    }

    /**
     * Removing the older string-set key leaves only the ordered array after any save.
     */
    private void save(LinkedHashSet<String> keys, boolean primed, int customerId) {
        prefs.edit()
                .remove(KEY_KEYS)
                .putString(KEY_ORDERED_KEYS, new JSONArray(keys).toString())
                .putBoolean(KEY_PRIMED, primed)
                .putInt(KEY_CUSTOMER, customerId)
                .apply();
    }
}
