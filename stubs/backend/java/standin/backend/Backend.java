// The backend stand-in: stands in for the app's own server (the JSON API under /data_models/ on
// every host name in stubs/hosts) and the few outside web services the app calls. It listens on
// the address stubs/hosts gives prod.app.example, ports 80 and 443, keeps its state in memory
// (Store, seeded from stubs/backend/seed.json) and does the work of each endpoint.
// Set -Dstandin.log to print one line per request.
package standin.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final boolean LOG = System.getProperty("standin.log") != null;
    private static final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
    private static final List<Runnable> resetHooks = new CopyOnWriteArrayList<Runnable>();
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static final AtomicInteger plain = new AtomicInteger();
    private static final Store store = new Store();
    private static HttpServer http;
    private static HttpsServer https;
    private static boolean registered;

    private Backend() {
    }

    /** Each job area registers its endpoints here, one line per area. */
    private static void registerAreas() {
        Boot.register();
        MapData.register();
        Accounts.register();
        Events.register();
        Chats.register();
        Invites.register();
        Points.register();
        Checkins.register();
        Feeds.register();
        Prompts.register();
        Profiles.register();
        Radar.register();
    }

    /**
     * Registers an endpoint: path is the part after "/data_models/" without slashes at the ends
     * ("login", "chat/add"), or a full path starting with "/" for other paths. A full path also
     * answers for the paths under it that have no endpoint of their own ("/images" serves
     * "/images/pin.png"; "/" answers whatever else).
     */
    public static void register(String path, Endpoint e) {
        endpoints.put(path, e);
    }

    /** Runs on each reset(), after the store is back to the seed: an area clears its own state. */
    public static void onReset(Runnable hook) {
        resetHooks.add(hook);
    }

    /** Starts the server (seeding the state) unless it is running. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        if (!registered) {
            registerAreas();
            registered = true;
        }
        reset();
        try {
            InetAddress address = InetAddress.getByName("prod.app.example");
            ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-standin");
                    t.setDaemon(true);
                    return t;
                }
            });
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(System.getProperty("standin.keystore"));
            try {
                keys.load(in, PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", Backend::exchange);
                s.setExecutor(pool);
                s.start();
            }
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        http = null;
        https = null;
    }

    /** State back to the seed. */
    public static void reset() {
        synchronized (store) {
            try {
                store.load(dataFile(""));
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in could not read its seed", e);
            }
            for (Runnable hook : resetHooks) {
                hook.run();
            }
        }
    }

    /** The {"response": ...} answer the app reads. */
    static JSONObject answer(String response) throws JSONException {
        return new JSONObject().put("response", response);
    }

    public static Store store() {
        return store;
    }

    /** Requests being handled right now. */
    public static int inFlight() {
        return inFlight.get();
    }

    /** Requests that came over plain HTTP (port 80), not TLS, since the JVM started. */
    public static int plainRequests() {
        return plain.get();
    }

    /** A file under the stand-in's data folder (system property standin.data). */
    public static File dataFile(String name) {
        return new File(System.getProperty("standin.data", "stubs/backend"), name);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on prod.app.example, ports 80 and 443");
        Thread.currentThread().join();
    }

    private static Endpoint find(String path) {
        String key = path.replaceAll("^/+|/+$", "");
        if (key.startsWith("data_models/")) {
            return endpoints.get(key.substring("data_models/".length()).replaceAll("^/+", ""));
        }
        for (key = "/" + key; ; key = key.substring(0, key.lastIndexOf('/'))) {
            Endpoint e = endpoints.get(key.isEmpty() ? "/" : key);
            if (e != null || key.isEmpty()) {
                return e;
            }
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        boolean tls = ex instanceof HttpsExchange;
        if (!tls) {
            plain.incrementAndGet();
        }
        try {
            Request r = new Request(ex);
            Endpoint e = find(r.path());
            Response res;
            if (e == null) {
                System.err.println("backend stand-in: no endpoint for " + r.method() + " " + r.host() + r.path());
                res = Response.text(404, "no endpoint");
            } else {
                try {
                    Object o;
                    synchronized (store) {
                        o = e.handle(r);
                    }
                    res = response(o);
                } catch (Exception x) {
                    x.printStackTrace();
                    res = Response.text(500, String.valueOf(x));
                }
            }
            if (LOG) {
                String q = ex.getRequestURI().getRawQuery();
                System.out.println("backend: " + r.method() + " " + (tls ? "https://" : "http://") + r.host() + r.path() + (q == null ? "" : "?" + q)
                        + " -> " + res.status + " " + res.bytes.length + "b");
            }
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (Map.Entry<String, String> h : res.headers.entrySet()) {
                header(ex.getResponseHeaders(), h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
            ex.getResponseBody().write(res.bytes);
        } finally {
            ex.close();
            inFlight.decrementAndGet();
        }
    }

    /**
     * Sets a response header under its name as given: the JDK's server would send "ETag" as "Etag",
     * which the S3 client doesn't find (it then can't check an upload). Needs the JVM option
     * --add-opens=jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED, else the name stays the JDK's.
     */
    @SuppressWarnings("unchecked")
    private static void header(Headers headers, String name, String value) {
        headers.set(name, value);
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            Map<String, List<String>> m = (Map<String, List<String>>) map.get(headers);
            String sent = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
            m.put(name, m.remove(sent));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the JDK's spelling stays
        }
    }

    private static Response response(Object o) {
        if (o instanceof Response) {
            return (Response) o;
        }
        if (o instanceof JSONObject || o instanceof JSONArray) {
            return new Response(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            boolean png = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            return new Response(200, png ? "image/png" : "image/jpeg", b);
        }
        return Response.text(200, o == null ? "" : o.toString());
    }
}
