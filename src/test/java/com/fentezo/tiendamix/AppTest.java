package com.fentezo.tiendamix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import storestub.StoreServer;

/** Runs each test after the host's part, against a fresh stand-in store server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected StoreServer server;
    /** The update store.json announces. Only a test of the update puts it back, so that no download outlives its test. */
    protected Object announcedUpdate;

    @Before public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.prepare();
        announcedUpdate = server.store.remove("update");
    }

    protected static void await(BooleanSupplier condition) {
        assertTrue("timed out", Host.runUntil(condition));
    }

    /** Runs the main looper for a while, for answers that change nothing that can be waited for. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        Host.runUntil(() -> System.currentTimeMillis() > end);
    }

    /** This installation as the server knows it (requests left over from an earlier test are other installations). */
    protected StoreServer.Device device() {
        String id = new InstallIdentity(app).id();
        await(() -> server.devices.containsKey(id));
        return server.devices.get(id);
    }

    protected MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for the app to start an activity with this action, passing over others. */
    protected Intent awaitStarted(String action) {
        Intent[] found = {null};
        await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static final class Reply {
        JSONObject json;
        Exception error;
        boolean done;
    }

    /** Makes a MobileApiClient call and waits for its callback. */
    protected static Reply call(Consumer<MobileApiClient.Callback> request) {
        Reply reply = new Reply();
        request.accept((json, error) -> {
            reply.json = json;
            reply.error = error;
            reply.done = true;
        });
        await(() -> reply.done);
        return reply;
    }
}
