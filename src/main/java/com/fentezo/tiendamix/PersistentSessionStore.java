package com.fentezo.tiendamix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the persistent session token that the store issues for a customer's web login, in private
 * preferences, so the session survives restarts.
 */
public final class PersistentSessionStore {
    private static final String PREFS = "tiendamix_session";
    private static final String KEY_TOKEN = "persistent_token";

    private final SharedPreferences prefs;

    public PersistentSessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A blank stored value counts as no token.
     */
    public boolean hasToken() { return !token().isEmpty(); }

    public String token() {
        String token = prefs.getString(KEY_TOKEN, "");
        return token == null ? "" : token.trim();
    }

    public void save(String token) { prefs.edit().putString(KEY_TOKEN, token == null ? "" : token.trim()).apply(); }

    public void clear() { prefs.edit().remove(KEY_TOKEN).apply(); }
}
