package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StoreServer server;

    @Before public void setUp() throws Exception {
        server = Host.prepare();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test public void startShowsTheStoreHomePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppConfig.homeUrl(), loaded(activity));
        assertTrue(Host.runUntil(() -> server.devices.values().stream().anyMatch(d -> d.enrolment != null && d.lastActivity > 0)));
    }

    @Test public void deepLinkLoadsTrustedStoreUrlsOnly() {
        Intent intent = new Intent().putExtra("deep_link", "https://store.example/pedidos/5521");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("https://store.example/pedidos/5521", loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("deep_link", "https://evil.example/x"));
        assertEquals("https://store.example/pedidos/5521", loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("deep_link", "https://store.example/ofertas"));
        assertEquals("https://store.example/ofertas", loaded(controller.get()));
        MainActivity untrusted = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("deep_link", "http://store.example/x")).setup().get();
        assertEquals(AppConfig.homeUrl(), loaded(untrusted));
    }
}
