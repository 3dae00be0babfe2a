// Stand-in for the Tidal web API (a server that cannot be had here): HTTPS on the API's port, paths
// under /v1 as the client calls them (login, session, subscription, track stream URL). It checks the
// token, the credentials and the session it is sent and answers from its own small data: one user
// (USER / PASSWORD), a few tracks. Runs reach it by pointing the API host name at this
// machine (-Djdk.net.hosts.file) and trusting its certificate (-Djavax.net.ssl.trustStore).
package standin.tidal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TidalApiStandIn {
    private static final Logger log = Logger.getLogger(TidalApiStandIn.class.getName());

    public static final String USER = "listener@example.org";
    public static final String PASSWORD = "stand-in-password";
    public static final String USER_ID = "4242";
    public static final String COUNTRY = "GB";

    final String token;
    final String streamBase;
    final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    final Map<String, String> tracks = new HashMap<String, String>();
    public volatile int logins;
    public volatile String lastSoundQuality;
    HttpsServer server;

    /**
     * token: the API token that every login must carry; streamBase: where the track stream URLs point.
     */
    public TidalApiStandIn(String token, String streamBase) {
        this.token = token;
        this.streamBase = streamBase;
        tracks.put("123", "First Track");
        tracks.put("456", "Second Track");
    }

    public void start(InetAddress address, int port, String keyStore, String storePassword) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(address, port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", this::handle);
        server.start();
        log.info("Tidal API stand-in on " + server.getAddress());
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String error(int status, int subStatus, String message) {
        return String.format("{\"status\":%d,\"subStatus\":%d,\"userMessage\":\"%s\"}", status, subStatus, message);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1".length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        String session = query.get("sessionId");
        String userId = session == null ? null : sessions.get(session);
        try {
            if (path.equals("/login/username") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                logins++;
                if (!token.equals(query.get("token"))) {
                    status = 401;
                    body = error(401, 4005, "Invalid token");
                } else if (!USER.equals(form.get("username")) || !PASSWORD.equals(form.get("password"))) {
                    status = 401;
                    body = error(401, 3001, "Username or password is wrong");
                } else {
                    String sessionId = UUID.randomUUID().toString();
                    sessions.put(sessionId, USER_ID);
                    body = String.format("{\"userId\":%s,\"sessionId\":\"%s\",\"countryCode\":\"%s\"}", USER_ID, sessionId, COUNTRY);
                }
            } else if (userId == null) {
                status = 401;
                body = error(401, 11002, "Session is not valid");
            } else if (path.equals("/users/" + userId + "/subscription")) {
                // Every valid session gets this same fixed answer, an active HIFI subscription
                // whose best quality is LOSSLESS, unlike the real API, which reports each
                // account's own plan and status.
                body = "{\"status\":\"ACTIVE\",\"subscription\":{\"type\":\"HIFI\",\"offlineGracePeriod\":30},\"highestSoundQuality\":\"LOSSLESS\",\"premiumAccess\":true}";
            } else if (path.equals("/sessions/" + session)) {
                body = String.format("{\"sessionId\":\"%s\",\"userId\":%s,\"countryCode\":\"%s\"}", session, userId, COUNTRY);
            } else if (path.startsWith("/tracks/") && path.endsWith("/streamurl")) {
                String trackId = path.substring("/tracks/".length(), path.length() - "/streamurl".length());
                String quality = query.get("soundQuality");
                lastSoundQuality = quality;
                if (!tracks.containsKey(trackId)) {
                    status = 404;
                    body = error(404, 2001, "Track not found");
                } else if (!"LOSSLESS".equals(quality) && !"HIGH".equals(quality) && !"LOW".equals(quality)) {
                    status = 400;
                    body = error(400, 1002, "Invalid sound quality");
                } else {
                    String ext = "LOSSLESS".equals(quality) ? "flac" : "m4a";
                    body = String.format("{\"url\":\"%s/%s-%s.%s\",\"trackId\":%s,\"soundQuality\":\"%s\"}", streamBase, trackId, quality.toLowerCase(), ext, trackId, quality);
                }
            } else {
                status = 404;
                body = error(404, 2001, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = error(500, 0, e.toString());
        }
        log.info(String.format("%s %s -> %d", exchange.getRequestMethod(), path, status));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * usage: TidalApiStandIn KEYSTORE.p12 STOREPASS [TOKEN [BIND-ADDRESS [PORT]]]
     */
    public static void main(String[] args) throws Exception {
        String token = args.length > 2 ? args[2] : System.getProperty("tidal.token", "");
        InetAddress address = InetAddress.getByName(args.length > 3 ? args[3] : "127.0.0.1");
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        TidalApiStandIn api = new TidalApiStandIn(token, "http://" + address.getHostAddress() + ":9/tidal");
        api.start(address, port, args[0], args[1]);
        Thread.currentThread().join();
    }
}
