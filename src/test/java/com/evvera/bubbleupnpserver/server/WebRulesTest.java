/*
 * Checks the web-side rules of the server against real filter, handler and session objects. These
 * are the remote-access and WAN-configuration filters, which depend on Options flags, the
 * user-agent filter, which requests the security handlers send to login, comet message delivery
 * into a session, and RequestFactory's treatment of calculated fields. setUp builds one Options
 * from a fresh temporary data directory, gives it a LAN address and a /24 netmask, and stores it
 * with a new Main in Main's static fields _instance and _options by reflection. Tests change
 * Options fields directly through set, and only webContextPath is put back afterwards, so flags
 * written by one test stay for the tests after it.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.servlets.CometNotifier;
import com.evvera.bubbleupnpserver.server.servlets.RemoteAccessFilter;
import com.evvera.bubbleupnpserver.server.servlets.UserAgentFilter;
import com.evvera.bubbleupnpserver.server.servlets.WanConfigurationFilter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zschech.gwt.comet.server.CometServlet;
import net.zschech.gwt.comet.server.CometSession;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import com.google.web.bindery.requestfactory.server.ServiceLayer;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules of the web configuration side: remote access and WAN filters, user agent filter, login, comet
public class WebRulesTest {
    static Options options;

    /**
     * getDeclaredField only finds fields declared on c itself, not inherited ones, and
     * setAccessible lets private fields be written; pass null as o for a static field.
     */
    static void set(Class<?> c, Object o, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // A new empty directory each run, so Options.load starts without settings left from an
        // earlier run.
        File dir = Files.createTempDirectory("webrules").toFile();
        options = Options.load(dir.getPath());
        // With this address and netmask, the tests expect another address in the same /24 subnet,
        // and loopback, to count as local and everything else as remote.
        options.setDiscoveredLANIPAddress("192.168.1.10");
        options.setNetmask("255.255.255.0");
        set(Main.class, null, "_instance", new Main(new String[]{"-dataDir", dir.getPath()}));
        set(Main.class, null, "_options", options);
    }

    // a request from the address, with the headers; the status the filter sent (200 if it passed the request on)
    static int filter(Filter filter, String remoteAddr, String userAgent) throws Exception {
        // The proxy answers getRemoteAddr with the given address and any getHeader call with
        // userAgent whatever header name is asked, and returns null for every other method; a
        // method with a primitive return type would make the proxy throw NullPointerException, so
        // the filters under test must not call one.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(WebRulesTest.class.getClassLoader(), new Class[]{HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getRemoteAddr") ? remoteAddr : m.getName().equals("getHeader") ? userAgent : null);
        // A one-element array so the lambda can write to it; it stays 200 unless the filter calls
        // sendError, and then holds the code passed as its first argument.
        int[] status = {200};
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(WebRulesTest.class.getClassLoader(), new Class[]{HttpServletResponse.class},
                (p, m, a) -> {
                    if (m.getName().equals("sendError"))
                        status[0] = (Integer) a[0];
                    return null;
                });
        boolean[] passed = {false};
        FilterChain chain = (req, res) -> passed[0] = true;
        filter.doFilter(request, response, chain);
        // The filter must either pass the request down the chain or send an error: status 200
        // exactly when the chain ran, so doing both or neither fails here.
        assertEquals(status[0] == 200, passed[0]);
        return status[0];
    }

    @Test
    public void remoteAccessAndWanConfigurationFilters() throws Exception {
        set(Options.class, options, "allowWANConnections", false);
        set(Options.class, options, "allowWANConfigurationUI", false);
        // With both WAN flags off, the remote-access filter lets a LAN address and loopback
        // through and answers 403 to an outside address.
        assertEquals(200, filter(new RemoteAccessFilter(), "192.168.1.20", null));
        assertEquals(200, filter(new RemoteAccessFilter(), "127.0.0.1", null));
        assertEquals(403, filter(new RemoteAccessFilter(), "203.0.113.7", null));
        assertEquals(200, filter(new WanConfigurationFilter(), "192.168.1.20", null));
        assertEquals(403, filter(new WanConfigurationFilter(), "203.0.113.7", null));

        set(Options.class, options, "allowWANConnections", true);
        assertEquals(200, filter(new RemoteAccessFilter(), "203.0.113.7", null));
        assertEquals(403, filter(new WanConfigurationFilter(), "203.0.113.7", null));
        set(Options.class, options, "allowWANConfigurationUI", true);
        assertEquals(200, filter(new WanConfigurationFilter(), "203.0.113.7", null));
    }

    @Test
    public void userAgentFilter() throws Exception {
        // The test expects a User-Agent that begins with the configured name to pass, while a
        // different agent and a missing header both get 403.
        assertEquals(200, filter(new UserAgentFilter("foobar2000"), "192.168.1.20", "foobar2000/1.6"));
        assertEquals(403, filter(new UserAgentFilter("foobar2000"), "192.168.1.20", "Mozilla/5.0"));
        assertEquals(403, filter(new UserAgentFilter("foobar2000"), "192.168.1.20", null));
    }

    @Test
    public void loginOnlyForRemoteAddresses() throws Exception {
        HashLoginService loginService = new HashLoginService("User");
        // Both handlers share one login service; only the web UI one uses digest authentication,
        // the other basic.
        MediaHttpServer.RemoteIpSecurityHandler webUi = new MediaHttpServer.RemoteIpSecurityHandler(new DigestAuthenticator(), loginService, "/*");
        MediaHttpServer.RemoteIpSecurityHandler device = new MediaHttpServer.RemoteIpSecurityHandler(new BasicAuthenticator(), loginService, "/*");
        // Each row is an address and whether the web UI handler is expected to require login for
        // it; only the outside address does.
        for (String[] c : new String[][]{{"192.168.1.20", "false"}, {"127.0.0.1", "false"}, {"203.0.113.7", "true"}}) {
            Request request = new Request();
            request.setDispatcherType(DispatcherType.REQUEST);
            request.setRemoteAddr(c[0]);
            // The address is the assertion message, so a failure names the case.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), webUi.checkSecurity(request));
            // The device handler is expected to report that security is needed for every address,
            // local or not.
            assertTrue(device.checkSecurity(request));
        }
    }

    // under a web context path too: a handler of the web UI asks a remote address to log in
    @Test
    public void loginUnderAWebContextPath() throws Exception {
        set(Options.class, options, "webContextPath", "/media");
        org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();
        try {
            ServletContextHandler context = new MediaHttpServer.SecuredContextHandler(ServletContextHandler.SESSIONS, new DigestAuthenticator(), new HashLoginService("User"), "/*");
            context.setContextPath("/media");
            context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                }
            }), "/*");
            // The real connection comes from loopback, which is exempt from login, so this wrapper
            // rewrites the remote address before the secured context sees the request.
            HandlerWrapper fromRemote = new HandlerWrapper() {
                @Override
                public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                    baseRequest.setRemoteAddr("203.0.113.7");
                    super.handle(target, baseRequest, request, response);
                }
            };
            fromRemote.setHandler(context);
            server.setHandler(fromRemote);
            // Bound to loopback only; the port in use is read from the connector after start and
            // put into the URL.
            SocketConnector connector = new SocketConnector();
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            server.start();
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/media/index.html").openConnection();
            // A 401 challenge is expected even though the servlet would accept any GET, because
            // the remote address must log in first.
            assertEquals(401, c.getResponseCode());
        } finally {
            // Runs even when the assertion fails, so the server is stopped and the option is
            // restored.
            server.stop();
            set(Options.class, options, "webContextPath", "/");
        }
    }

    @Test
    public void cometMessagesReachTheSession() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        // The session stores attributes in a plain map; hashCode returns 1 because a null return
        // for the int result would throw in the proxy.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(WebRulesTest.class.getClassLoader(), new Class[]{HttpSession.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": return attributes.put((String) a[0], a[1]);
                case "hashCode": return 1;
                default: return null;
            }
        });
        // With false, nothing is created when the session has no comet session yet.
        assertNull(CometServlet.getCometSession(session, false));
        CometSession cometSession = CometServlet.getCometSession(session, true);
        assertNotNull(cometSession);
        CometNotifier.sendCometMessage(cometSession, "rendererListChanged");
        // poll is reached by reflection; invoked with 100, its result lists the queued messages,
        // so the one message sent above appears alone.
        java.lang.reflect.Method poll = CometSession.class.getDeclaredMethod("poll", long.class);
        poll.setAccessible(true);
        assertEquals("[rendererListChanged]", poll.invoke(cometSession, 100L).toString());
        // After invalidation, asking again with true gives a new valid comet session rather than
        // the invalidated one.
        cometSession.invalidate();
        assertFalse(cometSession.isValid());
        assertTrue(CometServlet.getCometSession(session, true).isValid());
    }

    public static class Domain {
        String name = "a", version = "1";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @CalculatedField
        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    @Test
    public void requestFactoryKeepsCalculatedFieldsReadOnly() {
        // The ServiceLayer is built with the CalculatedFieldSafeSetter decorator; setting name
        // goes through, while setting version is expected to be ignored, so the field keeps "1".
        ServiceLayer layer = ServiceLayer.create(new MediaHttpServer.CalculatedFieldSafeSetter());
        Domain domain = new Domain();
        layer.setProperty(domain, "name", String.class, "b");
        layer.setProperty(domain, "version", String.class, "2");
        // The fields are read directly, not through the getters, so the assertions see only what
        // the setters stored.
        assertEquals("b", domain.name);
        assertEquals("1", domain.version);
    }
}
