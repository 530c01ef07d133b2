/*
 * Checks the client-side rules the app keeps on its own: file type detection by content, session
 * token storage, which URLs count as store URLs, install identity creation, and how
 * MobileApiClient reports failures. The identity and API tests go through the server prepared by
 * AppTest, so the server's sessions, redirects and maintenance flag decide which error each call
 * gets. The raw request method is reached by reflection, so renaming it or changing its parameter
 * list breaks the URL refusal test.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ClientRulesTest extends AppTest {
    /**
     * Narrows each int to a byte so that signatures with values above 127 can be written as plain
     * hex literals.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * The type comes from the leading bytes alone, since none of these inputs carry a name or
     * extension.
     */
    @Test public void fileValidatorKnowsSafeTypesByTheirBytes() {
        assertEquals("application/pdf", SecureFileValidator.detectMime("%PDF-1.4\n".getBytes()));
        assertEquals("image/jpeg", SecureFileValidator.detectMime(bytes(0xFF, 0xD8, 0xFF, 0xE0)));
        assertEquals("image/png", SecureFileValidator.detectMime(bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)));
        // The webp and wave inputs share the same container header and differ only in the form tag
        // after it, so both cases together show that the tag is read.
        assertEquals("image/webp", SecureFileValidator.detectMime("RIFF\0\0\0\0WEBPVP8 ".getBytes()));
        assertNull(SecureFileValidator.detectMime("RIFF\0\0\0\0WAVEfmt ".getBytes()));
        assertNull(SecureFileValidator.detectMime(bytes(0x50, 0x4B, 0x03, 0x04)));
        // A header cut short of the full signature gives null instead of a guessed type.
        assertNull(SecureFileValidator.detectMime("%PD".getBytes()));
        assertNull(SecureFileValidator.detectMime(null));
    }

    /**
     * A blank token counts as no token, and a padded one is stored trimmed.
     */
    @Test public void sessionStoreTreatsBlankAsNoToken() {
        PersistentSessionStore store = new PersistentSessionStore(app);
        store.save("   ");
        assertFalse(store.hasToken());
        store.save(" abc ");
        // A new store instance reads what the earlier one saved, so the trimmed value was
        // persisted and not just kept in memory.
        assertEquals("abc", new PersistentSessionStore(app).token());
        store.clear();
        // After clear, token() gives an empty string rather than null.
        assertEquals("", store.token());
    }

    /**
     * Under these cases only https on the default port counts, with the host matched
     * case-insensitively. A host that merely starts with the store host, a relative path, another
     * scheme and null are all refused.
     */
    @Test public void trustedStoreUrlsAndUrlBuilding() {
        assertTrue(AppConfig.isTrustedStoreUrl("https://store.example/pedidos/1?x=1"));
        assertTrue(AppConfig.isTrustedStoreUrl("https://STORE.example:443/"));
        assertFalse(AppConfig.isTrustedStoreUrl("http://store.example/"));
        assertFalse(AppConfig.isTrustedStoreUrl("https://store.example:8443/"));
        assertFalse(AppConfig.isTrustedStoreUrl("https://store.example.evil.com/"));
        assertFalse(AppConfig.isTrustedStoreUrl("/relativo"));
        assertFalse(AppConfig.isTrustedStoreUrl("mailto:a@store.example"));
        assertFalse(AppConfig.isTrustedStoreUrl(null));
        // url() trims the input and any leading slash before joining it to the base. An input of a
        // lone slash or null gives the bare base with no trailing slash.
        assertEquals("https://store.example/api/x", AppConfig.url("api/x"));
        assertEquals("https://store.example/api/x", AppConfig.url(" /api/x "));
        assertEquals("https://store.example", AppConfig.url("/"));
        assertEquals("https://store.example", AppConfig.url(null));
    }

    /**
     * The id and secret survive new instances, but they are regenerated once the key stored under
     * this alias is deleted, since the saved values can no longer be used without it.
     */
    @Test public void installIdentityIsStableAndRotatesWhenItsSecretIsLost() throws Exception {
        InstallIdentity first = new InstallIdentity(app);
        String id = first.id();
        String secret = first.secret();
        assertTrue(id.startsWith("and-"));
        assertEquals(96, secret.length());
        assertEquals(id, new InstallIdentity(app).id());
        assertEquals(secret, new InstallIdentity(app).secret());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("tiendamix.device.identity.v2");
        InstallIdentity rotated = new InstallIdentity(app);
        assertNotEquals(id, rotated.id());
        assertEquals(96, rotated.secret().length());
        assertNotEquals(secret, rotated.secret());
    }

    /**
     * Ten rounds narrow the race window. In each round, six threads wait on one latch and then
     * build identities at the same moment, and every one must see the pair that ends up stored.
     */
    @Test public void installIdentityIsMadeOnceWhenRequestsStartTogether() throws Exception {
        for (int round = 0; round < 10; round++) {
            // Wipes the stored identity so each round creates a new one instead of reading the
            // last.
            app.getSharedPreferences("tiendamix_mobile_identity", Context.MODE_PRIVATE).edit().clear().commit();
            ExecutorService requests = Executors.newFixedThreadPool(6);
            CountDownLatch start = new CountDownLatch(1);
            List<Future<String>> seen = new ArrayList<>();
            for (int i = 0; i < 6; i++) seen.add(requests.submit(() -> {
                start.await();
                InstallIdentity identity = new InstallIdentity(app);
                return identity.id() + " " + identity.secret();
            }));
            start.countDown();
            InstallIdentity stored = new InstallIdentity(app);
            // The pair read after the race is the stored one, and every thread's pair must equal
            // it, so no thread kept a second identity of its own.
            for (Future<String> identity : seen) assertEquals(stored.id() + " " + stored.secret(), identity.get());
            requests.shutdown();
        }
    }

    /**
     * Fails with the actual error text when the callback got anything other than an ApiException.
     */
    private static MobileApiClient.ApiException apiError(Reply reply) {
        assertTrue(String.valueOf(reply.error), reply.error instanceof MobileApiClient.ApiException);
        return (MobileApiClient.ApiException) reply.error;
    }

    /**
     * An unknown session is refused with 401 and the server's message. A blank FID gets a 200
     * whose body is not ok, which is still an ApiException carrying 200. A redirect to another
     * host comes back as a 302 error instead of being followed.
     */
    @Test public void apiClientErrorPaths() throws Exception {
        new PersistentSessionStore(app).save("desconocido");
        MobileApiClient.ApiException refused = apiError(call(cb -> MobileApiClient.notifications(app, cb)));
        assertEquals(401, refused.statusCode);
        assertEquals("La sesión persistente no es válida.", refused.getMessage());

        MobileApiClient.ApiException notOk = apiError(call(cb -> MobileApiClient.updateFid(app, " ", false, cb)));
        assertEquals(200, notOk.statusCode);
        assertEquals("Solicitud incompleta.", notOk.getMessage());

        server.store.getJSONObject("redirects").put("/api/mobile/activity", "https://cdn.example/activity");
        assertEquals(302, apiError(call(cb -> MobileApiClient.foreground(app, cb))).statusCode);

        server.store.put("maintenance", true);
        // With the maintenance flag set, bootstrap ends in a JSONException and not in an
        // ApiException.
        assertTrue(call(cb -> MobileApiClient.bootstrap(app, cb)).error instanceof JSONException);

        // Reaches the private raw request method to show that the URL check sits below every
        // public call.
        Method raw = MobileApiClient.class.getDeclaredMethod("requestBlockingRaw", Context.class, String.class, String.class,
                JSONObject.class, boolean.class, boolean.class, String.class, String.class);
        raw.setAccessible(true);
        for (String url : new String[]{"http://store.example/api/mobile/bootstrap", "https://evil.example/api/mobile/bootstrap", "ftp://store.example/"}) {
            try {
                raw.invoke(null, app, "GET", url, null, false, false, null, null);
                // AssertionError is not an InvocationTargetException, so it escapes the catch and
                // fails the test whenever a URL is accepted.
                throw new AssertionError(url);
            } catch (InvocationTargetException expected) {
                assertTrue(expected.getCause() instanceof IllegalStateException);
            }
        }
        // The refusals come before any request goes out. The server log holds no line naming the
        // other host and none with the plain bootstrap GET prefix.
        assertTrue(server.log.stream().noneMatch(line -> line.contains("evil") || line.startsWith("GET /api/mobile/bootstrap -> ")));
    }
}
