/*
 * Checks how store settings and branding from the server are kept, using only the app's static
 * getters after each update. The poll interval read back as 15 for 5 and 180 for 600. A sync that
 * names one setting keeps the others, while a bootstrap that lacks a key resets it. Brand fields
 * that fail a check leave the stored value untouched.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsRulesTest extends AppTest {
    @Test public void pollIntervalIsClampedAndPartialSyncKeepsTheRest() throws Exception {
        MobilePreferences.updateFromBootstrap(app, new JSONObject().put("notification_poll_minutes", 5));
        assertEquals(15, MobilePreferences.pollMinutes(app));
        MobilePreferences.updateFromBootstrap(app, new JSONObject().put("notification_poll_minutes", 600).put("notifications_enabled", false));
        assertEquals(180, MobilePreferences.pollMinutes(app));
        assertFalse(MobilePreferences.notificationsEnabled(app));
        // Sync reads the key poll_minutes, not bootstrap's notification_poll_minutes. A sync
        // naming only the interval leaves notifications disabled as before.
        MobilePreferences.updateFromSync(app, new JSONObject().put("poll_minutes", 45));
        assertEquals(45, MobilePreferences.pollMinutes(app));
        assertFalse(MobilePreferences.notificationsEnabled(app));
        // A bootstrap with neither key brings back 15 minutes and enabled notifications, unlike
        // the partial sync above.
        MobilePreferences.updateFromBootstrap(app, new JSONObject());
        assertEquals(15, MobilePreferences.pollMinutes(app));
        assertTrue(MobilePreferences.notificationsEnabled(app));
    }

    @Test public void brandTakesOnlyValidFields() throws Exception {
        AppBrand.update(app, new JSONObject().put("app_name", "La Gran Tienda").put("logo_url", "https://store.example/brand/logo.png")
                .put("theme", new JSONObject().put("primary_color", "#1a2B3c")));
        // Each field here is refused, so the first update's values survive: a blank name, a logo
        // on another host and a three-digit colour.
        AppBrand.update(app, new JSONObject().put("app_name", "  ").put("logo_url", "https://evil.example/logo.png")
                .put("theme", new JSONObject().put("primary_color", "#FFF")));
        // An update carrying only a name leaves the logo and colour as they were.
        AppBrand.update(app, new JSONObject().put("app_name", "La Gran Tienda"));
        assertEquals("La Gran Tienda", AppBrand.name(app));
        assertEquals("https://store.example/brand/logo.png", AppBrand.logoUrl(app));
        assertEquals("#1a2B3c", AppBrand.primaryColor(app));
        // Several words give the first letters of the first and last word: "La Gran Tienda" gives
        // L and T.
        assertEquals("LT", AppBrand.initials(app));
        // One hyphenated word gives its first two letters uppercased. An empty logo_url is
        // accepted and clears the logo, unlike the blank name above.
        AppBrand.update(app, new JSONObject().put("app_name", "mi-tienda").put("logo_url", ""));
        assertEquals("MI", AppBrand.initials(app));
        assertEquals("", AppBrand.logoUrl(app));
        // A name with no letters falls back to the initials TM.
        AppBrand.update(app, new JSONObject().put("app_name", "-"));
        assertEquals("TM", AppBrand.initials(app));
    }
}
