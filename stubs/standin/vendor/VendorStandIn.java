// Stand-in for the vendor's update and web-services servers (hosts that cannot be had here), on the JDK's
// com.sun.net.httpserver: the update server gives the files of a directory by path under
// /upnpserver/core/ (HEAD and GET, with their Content-Length); the web-services server answers
// /getqobuzids with the Qobuz ids (JSON) once the client's Basic credentials (realm "User") are the
// expected ones; both over TLS when a key store is given (the program fetches its updates over HTTPS,
// port 443). Runs reach them by pointing the vendor host names at this machine (-Djdk.net.hosts.file)
// and trust the key store's certificate (-Djavax.net.ssl.trustStore).
// usage: VendorStandIn <files dir> <update port> <services port> [<keystore> <storepass>] ; runs until
// killed. The ids are the file <files dir>/qobuzids.json; the credentials checked are those of the
// system properties standin.login and standin.password (default: empty).
package standin.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorStandIn {
    private static final Logger log = Logger.getLogger(VendorStandIn.class.getName());
    public static final String UPDATE_PATH = "/upnpserver/core/";

    private final File root;
    private final String expectedAuthorization;
    private final HttpServer updateServer;
    private final HttpServer servicesServer;

    // keyStore null: the update server and the web services answer over plain HTTP
    public VendorStandIn(File root, int updatePort, int servicesPort, File keyStore, String storePassword,
                         String login, String password) throws Exception {
        this.root = root;
        this.expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));

        if (keyStore != null) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, storePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(servicesPort), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            servicesServer = httpsServer;
            HttpsServer httpsUpdateServer = HttpsServer.create(new InetSocketAddress(updatePort), 0);
            httpsUpdateServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            updateServer = httpsUpdateServer;
        } else {
            servicesServer = HttpServer.create(new InetSocketAddress(servicesPort), 0);
            updateServer = HttpServer.create(new InetSocketAddress(updatePort), 0);
        }
        updateServer.createContext(UPDATE_PATH, this::handleFile);
        servicesServer.createContext("/getqobuzids", this::handleQobuzIds);
    }

    public void start() {
        updateServer.start();
        servicesServer.start();
        log.info(String.format("vendor stand-in: files of %s on port %d, web services on port %d",
                root, updateServer.getAddress().getPort(), servicesServer.getAddress().getPort()));
    }

    public void stop() {
        updateServer.stop(0);
        servicesServer.stop(0);
    }

    public int getUpdatePort() {
        return updateServer.getAddress().getPort();
    }

    public int getServicesPort() {
        return servicesServer.getAddress().getPort();
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(UPDATE_PATH.length());
            File file = new File(root, path);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (path.contains("..") || !file.isFile() || !(head || "GET".equals(exchange.getRequestMethod()))) {
                log.info(exchange.getRequestMethod() + " " + path + ": 404");
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            log.info(exchange.getRequestMethod() + " " + path + ": " + file.length() + " bytes");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleQobuzIds(HttpExchange exchange) throws IOException {
        try {
            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                log.info("getqobuzids: asking for credentials");
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"User\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            File ids = new File(root, "qobuzids.json");
            byte[] body = ids.isFile() ? Files.readAllBytes(ids.toPath()) : new byte[0];
            log.info("getqobuzids: " + body.length + " bytes");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        new VendorStandIn(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                args.length > 4 ? new File(args[3]) : null, args.length > 4 ? args[4] : null,
                System.getProperty("standin.login", ""), System.getProperty("standin.password", "")).start();
        Thread.currentThread().join();
    }
}
