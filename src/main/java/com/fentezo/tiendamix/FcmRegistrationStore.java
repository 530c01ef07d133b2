/*
 * Keeps this install's push token and a pending-sync flag in app preferences, and reports the
 * token to the server through MobileApiClient.updateFid. ensureRegistration and sync subscribe to
 * the offers topic and fetch the current token, which reaches onRegistered. They then resend a
 * stored token whose flag is still set. The flag is set before each send and cleared only when the
 * server accepts the token that is still stored, so a failed send is retried on a later sync.
 */
package com.fentezo.tiendamix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

public final class FcmRegistrationStore {
    private static final String PREFS = "tiendamix_fcm";
    private static final String KEY_TOKEN = "registration_token";
    private static final String KEY_PENDING_SYNC = "pending_sync";

    private FcmRegistrationStore() {
    }

    public static void ensureRegistration(Context context) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("offers");
        } catch (Exception ignored) {
        }
        sync(context);
    }

    /**
     * getToken answers through a listener, so syncPending usually runs first and works with the
     * token stored by an earlier start.
     */
    public static void sync(Context context) {
        syncCurrentToken(context);
        syncPending(context);
    }

    public static void syncCurrentToken(Context context) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("offers");
        } catch (Exception ignored) {
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (!TextUtils.isEmpty(token)) {
                    onRegistered(context, token);
                }
            }
        });
    }

    public static void onRegistered(Context context, String token) {
        String cleanToken = token.trim();
        if (cleanToken.isEmpty()) {
            return;
        }

        SharedPreferences prefs = prefs(context);
        String previous = prefs.getString(KEY_TOKEN, "");
        // The flag turns on when the token changed and stays on while an earlier send is
        // unconfirmed. For example, the same token with the flag off keeps it off, but the request
        // below still goes out.
        prefs.edit()
                .putString(KEY_TOKEN, cleanToken)
                .putBoolean(KEY_PENDING_SYNC, !cleanToken.equals(previous) || prefs.getBoolean(KEY_PENDING_SYNC, false))
                .apply();

        MobileApiClient.updateFid(context, cleanToken, false, (json, error) -> {
            // Any error leaves the token pending, so syncPending resends it later. The answer for a
            // token that a newer one has replaced leaves the newer one's flag alone.
            if (cleanToken.equals(prefs(context).getString(KEY_TOKEN, ""))) {
                prefs(context).edit().putBoolean(KEY_PENDING_SYNC, error != null).apply();
            }
        });
    }


    public static void onUnregistered(Context context, String token) {
        // The local token is dropped before the server answers, and that answer is ignored, so a
        // failed unregister is not retried.
        prefs(context).edit().remove(KEY_TOKEN).putBoolean(KEY_PENDING_SYNC, false).apply();
        MobileApiClient.updateFid(context, token, true, (json, error) -> {
        });
    }

    public static void syncPending(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, "");
        // With no stored token, fetch one instead; its onRegistered call does the send.
        if (TextUtils.isEmpty(token)) {
            syncCurrentToken(context);
            return;
        }
        if (!prefs.getBoolean(KEY_PENDING_SYNC, false)) {
            return;
        }

        MobileApiClient.updateFid(context, token, false, (json, error) -> {
            if (error == null && token.equals(prefs(context).getString(KEY_TOKEN, ""))) {
                prefs(context).edit().putBoolean(KEY_PENDING_SYNC, false).apply();
            }
        });
    }

    public static void markPending(Context context) {
        prefs(context).edit().putBoolean(KEY_PENDING_SYNC, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
