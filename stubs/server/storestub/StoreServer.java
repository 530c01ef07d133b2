/*
 * Stand-in for the store's server (https://store.example), which can't be had here: a small HTTPS
 * server on 127.0.0.1:443 that serves exactly the mobile API endpoints the app calls
 * (AppConfig.API_*) and the files the app fetches from the store (files/: brand logo, documents,
 * update APKs under /apk/). Store data (brand, settings, customers with their web logins,
 * notifications, the announced update, moved paths, maintenance) come from store.json beside it;
 * devices, push tokens, persistent sessions and read/delivered flags live in memory. Answers use the app's envelope
 * {"ok", "message", "data"}. TLS comes from Conscrypt (the JDK's does not start inside Robolectric)
 * with the self-signed store.example certificate in store.p12; the app's JVM trusts truststore.p12
 * and maps store.example to 127.0.0.1 through the hosts file beside it.
 */
package storestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle in a fixed order: a path listed in store.redirects answers 302
 * before anything else, maintenance then turns only API paths into a 503 HTML page, other API
 * paths go to api, and any remaining path is read from files/ or answered 404. api reads the whole
 * body as JSON and checks the device headers before it looks at the endpoint. So a known id with
 * another secret is refused even on bootstrap, which is the only endpoint that runs without device
 * headers. One instance lives for the whole JVM, and start calls reset on every run, which reloads
 * store.json and clears devices, sessions and log.
 */
public final class StoreServer {
    public static final String BASE = "https://store.example";
    private static final String API = "/api/mobile/";
    private static final Path DIR = Paths.get("stubs", "server").toAbsolutePath();
    private static final Path FILES = DIR.resolve("files");
    private static StoreServer running;

    /** The store's data, as read from store.json; a test may change it. */
    public JSONObject store;
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Persistent session token to customer id. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();

    public static final class Device {
        public final String secret;
        public JSONObject enrolment;
        public String pushToken = "";
        public String notificationsPermission = "";
        public long lastActivity;
        public final Set<String> read = ConcurrentHashMap.newKeySet();
        public final Set<String> delivered = ConcurrentHashMap.newKeySet();

        Device(String secret) { this.secret = secret; }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts the server once per JVM and gives it fresh data and an empty memory. */
    public static synchronized StoreServer start() throws Exception {
        if (running == null) {
            running = new StoreServer();
            running.listen();
        }
        running.reset();
        return running;
    }

    public void reset() throws Exception {
        store = new JSONObject(new String(Files.readAllBytes(DIR.resolve("store.json")), StandardCharsets.UTF_8));
        devices.clear();
        sessions.clear();
        log.clear();
    }

    private void listen() throws Exception {
        char[] password = "tiendamix".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("store.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(managers.getKeyManagers(), null, new SecureRandom());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "store-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String moved = store.optJSONObject("redirects") == null ? "" : store.getJSONObject("redirects").optString(path);
            if (!moved.isEmpty()) {
                status = 302;
                body = new byte[0];
                exchange.getResponseHeaders().set("Location", moved);
            } else if (path.startsWith(API) && store.optBoolean("maintenance")) {
                status = 503;
                type = "text/html";
                body = "<html><body>Tienda en mantenimiento.</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(API)) {
                JSONObject answer;
                try {
                    JSONObject data = api(exchange, path.substring(API.length()));
                    // A request that is understood but not valid is answered 200 with ok false.
                    answer = data == null ? new JSONObject().put("ok", false).put("message", "Solicitud incompleta.")
                            : new JSONObject().put("ok", true).put("data", data);
                } catch (Refusal refusal) {
                    status = refusal.status;
                    answer = new JSONObject().put("ok", false).put("message", refusal.getMessage());
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = FILES.resolve(path.substring(1)).normalize();
                if (file.startsWith(FILES) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    type = URLConnection.guessContentTypeFromName(file.toString());
                    if (type == null) type = "application/vnd.android.package-archive";
                } else {
                    status = 404;
                    body = "{\"ok\":false,\"message\":\"No encontrado.\"}".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception error) {
            status = 500;
            body = ("{\"ok\":false,\"message\":\"" + error.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private JSONObject api(HttpExchange exchange, String endpoint) throws Exception {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        Device device = device(exchange);
        if (endpoint.equals("bootstrap")) return bootstrap(parameter(query, "version_code"));
        if (device == null) throw new Refusal(401, "Faltan las credenciales del dispositivo.");
        String token = exchange.getRequestHeaders().getFirst("X-Mobile-Session");
        Integer customer = token == null ? null : sessions.get(token);
        if (token != null && customer == null) throw new Refusal(401, "La sesión persistente no es válida.");
        switch (endpoint) {
            case "device/enroll":
                device.enrolment = body;
                device.notificationsPermission = body.optString("notifications_permission");
                return new JSONObject().put("installation_id", exchange.getRequestHeaders().getFirst("X-Device-ID"));
            case "device/fcm":
                if (body.optString("fid").trim().isEmpty()) return null;
                device.pushToken = body.optBoolean("unregister") ? "" : body.optString("fid");
                device.notificationsPermission = body.optString("notifications_permission");
                return new JSONObject();
            case "activity":
                device.lastActivity = System.currentTimeMillis();
                return new JSONObject();
            case "notifications":
                return notifications(device, customer, parameter(query, "limit"));
            case "notifications/read":
                addKeys(device.read, body);
                return new JSONObject();
            case "notifications/delivered":
                addKeys(device.delivered, body);
                return new JSONObject();
            case "device/register":
                return register(exchange);
            case "session/restore":
                if (customer == null) throw new Refusal(401, "No hay una sesión persistente.");
                exchange.getResponseHeaders().add("Set-Cookie", customer(customer).getString("session_cookie") + "; Path=/; Secure; HttpOnly");
                return new JSONObject().put("customer_id", customer);
            case "session/revoke":
                if (token != null) sessions.remove(token);
                return new JSONObject();
            default:
                throw new Refusal(404, "Ruta desconocida.");
        }
    }

    /** A device is recorded with its secret when first seen; a known id with another secret is refused. */
    private Device device(HttpExchange exchange) throws Refusal {
        String id = exchange.getRequestHeaders().getFirst("X-Device-ID");
        String secret = exchange.getRequestHeaders().getFirst("X-Device-Secret");
        if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) return null;
        Device device = devices.computeIfAbsent(id, key -> new Device(secret));
        if (!device.secret.equals(secret)) throw new Refusal(403, "Las credenciales del dispositivo no coinciden.");
        return device;
    }

    private JSONObject bootstrap(int versionCode) throws Exception {
        JSONObject data = new JSONObject(store.getJSONObject("brand").toString());
        JSONObject settings = store.getJSONObject("settings");
        for (Iterator<String> names = settings.keys(); names.hasNext(); ) {
            String name = names.next();
            data.put(name, settings.get(name));
        }
        JSONObject update = store.optJSONObject("update");
        if (update != null && update.getInt("version_code") > versionCode) {
            String file = update.getString("file");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(FILES.resolve("apk").resolve(file)));
            StringBuilder sha = new StringBuilder();
            for (byte part : digest) sha.append(String.format("%02x", part & 0xff));
            data.put("update", new JSONObject()
                    .put("version_code", update.getInt("version_code"))
                    .put("version_name", update.optString("version_name"))
                    .put("apk_url", BASE + "/apk/" + file)
                    .put("sha256", sha));
        }
        return data;
    }

    /** The store's broadcasts and the session's customer items, newest first, with this device's flags. */
    private JSONObject notifications(Device device, Integer customer, int limit) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = store.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = new JSONObject(all.getJSONObject(i).toString());
            Object owner = item.remove("customer_id");
            if (owner != null && !owner.equals(customer)) continue;
            String key = item.getString("key");
            items.add(item.put("read", device.read.contains(key)).put("delivered", device.delivered.contains(key)));
        }
        items.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        JSONObject settings = store.getJSONObject("settings");
        return new JSONObject()
                .put("customer_id", customer == null ? 0 : customer)
                .put("notifications_enabled", settings.optBoolean("notifications_enabled", true))
                .put("poll_minutes", settings.optInt("notification_poll_minutes", 15))
                .put("items", new JSONArray(items.subList(0, Math.min(Math.max(limit, 0), items.size()))));
    }

    /** A customer's web login (session cookie and CSRF token) buys a persistent session token. */
    private JSONObject register(HttpExchange exchange) throws Exception {
        String csrf = exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        List<String> cookies = cookie == null ? List.of() : Arrays.asList(cookie.split("\\s*;\\s*"));
        JSONArray customers = store.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (customer.getString("csrf_token").equals(csrf) && cookies.contains(customer.getString("session_cookie"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, customer.getInt("id"));
                return new JSONObject().put("token", token).put("customer_id", customer.getInt("id"));
            }
        }
        throw new Refusal(401, "La sesión web no es válida.");
    }

    private JSONObject customer(int id) throws Exception {
        JSONArray customers = store.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getInt("id") == id) return customers.getJSONObject(i);
        }
        throw new Refusal(401, "El cliente ya no existe.");
    }

    private static void addKeys(Set<String> flags, JSONObject body) {
        JSONArray keys = body.optJSONArray("keys");
        for (int i = 0; keys != null && i < keys.length(); i++) flags.add(keys.optString(i));
    }

    private static int parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                try { return Integer.parseInt(pair.substring(name.length() + 1)); } catch (NumberFormatException ignored) { return 0; }
            }
        }
        return 0;
    }
}
