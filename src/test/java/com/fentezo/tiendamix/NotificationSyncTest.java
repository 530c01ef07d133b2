/*
 * Tests how fetched notifications become system notifications: channel choice, brand colour,
 * pictures, delivery receipts, and the memory that stops an item from showing twice.
 * MobileNotificationProcessor.process takes one server envelope and shares its state with
 * NotificationStateStore, so the order of calls within a test matters. The first call only primes
 * that state, and later calls show only what it does not yet hold. Worker runs add the session
 * rules: a refused session wipes state, and other failures ask for a retry.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NotificationSyncTest extends AppTest {
    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    private int posted() {
        return shadowOf(manager()).size();
    }

    private NotificationSyncWorker worker() {
        return TestListenableWorkerBuilder.from(app, NotificationSyncWorker.class).build();
    }

    /**
     * Grants the notification permission and gives the server a session for customer 7 that the
     * app has already stored.
     */
    private void signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server.sessions.put("sesion-ana", 7);
        new PersistentSessionStore(app).save("sesion-ana");
    }

    @Test public void scheduledSyncPostsInChannelsWithPictureAndReceiptsOnce() throws Exception {
        signIn();
        start(new Intent());
        // Waiting for the bootstrap colour makes sure the colour is in place before the sync posts
        // anything.
        await(() -> "#1A7F5A".equals(AppBrand.primaryColor(app)));
        UUID work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.SYNC_WORK).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Marks the periodic delay and constraints as met so the scheduled run happens now.
        driver.setPeriodDelayMet(work);
        driver.setAllConstraintsMet(work);
        // Four items are posted, but the server records delivery only for the two whose keys start
        // with a:.
        await(() -> posted() == 4 && device().delivered.size() == 2);
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification n : shadowOf(manager()).getAllNotifications()) byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        assertEquals("orders", byTitle.get("Pedido enviado").getChannelId());
        assertEquals("payments", byTitle.get("Pago recibido").getChannelId());
        assertEquals("offers", byTitle.get("Ofertas de diciembre").getChannelId());
        assertEquals("general", byTitle.get("Horario festivo").getChannelId());
        assertTrue(byTitle.get("Ofertas de diciembre").extras.containsKey(Notification.EXTRA_PICTURE));
        // The brand colour "#1A7F5A" with full alpha is 0xFF1A7F5A.
        assertEquals(0xFF1A7F5A, byTitle.get("Pedido enviado").color);
        assertEquals(Set.of("a:101", "a:102"), device().delivered);

        // After the posts are cleared, a second run posts nothing, because every item is already
        // remembered.
        manager().cancelAll();
        assertEquals(Result.success(), worker().doWork());
        assertEquals(0, posted());
    }

    @Test public void rejectedSessionWipesStateAndOtherFailuresRetry() throws Exception {
        signIn();
        assertEquals(Result.success(), worker().doWork());
        assertEquals(4, posted());
        // The maintenance flag makes the run ask for a retry and keep its state.
        server.store.put("maintenance", true);
        assertEquals(Result.retry(), worker().doWork());
        server.store.put("maintenance", false);
        // An empty session map makes the server refuse the token. The run still succeeds, but it
        // clears the token and the primed state and posts nothing.
        server.sessions.clear();
        assertEquals(Result.success(), worker().doWork());
        assertFalse(new PersistentSessionStore(app).hasToken());
        assertFalse(new NotificationStateStore(app).isPrimed());
        assertEquals(0, posted());
    }

    private static JSONObject item(String key, String type, String source) throws Exception {
        return new JSONObject().put("key", key).put("type", type).put("source", source)
                .put("title", "T " + key).put("message", "M " + key).put("deep_link", "https://store.example/" + key);
    }

    private void process(Boolean enabled, JSONObject... items) throws Exception {
        // Builds the envelope shape that process reads. notifications_enabled is left out when
        // null.
        JSONObject envelope = new JSONObject().put("customer_id", 7).put("items", new JSONArray(items));
        if (enabled != null) envelope.put("notifications_enabled", enabled);
        MobileNotificationProcessor.process(app, envelope);
    }

    /**
     * Seven unread items come in one first sync. Only the first five in the array, n:0 to n:4, are
     * shown, and n:5 and n:6 are remembered without being shown, so repeating the call shows
     * nothing more.
     */
    @Test public void firstSyncShowsAtMostTheFiveNewestUnread() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject[] items = new JSONObject[7];
        for (int i = 0; i < 7; i++) items[i] = item("n:" + i, "order.paid", "order");
        process(null, items);
        assertEquals(5, posted());
        assertFalse(shadowOf(manager()).getAllNotifications().stream()
                .anyMatch(n -> n.extras.getString(Notification.EXTRA_TITLE).matches("T n:[56]")));
        process(null, items);
        assertEquals(5, posted());
    }

    @Test public void readDisabledAndDeliveredAreRememberedNotShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An empty envelope primes the state, so later calls are not treated as a first sync.
        process(null);
        // Items marked delivered or read, and items that arrive while notifications are disabled,
        // are remembered. None of them shows up later when notifications are enabled.
        process(null, item("a:1", "offer", "announcement").put("delivered", true), item("n:2", "general", "order").put("read", true));
        process(false, item("n:3", "general", "order"));
        assertEquals(0, posted());
        process(true, item("a:1", "offer", "announcement"), item("n:2", "general", "order"), item("n:3", "general", "order"));
        assertEquals(0, posted());
    }

    @Test public void smartFingerprintShowsSameContentOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        process(null);
        JSONObject first = item("s:1", "smart.offer", "smart").put("title", "Rebaja").put("message", "Cafetera -20%").put("product_id", 9);
        // Only the key changes, so the title, message and product stay the same. A changed
        // product_id counts as new content.
        JSONObject again = new JSONObject(first.toString()).put("key", "s:2");
        process(null, first, again);
        assertEquals(1, posted());
        process(null, new JSONObject(first.toString()).put("key", "s:3").put("product_id", 10));
        assertEquals(2, posted());
    }

    @Test public void itemThatCannotBeShownIsRetriedNextSync() throws Exception {
        process(null);
        // Without the permission nothing is posted, and the item is not remembered either, so it
        // shows on the next sync once the permission is granted.
        process(null, item("n:9", "general", "order"));
        assertEquals(0, posted());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        process(null, item("n:9", "general", "order"));
        assertEquals(1, posted());
    }

    @Test public void stateStoreTrimsTo320OldestFirstAcrossRestarts() {
        NotificationStateStore store = new NotificationStateStore(app);
        for (int i = 0; i < 330; i++) store.remember("k" + i);
        // A restart: the preferences are read again from their file.
        QueuedWork.waitToFinish();
        ReflectionHelpers.<Map<?, ?>>getStaticField(app.getBaseContext().getClass(), "sSharedPrefsCache").clear();
        store = new NotificationStateStore(app);
        store.remember("k330");
        // 331 keys with a limit of 320 drops the oldest 11, k0 to k10, so only keys with i > 10
        // remain.
        for (int i = 0; i <= 330; i++) assertEquals("k" + i, i > 10, store.contains("k" + i));
    }

    @Test public void pushTokenStaysPendingUntilTheServerAcceptsIt() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("tiendamix_fcm", 0);
        server.store.put("maintenance", true);
        // The token is trimmed before it is sent. While the server is in maintenance, the pending
        // flag stays set.
        FcmRegistrationStore.onRegistered(app, " token-1 ");
        await(() -> server.log.stream().anyMatch(line -> line.contains("device/fcm")));
        idleFor(300);
        assertTrue(prefs.getBoolean("pending_sync", false));
        server.store.put("maintenance", false);
        // A later sync clears the pending flag once the server accepts the token.
        FcmRegistrationStore.syncPending(app);
        await(() -> !prefs.getBoolean("pending_sync", true));
        assertEquals("token-1", device().pushToken);
    }
}
