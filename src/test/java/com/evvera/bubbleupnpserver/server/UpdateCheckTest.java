/*
 * Tests Main.doUpdateCheck against a VendorStandIn or a local HttpServer. setUp builds a Main
 * whose bin directory holds a 10-byte jar, installs Options by reflection, resets _restart to 0
 * and replaces Main's HTTP client with one whose route planner sends every request to a loopback
 * port while noting the requested scheme. Each test then serves a jar and checks whether the
 * download lands in the update directory, which version is read from it and which restart mode is
 * set. A test needing other responses starts its own server and calls useServer again.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

import standin.vendor.VendorStandIn;

/**
 * The update check against the vendor stand-in: the client's requests for the vendor host are
 * routed to the stand-in on loopback.
 */
@SuppressWarnings("deprecation")
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main main;
    private File binDir;
    private File served;
    private HttpServer server;
    private VendorStandIn vendor;
    /**
     * Scheme of each request in order, as the route planner received it; this shows HTTPS was
     * requested even though the route is plain HTTP.
     */
    private final java.util.List<String> schemes = new java.util.ArrayList<>();

    /**
     * Replaces Main's private _httpClient with a pooling client whose route planner ignores the
     * target host and returns a direct plain-HTTP route to loopback on port, so the vendor URLs
     * reach the local server.
     */
    private void useServer(int port) throws Exception {
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
        client.setRoutePlanner((target, request, context) -> {
            schemes.add(target.getSchemeName());
            return new HttpRoute(new HttpHost("127.0.0.1", port, "http"));
        });
        Field field = Main.class.getDeclaredField("_httpClient");
        field.setAccessible(true);
        field.set(main, client);
    }

    @Before
    public void setUp() throws Exception {
        File dataDir = tmp.newFolder("data");
        binDir = tmp.newFolder("bin");
        served = tmp.newFolder("served");
        // The installed jar is 10 bytes long; sameLengthIsNoUpdate depends on that size.
        Files.write(new File(binDir, "BubbleUPnPServer.jar").toPath(), new byte[10]);

        main = new Main(new String[]{"-dataDir", dataDir.getPath()});
        Options options = Options.load(dataDir.getPath());
        new CmdLineParser(options).parseArgument("-binDir", binDir.getPath());
        // Main's static _options is replaced with options carrying -binDir, so the update check
        // sees the bin directory holding the jar written above.
        Field field = Main.class.getDeclaredField("_options");
        field.setAccessible(true);
        field.set(null, options);
        // Downloads go to bin/update, where the tests look for the jar.
        main._updateDir = new File(binDir, "update");
        // _restart is static and would otherwise carry over from an earlier test.
        setRestart(0);

        // The served directory starts empty; each test fills it.
        vendor = new VendorStandIn(served, 0, 0, null, null, "", "");
        vendor.start();
        useServer(vendor.getUpdatePort());
    }

    @After
    public void tearDown() {
        vendor.stop();
        // Only set by tests that start their own server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * _restart is private and static, so it is set and read by reflection.
     */
    private static void setRestart(int mode) throws Exception {
        Field field = Main.class.getDeclaredField("_restart");
        field.setAccessible(true);
        field.set(null, mode);
    }

    private static int getRestart() throws Exception {
        Field field = Main.class.getDeclaredField("_restart");
        field.setAccessible(true);
        return (Integer) field.get(null);
    }

    // a jar holding a Constants class of that APP_VERSION
    private void serveJar(String version) throws Exception {
        // Writes a Constants source with the given APP_VERSION, compiles it with the system
        // compiler, where 0 means success and a JDK is required, and packs only the class file
        // into the served jar, from which getUpdateVersion is later expected to come.
        File src = new File(tmp.newFolder(), "com/evvera/bubbleupnpserver/server/Constants.java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), ("package com.evvera.bubbleupnpserver.server; public class Constants { public static final String APP_VERSION = \""
                + version + "\"; }").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        // The class file lies next to its source because the compiler was given no output
        // directory.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(served, "BubbleUPnPServer.jar")))) {
            jar.putNextEntry(new JarEntry("com/evvera/bubbleupnpserver/server/Constants.class"));
            jar.write(Files.readAllBytes(new File(src.getParentFile(), "Constants.class").toPath()));
            jar.closeEntry();
        }
    }

    @Test
    public void changedJarIsDownloaded() throws Exception {
        serveJar("9.9-test");
        // A manual check (false): the compiled jar's length differs from the 10-byte installed
        // one, so it is downloaded and kept but no restart is requested.
        assertTrue(main.doUpdateCheck(false));
        File update = new File(binDir, "update/BubbleUPnPServer.jar");
        assertEquals(new File(served, "BubbleUPnPServer.jar").length(), update.length());
        assertTrue(main.hasUpdate());
        assertEquals("9.9-test", main.getUpdateVersion());
        assertEquals(0, getRestart());
        // the files are asked for over HTTPS (the route above takes them to the stand-in as they are)
        assertEquals(java.util.Arrays.asList("https", "https"), schemes);
    }

    @Test
    public void autoUpdateAsksForRestartMode2() throws Exception {
        serveJar("9.9-test");
        // An automatic check returns false here and sets _restart to 2 instead.
        assertFalse(main.doUpdateCheck(true));
        assertEquals(2, getRestart());
    }

    @Test
    public void sameLengthIsNoUpdate() throws Exception {
        // Same length as the installed jar, so nothing is downloaded, no update directory is
        // created and no version is recorded.
        Files.write(new File(served, "BubbleUPnPServer.jar").toPath(), new byte[10]);
        assertFalse(main.doUpdateCheck(false));
        assertFalse(new File(binDir, "update").exists());
        assertNull(main.getUpdateVersion());
    }

    @Test
    public void lengthMismatchAfterDownloadDeletesTheFile() throws Exception {
        // HEAD announces 100 bytes while any other request receives only 50, so the download
        // finishes short of the announced size.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", "100");
                // A length of -1 sends headers with no body, as a HEAD reply needs.
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, 50);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[50]);
                }
            }
            exchange.close();
        });
        server.start();
        useServer(server.getAddress().getPort());

        // The short file is deleted and no update is reported.
        assertFalse(main.doUpdateCheck(false));
        assertFalse(new File(binDir, "update/BubbleUPnPServer.jar").exists());
        assertFalse(main.hasUpdate());
    }
}
