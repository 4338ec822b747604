/*
 * Stand-in for the app's servers (not the real services): small working replacements run in-process by
 * the tests and the start command, on this machine (stubs/server/hosts maps every server name to
 * 127.0.0.1). State lives in memory, seeded from stubs/server/data.json.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    public static final File HOME = new File(System.getProperty("stub.home", "stubs/server"));

    private static StubServers instance;

    /** The vote API's state (config, winners, ...), seeded from data.json. */
    public final VoteApi voteApi;
    /** The sign-in services' endpoints (Facebook Graph, Twitter OAuth, Naver profile). */
    public final SignInServices signIn = new SignInServices(this);
    /** Every request the servers received, oldest first. */
    public final List<Exchange.Record> requests = Collections.synchronizedList(new ArrayList<Exchange.Record>());
    /** Codes "sent" by mail or SMS: {to, text}, oldest first. */
    public final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());

    private final List<HttpServer> servers = new ArrayList<>();
    /** Each host name's server; the app reaches them on the ports its URLs name. */
    /** One server's answer to a request. */
    interface Handler {
        void answer(Exchange ex) throws IOException;
    }

    private final Map<String, Handler> hosts = new ConcurrentHashMap<>();

    private StubServers() throws Exception {
        voteApi = new VoteApi(this, loadData());
        hosts.put("vote-api.example", voteApi);
        hosts.put("api.music-vote.example", voteApi);
        hosts.put("test.openapi.example", new FanpointServer(this));
        hosts.put("openapi.example", new FanpointServer(this));
        hosts.put("graph.facebook.com", signIn);
        hosts.put("api.twitter.com", signIn);
        hosts.put("openapi.naver.com", signIn);
        for (String name : AdServer.HOSTS) hosts.put(name, new AdServer(this));
        SSLContext ssl = sslContext();
        // The address the hosts file gives the servers' names (127.0.0.1 in stubs/server/hosts).
        InetAddress address = InetAddress.getByName("vote-api.example");
        for (int port : new int[] {50012, 443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(server);
        }
        for (int port : new int[] {80, 7070}) {
            servers.add(HttpServer.create(new InetSocketAddress(address, port), 0));
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private void dispatch(com.sun.net.httpserver.HttpExchange http) throws IOException {
        String host = http.getRequestHeaders().getFirst("Host");
        Handler handler = host == null ? null : hosts.get(host.replaceAll(":\\d+$", "").toLowerCase());
        if (handler == null) {
            http.sendResponseHeaders(404, -1);
            http.close();
            return;
        }
        // Each request is recorded, then answered under one lock: the servers share the vote API's data.
        try {
            Exchange ex = new Exchange(http);
            requests.add(ex.record);
            synchronized (voteApi) {
                handler.answer(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            http.sendResponseHeaders(500, -1);
        } finally {
            http.close();
        }
    }

    /**
     * Starts the servers once, with fresh state from data.json on each call. A test sandbox of Robolectric
     * loads its own copy of this class: the copy of another sandbox is stopped first, to free the ports.
     */
    public static synchronized StubServers start() throws Exception {
        Object running = System.getProperties().get(StubServers.class.getName());
        if (instance == null || running != instance.stopper) {
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            instance = new StubServers();
            System.getProperties().put(StubServers.class.getName(), instance.stopper);
        } else {
            instance.reset();
        }
        return instance;
    }

    private final Runnable stopper = this::stop;

    private void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public void reset() throws Exception {
        voteApi.reset(loadData());
        requests.clear();
        outbox.clear();
    }

    /** The requests made to a path that ends with the given text. */
    public List<Exchange.Record> requestsTo(String pathEnd) {
        List<Exchange.Record> found = new ArrayList<>();
        synchronized (requests) {
            for (Exchange.Record r : requests) {
                if (r.path.endsWith(pathEnd)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    static JsonObject loadData() throws Exception {
        try (InputStream in = new FileInputStream(new File(HOME, "data.json"))) {
            JsonElement e = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return e.getAsJsonObject();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server-key.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
