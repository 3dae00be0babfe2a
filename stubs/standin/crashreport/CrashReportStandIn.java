// Stand-in for the crash-report server (a host that cannot be had here): an HTTP server on the JDK's
// com.sun.net.httpserver that takes the JSON reports that ACRA posts (with the Basic credentials given
// to ACRA.init), keeps each one as a file and answers 201; runs point ACRA at it with
// -Djacra.reportUrl=http://127.0.0.1:<port>/report.
// usage: CrashReportStandIn <port> <directory> [login password]; runs until killed.
package standin.crashreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class CrashReportStandIn {
    private static final Logger log = Logger.getLogger(CrashReportStandIn.class.getName());

    private final HttpServer server;
    private final File directory;
    private final String expectedAuthorization;
    private final AtomicInteger count = new AtomicInteger();

    // login null: any request is taken
    public CrashReportStandIn(int port, File directory, String login, String password) throws IOException {
        this.directory = directory;
        this.expectedAuthorization = login == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        directory.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        log.info("crash-report stand-in on " + server.getAddress() + ", reports in " + directory);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getReportCount() {
        return count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (expectedAuthorization != null && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            File file = new File(directory, String.format("report-%03d.json", count.incrementAndGet()));
            Files.write(file.toPath(), body);
            log.info("crash report received: " + file + " (" + body.length + " bytes)");
            exchange.sendResponseHeaders(201, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        new CrashReportStandIn(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null).start();
        Thread.currentThread().join();
    }
}
