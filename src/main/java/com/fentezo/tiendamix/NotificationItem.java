/*
 * Holds one notification parsed from JSON, with only the read flag mutable so the list can mark a
 * row on tap. Missing fields get defaults, and a missing deep link falls back to the API base URL.
 */
package com.fentezo.tiendamix;

import org.json.JSONObject;

public final class NotificationItem {
    public final String key;
    public final String type;
    public final String title;
    public final String message;
    public final String deepLink;
    public final String createdAt;
    public boolean read;

    public NotificationItem(JSONObject object) {
        // optString returns an empty string when "key" is absent.
        this.key = object.optString("key");
        this.type = object.optString("type", "general");
        this.title = object.optString("title", "Notificación");
        this.message = object.optString("message", "");
        this.deepLink = object.optString("deep_link", MobileApiClient.baseUrl());
        this.createdAt = object.optString("created_at", "");
        this.read = object.optBoolean("read", false);
    }
}
