/*
 * Drives MainActivity through start, deep links, bootstrap, push registration and web login, and
 * checks each effect on the server's record of this install. Most checks wait with device(), which
 * polls until the server has seen this install's id, because the app reports over background
 * requests. The login test shows the order that ties the pieces together: a finished page triggers
 * a script whose answer buys a persistent session, and a later start puts the web cookie back from
 * that session before the home page loads.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * The notification permission is not granted here, so enrolment reports it as denied.
     */
    @Test public void startShowsHomePageEnrolsAndPingsForeground() {
        MainActivity activity = start(new Intent());
        assertEquals(AppConfig.homeUrl(), loaded(activity));
        await(() -> device().enrolment != null && device().lastActivity > 0);
        assertEquals("denied", device().enrolment.optString("notifications_permission"));
        activity.findViewById(R.id.btnNotifications).performClick();
        assertEquals(NotificationCenterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void deepLinkLoadsTrustedStoreUrlsOnly() {
        // A deep link that is loaded also marks its notification_key as read on the server.
        Intent intent = new Intent().putExtra("deep_link", "https://store.example/pedidos/5521").putExtra("notification_key", "n:201");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("https://store.example/pedidos/5521", loaded(controller.get()));
        await(() -> device().read.contains("n:201"));
        // A later intent with a link to another host is ignored, and the page stays where it was.
        controller.newIntent(new Intent().putExtra("deep_link", "https://evil.example/x"));
        assertEquals("https://store.example/pedidos/5521", loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("deep_link", "https://store.example/ofertas").putExtra("notification_key", "a:101"));
        assertEquals("https://store.example/ofertas", loaded(controller.get()));
        await(() -> device().read.contains("a:101"));
        // A plain http link at a fresh start falls back to the home page.
        assertEquals(AppConfig.homeUrl(), loaded(start(new Intent().putExtra("deep_link", "http://store.example/x"))));
    }

    @Test public void bootstrapAppliesSettingsBrandAndSyncInterval() throws Exception {
        MainActivity activity = start(new Intent());
        // The logo is fetched and drawn asynchronously, so the test waits until both the cache and
        // the brand view have it.
        await(() -> AppBrand.cachedLogo(app) != null && activity.findViewById(R.id.brandMark).getBackground() instanceof BitmapDrawable);
        assertEquals("Tienda Mix Demo", AppBrand.name(app));
        assertEquals("#1A7F5A", AppBrand.primaryColor(app));
        assertEquals(30, MobilePreferences.pollMinutes(app));
        WorkInfo sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.SYNC_WORK).get().get(0);
        // The periodic sync follows the poll minutes: 30 × 60,000 = 1,800,000 ms.
        assertEquals(30 * 60_000L, sync.getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test public void failedBootstrapKeepsStoredBrand() throws Exception {
        AppBrand.update(app, new JSONObject().put("app_name", "Antes Tienda").put("theme", new JSONObject().put("primary_color", "#102030")));
        server.store.put("maintenance", true);
        MainActivity activity = start(new Intent());
        // A failed bootstrap changes nothing that can be awaited, so after its request shows up in
        // the log the looper just runs for a while.
        await(() -> server.log.stream().anyMatch(line -> line.contains("bootstrap")));
        idleFor(500);
        assertEquals("Antes Tienda", AppBrand.name(app));
        // The brand mark shows initials from the stored name, here A and T.
        assertEquals("AT", ((TextView) activity.findViewById(R.id.brandMark)).getText().toString());
        // Poll minutes stay at 15 instead of the 30 that a successful bootstrap sets.
        assertEquals(15, MobilePreferences.pollMinutes(app));
    }

    @Test public void pushTokenAndPermissionAnswerReachServer() {
        MainActivity activity = start(new Intent());
        await(() -> !device().pushToken.isEmpty() && "denied".equals(device().notificationsPermission));
        String token = device().pushToken;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A grant result of 0 is PERMISSION_GRANTED. The answer is sent to the server while the
        // push token already sent stays the same.
        activity.onRequestPermissionsResult(33, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        await(() -> "granted".equals(device().notificationsPermission));
        assertEquals(token, device().pushToken);
    }

    @Test public void webLoginBuysSessionThatIsRestoredAndRevoked() {
        MainActivity first = start(new Intent());
        CookieManager.getInstance().setCookie(AppConfig.baseUrl(), "tiendamix_session=ana-web-session");
        // A finished page makes the activity run a script. The callback then hands it a
        // JSON-quoted string, the form in which the web view returns script results.
        shadowOf(webView(first)).getWebViewClient().onPageFinished(webView(first), AppConfig.homeUrl());
        shadowOf(webView(first)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"csrf-ana-7\"");
        PersistentSessionStore session = new PersistentSessionStore(app);
        await(session::hasToken);
        // The server maps the bought session to customer 7.
        assertEquals(Integer.valueOf(7), server.sessions.get(session.token()));

        // With the cookies gone, the second start can only get the web cookie back from the stored
        // session.
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity second = start(new Intent());
        await(() -> AppConfig.homeUrl().equals(loaded(second)));
        assertEquals("tiendamix_session=ana-web-session", CookieManager.getInstance().getCookie(AppConfig.baseUrl()));

        // Starting the logout page clears the local session and revokes it on the server.
        shadowOf(webView(second)).getWebViewClient().onPageStarted(webView(second), "https://store.example/logout", null);
        await(() -> !session.hasToken());
        assertTrue(server.sessions.isEmpty());
    }

    /**
     * A session the server does not know is dropped before the home page is shown.
     */
    @Test public void rejectedSessionIsClearedBeforeTheFirstPage() {
        PersistentSessionStore session = new PersistentSessionStore(app);
        session.save("revocado");
        MainActivity activity = start(new Intent());
        await(() -> AppConfig.homeUrl().equals(loaded(activity)));
        assertFalse(session.hasToken());
    }
}
