/*
 * Configures and runs an embedded Jetty server that serves the web UI, the device description, the
 * dev pages, the REST gateway, media streaming, optional Chromecast transcoding and the media
 * proxy, each as its own servlet context under the configured context path. The constructor builds
 * every context and chains them in one HandlerList. startConnectors() must be called afterwards:
 * it starts the server, then opens one HTTP connector (and an HTTPS connector when a key store
 * loads) per bind address plus loopback. The HTTP connectors it records are what
 * findRoutableConnector searches to pick the local address on the same subnet as a remote
 * renderer. configureLogin and setAccessLogEnabled can be called again at runtime to swap the
 * single login and the stream access log.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.android.utils.JettyAndroidLog;
import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.servlets.BridgeServlet;
import com.evvera.bubbleupnpserver.server.servlets.CometServlet;
import com.evvera.bubbleupnpserver.server.servlets.SubtitleExtractServlet;
import com.evvera.bubbleupnpserver.server.servlets.SubtitleStreamServlet;
import com.evvera.bubbleupnpserver.server.servlets.FFProbeServlet;
import com.evvera.bubbleupnpserver.server.servlets.CacheSetupListener;
import com.evvera.bubbleupnpserver.server.servlets.GmusicServlet;
import com.evvera.bubbleupnpserver.server.servlets.ImageTranscodeServlet;
import com.evvera.bubbleupnpserver.server.servlets.ProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.RemoteAccessFilter;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyRequestLogFilter;
import com.evvera.bubbleupnpserver.server.servlets.DeviceDescriptionServlet;
import com.evvera.bubbleupnpserver.server.servlets.StreamStatsServlet;
import com.evvera.bubbleupnpserver.server.servlets.TranscodingStreamServlet;
import com.evvera.bubbleupnpserver.server.servlets.TranscodeServlet;
import com.evvera.bubbleupnpserver.server.servlets.UserAgentFilter;
import com.evvera.bubbleupnpserver.server.servlets.WanConfigurationFilter;
import com.evvera.common.utils.KeyStoreLoader;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.codec.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jupnp.model.ModelUtil;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.gateway.ConnectionTestResource;
import org.fourthline.cling.bridge.gateway.GatewayFilter;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.jboss.resteasy.logging.Logger.LoggerType;

public class MediaHttpServer extends Server {
    /**
     * Shared java.util.logging logger; Jetty's own logging is routed separately in the
     * constructor.
     */
    private static Logger log = Logger.getLogger(MediaHttpServer.class.getName());

    /**
     * UPnP bridge that supplies the bind addresses and router used for connector creation and
     * routing, is published to the gateway context, and is shut down in doStop.
     */
    protected final org.fourthline.cling.bridge.BridgeUpnpService bridge;
    /**
     * Wraps the stream context so an access log can be attached or removed later without
     * rebuilding the handler chain.
     */
    protected final org.eclipse.jetty.server.handler.RequestLogHandler requestLogHandler;

    static class CalculatedFieldSafeSetter extends com.google.web.bindery.requestfactory.server.ServiceLayerDecorator {
        @Override
        public void setProperty(Object domainObject, String propertyName, Class expectedType, Object newValue) {
            // The annotation is read from the getter, so a setter-only annotation has no effect
            // here.
            Method getter = getGetter(domainObject.getClass(), propertyName);
            if (getter.isAnnotationPresent(CalculatedField.class))
                return;

            super.setProperty(domainObject, propertyName, expectedType, newValue);
        }
    }

    /**
     * RequestFactory servlet using the default exception handler and the calculated-field
     * decorator; it is mounted at /gwtRequest in the web UI context.
     */
    static class CalculatedFieldRequestFactory extends com.google.web.bindery.requestfactory.server.RequestFactoryServlet {
        public CalculatedFieldRequestFactory() {
            super(new com.google.web.bindery.requestfactory.server.DefaultExceptionHandler(), new CalculatedFieldSafeSetter());
        }
    }

    /**
     * Security handler with one authenticated constraint requiring role "User" on pathSpec, whose
     * checkSecurity decides per request whether that constraint is applied at all.
     */
    static class RemoteIpSecurityHandler extends org.eclipse.jetty.security.ConstraintSecurityHandler {
        public RemoteIpSecurityHandler(org.eclipse.jetty.security.Authenticator authenticator, org.eclipse.jetty.security.LoginService loginService, String pathSpec) {
            setAuthenticator(authenticator);
            setLoginService(loginService);

            // Role "User" matches the role granted in configureLogin, so the configured user is
            // the only one who can satisfy this constraint.
            org.eclipse.jetty.util.security.Constraint constraint = new org.eclipse.jetty.util.security.Constraint("Secure", "User");
            constraint.setAuthenticate(true);

            org.eclipse.jetty.security.ConstraintMapping cm = new org.eclipse.jetty.security.ConstraintMapping();
            cm.setConstraint(constraint);
            cm.setPathSpec(pathSpec);

            setConstraintMappings(Collections.singletonList(cm));
            setStrict(false);
        }

        @Override
        protected boolean checkSecurity(Request baseRequest) {
            // With a BasicAuthenticator every request goes through the constraint check, whatever
            // its source address.
            if (getAuthenticator() instanceof org.eclipse.jetty.security.authentication.BasicAuthenticator)
                return true;

            // Otherwise the check is skipped unless Options reports the client address as remote,
            // so with a digest authenticator local clients get in without credentials.
            boolean shouldLogin = false;
            Options options = Main.getInstance().getOptions();
            if (options.isRemoteIPAddress(baseRequest.getRemoteAddr()))
                shouldLogin = super.checkSecurity(baseRequest);

            return shouldLogin;
        }
    };

    /**
     * Servlet context that always has a security handler and makes it a RemoteIpSecurityHandler
     * built from the authenticator, login service and path given to the constructor.
     */
    static class SecuredContextHandler extends ServletContextHandler {
        org.eclipse.jetty.security.Authenticator authenticator;
        org.eclipse.jetty.security.LoginService loginService;
        String pathSpec;

        public SecuredContextHandler(int options, org.eclipse.jetty.security.Authenticator authenticator, org.eclipse.jetty.security.LoginService loginService, String pathSpec) {
            // SECURITY is OR-ed in so every caller gets a security handler, whatever flags it
            // passes.
            super(options | ServletContextHandler.SECURITY);
            this.authenticator = authenticator;
            this.loginService = loginService;

            this.pathSpec = pathSpec;
        }

        @Override
        protected org.eclipse.jetty.security.SecurityHandler newSecurityHandler() {
            try {
                return new RemoteIpSecurityHandler(authenticator, loginService, pathSpec);
            } catch (Exception e) {
                // Checked failures are rethrown unchecked because newSecurityHandler declares no
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Text of the exception that stopped the SSL setup in startConnectors; stays null when that
     * setup succeeded or has not run.
     */
    private String sslError;

    public String getSslError() {
        return sslError;
    }

    /**
     * Builds, but does not start, a blocking socket HTTP connector bound to one host on the
     * configured HTTP port.
     */
    org.eclipse.jetty.server.Connector createHttpConnector(String host, Options options) {
        org.eclipse.jetty.server.bio.SocketConnector httpConnector = new org.eclipse.jetty.server.bio.SocketConnector();

        httpConnector.setReuseAddress(true);
        httpConnector.setHost(host);
        httpConnector.setPort(options.getHttpPort());
        // Doubles the connector's default acceptor thread count.
        httpConnector.setAcceptors(2 * httpConnector.getAcceptors());
        // Idle time converts seconds to milliseconds, e.g. 60 s becomes 60000 ms.
        httpConnector.setMaxIdleTime(1000 * options.getStreamRequestMaxIdleTimeSec());
        httpConnector.setServer(this);
        return httpConnector;
    }

    /**
     * Builds, but does not start, an SSL connector on the HTTPS port; unlike the HTTP connector it
     * keeps Jetty's default idle time.
     */
    org.eclipse.jetty.server.Connector createHttpsConnector(String host, org.eclipse.jetty.util.ssl.SslContextFactory sslContextFactory, Options options) {
        org.eclipse.jetty.server.ssl.SslSelectChannelConnector httpsConnector = new org.eclipse.jetty.server.ssl.SslSelectChannelConnector(sslContextFactory);

        httpsConnector.setReuseAddress(true);
        httpsConnector.setHost(host);
        httpsConnector.setPort(options.getHttpsPort());
        httpsConnector.setAcceptors(2 * httpsConnector.getAcceptors());
        httpsConnector.setServer(this);
        return httpsConnector;
    }

    /**
     * Starts the connector first and only adds it to the server on success; a failure (such as a
     * port in use) is logged and returns false, leaving the server without that connector.
     */
    private boolean startConnector(org.eclipse.jetty.server.Connector connector) {
        try {
            connector.start();
            log.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.getHost(), connector.getPort()));
            addConnector(connector);
            return true;
        } catch (Exception e) {
            log.warning(String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.getHost(), connector.getPort(), e));
            return false;
        }
    }

    /**
     * Builds the whole handler tree; no connectors are opened here, that happens in
     * startConnectors.
     */
    public MediaHttpServer(Options options, org.fourthline.cling.bridge.BridgeUpnpService bridge, MediaServerContext mediaServerContext) {
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

        // On Android, Jetty logging goes through JettyAndroidLog; elsewhere through
        // java.util.logging.
        if (ModelUtil.ANDROID_RUNTIME) {
            System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
            org.eclipse.jetty.util.log.Log.setLog(new JettyAndroidLog());
        } else {
            org.eclipse.jetty.util.log.Log.setLog(new org.eclipse.jetty.util.log.JavaUtilLog());
        }

        this.bridge = bridge;

        log.info(String.format(Locale.ROOT, "stream request idle time: %d%s", options.getStreamRequestMaxIdleTimeSec(), " seconds"));

        // One filter holder instance is shared by the web UI, device description, dev and gateway
        // contexts.
        org.eclipse.jetty.servlet.FilterHolder remoteAccessFilterHolder = new org.eclipse.jetty.servlet.FilterHolder(RemoteAccessFilter.class);
        // Shared by the /SuperMediaServer and /dev contexts only.
        org.eclipse.jetty.servlet.FilterHolder userAgentFilterHolder = new org.eclipse.jetty.servlet.FilterHolder(new UserAgentFilter("foobar2000"));

        // Must exist before configureLogin runs and before the secured contexts below, which all
        // share this one login service.
        loginService = new org.eclipse.jetty.security.HashLoginService("User");

        configureLogin(options.getLogin(), options.getObfuscatedPassword());

        // When this relative directory exists in the working directory, the web UI is served
        // straight from the source tree.
        @SuppressWarnings("ConstantConditions")
        String devWebappDir = "src/main/webapp";

        ServletContextHandler webUiHandler = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.security.authentication.DigestAuthenticator(), loginService, "/*");
        webUiHandler.setContextPath(options.makeContextPath("/"));
        if (new File(devWebappDir).exists()) {
            webUiHandler.setResourceBase(devWebappDir);
        } else {
            // jar or apk mode
            File webAppFile;
            // Otherwise the UI is read from inside the packaged apk or jar, using a jar: URL on
            // the archive root.
            if (NetworkUtils.isAndroid) {
                webAppFile = new File(options.getBinDirFile(), "BubbleUPnPServer.apk");
            } else {
                webAppFile = new File("BubbleUPnPServer.jar");
            }

            if (webAppFile.exists()) {
                String baseResource = String.format("jar:file:%s!/", webAppFile.getPath());

                try {
                    webUiHandler.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(baseResource, false));
                } catch (Exception e) {
                    // A bad archive URL aborts construction with the URL as the message.
                    throw new IllegalArgumentException(baseResource);
                }
            } else {
                // With no local archive the UI resources fall back to a remote URL keyed by the
                // application version.
                webUiHandler.setResourceBase(String.format("http://webapp.example/mediaserver/core/webapp/%s", Constants.APP_VERSION));
            }
        }

        // The same gzip and directory-listing settings are given both to the context and to the
        // default servlet holder.
        webUiHandler.setInitParameter("gzip", "true");
        webUiHandler.setInitParameter("dirAllowed", "false");
        org.eclipse.jetty.servlet.ServletHolder holder = new org.eclipse.jetty.servlet.ServletHolder(new org.eclipse.jetty.servlet.DefaultServlet());
        holder.setInitParameter("gzip", "true");
        holder.setInitParameter("dirAllowed", "false");

        // The default servlet on "/" serves static UI files for any path not claimed by the more
        // specific mappings below.
        webUiHandler.addServlet(holder, "/");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new CalculatedFieldRequestFactory()), "/gwtRequest");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new SubtitleStreamServlet()), "/extractsub");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new SubtitleExtractServlet()), "/extractallsubs");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new FFProbeServlet()), "/ffprobe");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new StreamStatsServlet()), "/streamstats");

        org.eclipse.jetty.servlet.ServletHolder cometServletHolder = new org.eclipse.jetty.servlet.ServletHolder(new CometServlet());
        // Comet sessions are created on comet requests and tied to the HTTP session; the session
        // listener below depends on this link.
        cometServletHolder.setInitParameter("net.zschech.gwt.comet.server.auto.create.comet.session.on.comet.request", "true");
        webUiHandler.setInitParameter("net.zschech.gwt.comet.server.auto.create.comet.session.with.http.session", "true");
        webUiHandler.addServlet(cometServletHolder, "/comet");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new BridgeServlet()), "/xmlrpc");
        webUiHandler.getMimeTypes().addMimeMapping("m3u8", "application/x-mpegURL");
        webUiHandler.getMimeTypes().addMimeMapping("ts", "video/MP2T");
        // Registers each new HTTP session that already has a comet session with the bridge, and
        // removes every destroyed session from it.
        webUiHandler.getSessionHandler().addEventListener(new net.zschech.gwt.comet.server.CometHttpSessionListener() {
            @Override
            public void sessionCreated(HttpSessionEvent event) {
                super.sessionCreated(event);
                javax.servlet.http.HttpSession session = event.getSession();

                if (net.zschech.gwt.comet.server.CometServlet.getCometSession(session, false) != null) { // is comet session ?
                    Main.getInstance().getBridge().addCometSession(session);
                }
            }

            @Override
            public void sessionDestroyed(HttpSessionEvent event) {
                super.sessionDestroyed(event);
                Main.getInstance().getBridge().removeCometSession(event.getSession());
            }
        });
        webUiHandler.getSessionHandler().addEventListener(new net.zschech.gwt.comet.server.CometHttpSessionListener());
        org.eclipse.jetty.servlet.FilterHolder wanConfigurationFilterHolder = new org.eclipse.jetty.servlet.FilterHolder(WanConfigurationFilter.class);
        // Remote access checking covers every web UI path, while the WAN configuration filter only
        // sees the root and index.html entry points.
        webUiHandler.addFilter(remoteAccessFilterHolder, "/*", 1);
        webUiHandler.addFilter(wanConfigurationFilterHolder, "/", 1);
        webUiHandler.addFilter(wanConfigurationFilterHolder, "/index.html", 1);

        // Publishes the options on the web UI servlet context so servlets there can read the
        // configuration.
        webUiHandler.getServletContext().setAttribute(org.fourthline.cling.bridge.Constants.ATTR_CONFIGURATION, options);

        org.eclipse.jetty.rewrite.handler.RewriteHandler rewriteHandler = new org.eclipse.jetty.rewrite.handler.RewriteHandler();

        // Redirects the device description path at the context root to the copy served by the
        // /SuperMediaServer context.
        org.eclipse.jetty.rewrite.handler.RedirectPatternRule redirectRule = new org.eclipse.jetty.rewrite.handler.RedirectPatternRule();
        redirectRule.setPattern(options.makeContextPath("/DeviceDescription.xml"));
        redirectRule.setLocation(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        rewriteHandler.addRule(redirectRule);

        // Basic authentication makes RemoteIpSecurityHandler check every request here, local or
        // remote.
        ServletContextHandler superMediaServerHandler = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.security.authentication.BasicAuthenticator(), loginService, "/*");
        superMediaServerHandler.setContextPath(options.makeContextPath("/SuperMediaServer"));
        superMediaServerHandler.addFilter(remoteAccessFilterHolder, "/*", 1);
        superMediaServerHandler.addFilter(userAgentFilterHolder, "/*", 1);
        superMediaServerHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new DeviceDescriptionServlet(options.getWebContextPath())), "/DeviceDescription.xml");

        // Same security and filters as /SuperMediaServer, with gzip added and the device
        // description servlet mapped to every path.
        ServletContextHandler devHandler = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.security.authentication.BasicAuthenticator(), loginService, "/*");
        devHandler.setContextPath(options.makeContextPath("/dev"));
        devHandler.addFilter(remoteAccessFilterHolder, "/*", 1);
        devHandler.addFilter(userAgentFilterHolder, "/*", 1);
        devHandler.addFilter(new org.eclipse.jetty.servlet.FilterHolder(new org.eclipse.jetty.servlets.GzipFilter()), "/*", 1);

        org.eclipse.jetty.servlet.ServletHolder deviceDescriptionServletHolder = new org.eclipse.jetty.servlet.ServletHolder(new DeviceDescriptionServlet(options.getWebContextPath()));
        devHandler.addServlet(deviceDescriptionServletHolder, "/*");

        // Digest authentication means only clients reported as remote must log in to the REST
        // gateway; sessions are not enabled.
        ServletContextHandler gatewayHandler = new SecuredContextHandler(ServletContextHandler.SECURITY, new org.eclipse.jetty.security.authentication.DigestAuthenticator(), loginService, "/*");
        gatewayHandler.setContextPath(options.makeContextPath("/res"));
        gatewayHandler.addFilter(remoteAccessFilterHolder, "/*", 1);
        // The bridge is stored both as a servlet context attribute and as a handler attribute
        // under the same key.
        gatewayHandler.getServletContext().setAttribute(org.fourthline.cling.bridge.Constants.ATTR_UPNP_SERVICE, bridge);
        gatewayHandler.setAttribute(org.fourthline.cling.bridge.Constants.ATTR_UPNP_SERVICE, bridge);

        org.jboss.resteasy.logging.Logger.setLoggerType(LoggerType.JUL);

        // RESTEasy dispatcher loading the four bridge resource classes listed in
        // resteasy.resources; init order 1 makes it initialize when the context starts rather than
        // on first request.
        org.eclipse.jetty.servlet.ServletHolder resteasyServletHolder = new org.eclipse.jetty.servlet.ServletHolder(new org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher());
        resteasyServletHolder.setInitOrder(1);
        resteasyServletHolder.setInitParameter("resteasy.resources", ConnectionTestResource.class.getName() + "," + ActionResource.class.getName() + "," + LinkResource.class.getName() + "," + ProxyResource.class.getName());
        gatewayHandler.addServlet(resteasyServletHolder, "/*");

        gatewayHandler.addFilter(new org.eclipse.jetty.servlet.FilterHolder(new GatewayFilter()), "/*", 1);
        gatewayHandler.addFilter(new org.eclipse.jetty.servlet.FilterHolder(new org.eclipse.jetty.servlets.GzipFilter()), "/*", 1);

        // No sessions and no security handler: stream, cache and image transcoding URLs are
        // reachable without a login.
        ServletContextHandler streamHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);

        streamHandler.setContextPath(options.makeContextPath("/stream"));
        if (options.getEnableStreamProxyRequestLog()) {
            streamHandler.addFilter(StreamProxyRequestLogFilter.class, "/*", 1);
        }

        // Image transcoding needs both a file cache directory and ImageTranscodeServlet support;
        // otherwise only a warning is logged and those servlets are not mapped.
        File webCacheDir = Main.getInstance().getWebFileCacheDir();
        if (webCacheDir == null) {
            log.warning("no file cache directory - image transcoding disabled");
        } else if (ImageTranscodeServlet.isSupported()) {
            streamHandler.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());
            if (!NetworkUtils.isAndroid)
                streamHandler.addEventListener(new CacheSetupListener());
            holder = new org.eclipse.jetty.servlet.ServletHolder(new org.eclipse.jetty.servlet.DefaultServlet());
            holder.setInitParameter("dirAllowed", "false");
            holder.setInitParameter("gzip", "false");
            streamHandler.addServlet(holder, "/cache/*");
            streamHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new ImageTranscodeServlet(mediaServerContext, webCacheDir)), "/imagetrans/*");
        } else {
            log.warning("image transcoding disabled (unsupported)");
        }

        // The transcoding stream servlet takes every remaining /stream path.
        TranscodingStreamServlet proxyServlet = new TranscodingStreamServlet(options.getWebContextPath(), mediaServerContext);

        org.eclipse.jetty.servlet.ServletHolder proxyServletHolder = new org.eclipse.jetty.servlet.ServletHolder(proxyServlet);
        // The timeout parameter is in milliseconds, e.g. 30 s of idle time gives "30000".
        proxyServletHolder.setInitParameter("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        proxyServletHolder.setInitOrder(1);
        streamHandler.addServlet(proxyServletHolder, "/*");

        ServletContextHandler chromecastHandler = null;
        // The /chromecast context and its /transcode servlet exist only when Chromecast support is
        // not disabled; chromecastHandler stays null otherwise and is skipped below.
        if (!options.getDisableChromecastSupport()) {
            chromecastHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            chromecastHandler.setContextPath(options.makeContextPath("/chromecast"));

            if (options.getEnableStreamProxyRequestLog()) {
                chromecastHandler.addFilter(StreamProxyRequestLogFilter.class, "/*", 1);
            }

            TranscodeServlet transcodeServlet = new TranscodeServlet(mediaServerContext);
            org.eclipse.jetty.servlet.ServletHolder transcodeServletHolder = new org.eclipse.jetty.servlet.ServletHolder(transcodeServlet);
            transcodeServletHolder.setInitOrder(1);
            chromecastHandler.addServlet(transcodeServletHolder, "/transcode");
        }

        // The stream context is reached only through this wrapper, which is why the wrapper, not
        // streamHandler, goes into the handler list.
        requestLogHandler = new org.eclipse.jetty.server.handler.RequestLogHandler();
        requestLogHandler.setHandler(streamHandler);
        // Needs requestLogHandler assigned just above, since setAccessLogEnabled writes to it.
        setAccessLogEnabled(options.getEnableAccessLog());

        ServletContextHandler proxyHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        proxyHandler.setContextPath(options.makeContextPath("/proxy"));

        ProxyServlet mediaProxyServlet = new ProxyServlet(options.getWebContextPath(), mediaServerContext);

        proxyServletHolder = new org.eclipse.jetty.servlet.ServletHolder(mediaProxyServlet);

        proxyServletHolder.setInitParameter("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        proxyServletHolder.setInitOrder(1);
        proxyHandler.addServlet(proxyServletHolder, "/*");
        proxyHandler.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new GmusicServlet(mediaServerContext)), "/gmusic/*");

        if (options.getEnableStreamProxyRequestLog()) {
            proxyHandler.addFilter(StreamProxyRequestLogFilter.class, "/*", 1);
        }

        // HandlerList hands each request to its handlers in order until one marks it handled; the
        // web UI context is last because its root path and default servlet would otherwise claim
        // paths meant for the other contexts.
        org.eclipse.jetty.server.handler.HandlerList handlers = new org.eclipse.jetty.server.handler.HandlerList();
        handlers.addHandler(rewriteHandler);
        handlers.addHandler(superMediaServerHandler);
        handlers.addHandler(devHandler);
        handlers.addHandler(gatewayHandler);
        if (chromecastHandler != null)
            handlers.addHandler(chromecastHandler);
        handlers.addHandler(requestLogHandler);
        handlers.addHandler(proxyHandler);
        handlers.addHandler(webUiHandler);

        setHandler(handlers);

        // Graceful shutdown waits up to 1000 ms for requests in progress before stopping.
        setGracefulShutdown(1000);
    }

    /**
     * Starts the server, then opens connectors; the HTTP connectors that start are recorded for
     * routing lookups.
     */
    public void startConnectors() throws IOException, IllegalAccessException, InstantiationException, InterruptedException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CRLException, CertificateException, javax.servlet.ServletException, Exception {
        Options options = Main.getInstance().getOptions();

        org.eclipse.jetty.util.ssl.SslContextFactory sslContextFactory = null;
        // Any failure loading the key store or building the factory disables HTTPS entirely and
        // records the error text for getSslError.
        try {
            KeyStore keyStore = KeyStoreLoader.loadKeyStore();
            sslContextFactory = new org.eclipse.jetty.util.ssl.SslContextFactory();
            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyStorePassword(StringDecoder.decode(KeyStoreLoader.KEYSTORE_PASSWORD));
        } catch (Exception e) {
            sslContextFactory = null;
            log.warning("cannot create SslContextFactory: " + e);
            e.printStackTrace();
            sslError = e.toString();
        }

        // The server starts before any connector is added here; each connector is started and
        // added one by one in the loop.
        start();

        // start connectors on all network addresses and on the loopback address
        List<InetAddress> addresses = new ArrayList<InetAddress>(Arrays.asList(bridge.getRouter().getBindAddresses()));
        addresses.add(InetAddress.getLoopbackAddress());
        for (InetAddress addr : addresses) {
            org.eclipse.jetty.server.Connector httpConnector = createHttpConnector(addr.getHostAddress(), options);
            // Only HTTP connectors that started are recorded; HTTPS connectors never enter this
            // list and so are never returned by the routing lookups.
            if (startConnector(httpConnector))
                connectors.add(httpConnector);

            if (sslContextFactory != null) {
                org.eclipse.jetty.server.Connector httpsConnector = createHttpsConnector(addr.getHostAddress(), sslContextFactory, options);
                startConnector(httpsConnector);
            }
        }
    }

    @Override
    protected void doStop() throws Exception {
        // Jetty stops first, then the UPnP bridge is shut down.
        super.doStop();
        bridge.shutdown();
    }

    /**
     * Created in the constructor with realm "User"; configureLogin replaces its users.
     */
    private org.eclipse.jetty.security.HashLoginService loginService;

    /**
     * Replaces all users with at most one: the service is stopped if running, emptied, given the
     * user when a name is set, then restarted if stopped.
     */
    public void configureLogin(String cfgUserName, String cfgPassword) {
        if (loginService.isRunning()) {
            try {
                loginService.stop();
            } catch (Exception e) {
                log.severe("cannot stop logging service: " + e);
            }
        }

        loginService.setUsers(new HashMap());
        // A null name leaves the user map empty, so every request that reaches the constraint
        // check fails authentication.
        if (cfgUserName != null) // no login configured: nobody can log in
        loginService.putUser(cfgUserName,
                new org.eclipse.jetty.util.security.Password(cfgPassword),
                new String[]{"User"});

        if (loginService.isStopped()) {
            try {
                loginService.start();
            } catch (Exception e) {
                log.severe("cannot start logging service: " + e);
            }
        }
    }

    /**
     * Can be called at any time to attach a fresh request log to the stream wrapper or remove it;
     * null turns access logging off.
     */
    public void setAccessLogEnabled(boolean enabled) {
        if (enabled) {
            log.info("media access log is enabled");
            requestLogHandler.setRequestLog(createRequestLog());
        } else {
            log.info("media access log is disabled");
            requestLogHandler.setRequestLog(null);
        }
    }

    /**
     * Creates an NCSA-format log in extended mode, appended to access_log.txt in the user app
     * directory.
     */
    private RequestLog createRequestLog() {
        NCSARequestLog requestLog = new NCSARequestLog() {
            @Override
            public void log(Request request, Response response) {
                // Only request URIs starting with /stream/audio or /stream/video are written;
                // every other request through the wrapper is dropped from the log.
                if (request.getRequestURI().startsWith("/stream/audio") || request.getRequestURI().startsWith("/stream/video"))
                    super.log(request, response);
            }
        };
        requestLog.setAppend(true);
        requestLog.setExtended(true);
        requestLog.setFilename(new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath());

        return requestLog;
    }

    /**
     * Returns the host string of the connector chosen by findRoutableConnector, or null when none
     * was found.
     */
    public String getRoutableHost(org.jupnp.model.meta.Device device) {
        org.eclipse.jetty.server.Connector connector = findRoutableConnector(device);
        if (connector == null)
            return null;

        return connector.getHost();
    }

    /**
     * Picks the HTTP connector a remote device can reach: local devices, a missing router, an
     * incompatible address factory, a non-remote device or a descriptor URL without a host each
     * log a warning and give null.
     */
    public org.eclipse.jetty.server.Connector findRoutableConnector(org.jupnp.model.meta.Device device) {
        if (device instanceof org.jupnp.model.meta.LocalDevice) {
            log.warning("findRoutableConnector: local devices not supported");
            return null;
        }

        org.jupnp.transport.NetworkRouter router = bridge.getRouter();
        if (router == null) {
            log.warning("findRoutableConnector: no router");
            return null;
        }

        if (!(router.getNetworkAddressFactory() instanceof org.jupnp.transport.impl.NetworkAddressFactoryImpl)) {
            log.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        org.jupnp.transport.impl.NetworkAddressFactoryImpl naf = (org.jupnp.transport.impl.NetworkAddressFactoryImpl) router.getNetworkAddressFactory();

        String friendlyName = device.getDetails().getFriendlyName();
        if (!(device instanceof org.jupnp.model.meta.RemoteDevice)) {
            log.warning(String.format("findRoutableConnector: not a remote device: %s", friendlyName));
            return null;
        }

        URL mediaRendererURL = ((org.jupnp.model.meta.RemoteDevice) device).getIdentity().getDescriptorURL();
        if (mediaRendererURL == null || org.apache.commons.lang3.StringUtils.isEmpty(mediaRendererURL.getHost())) {
            log.warning(String.format("findRoutableConnector: cannot get renderer ip address: %s", friendlyName));
            return null;
        }

        String mediaRendererIPAddress = mediaRendererURL.getHost();

        org.eclipse.jetty.server.Connector connector = findConnectorForHost(naf, mediaRendererIPAddress);
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for ip address: %s", mediaRendererIPAddress));
            return null;
        }

        return connector;
    }

    /**
     * HTTP connectors that started, in bind address order with loopback last; filled by
     * startConnectors and searched by the routing lookups.
     */
    List<org.eclipse.jetty.server.Connector> connectors = new ArrayList<org.eclipse.jetty.server.Connector>();

    /**
     * Turns the host into address bytes, finds the bind address sharing its subnet, and returns
     * the connector bound there.
     */
    private org.eclipse.jetty.server.Connector findConnectorForHost(org.jupnp.transport.impl.NetworkAddressFactoryImpl naf, String host) {
        byte[] addressBytes;
        try {
            addressBytes = NetworkUtils.parseIPv4Address(host);
        } catch (Exception e) { // not an ipv4 numeric address, need to resolve it
            log.warning(String.format("findRoutableConnector: not an ipv4 numeric ip address: %s: %s", host, e));
            try {
                // Non-numeric hosts are resolved by DNS, which can yield a 16-byte IPv6 address
                // that only matches IPv6 bind addresses.
                addressBytes = InetAddress.getByName(host).getAddress();
            } catch (UnknownHostException ex) {
                log.warning(String.format("findRoutableConnector: failed to get address by name: %s: %s", host, ex));
                return null;
            }
        }

        InetAddress address = getBindAddressInSubnetOf(naf, addressBytes);
        if (address == null) {
            // With no bind address in the same subnet, the first non-loopback connector is used
            // instead of failing.
            log.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first connector", host));
            return findFirstNonLoopbackConnector(connectors);
        }

        org.eclipse.jetty.server.Connector connector = findConnectorByBindAddress(connectors, address.getHostAddress());
        // A matching bind address whose HTTP connector failed to start gives null, with no
        // fallback.
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", address));
            return null;
        }

        return connector;
    }

    /**
     * Matches by exact host string; the connectors were created with getHostAddress(), so the same
     * textual form is compared.
     */
    private org.eclipse.jetty.server.Connector findConnectorByBindAddress(List<org.eclipse.jetty.server.Connector> connectors, String address) {
        if (connectors != null) {
            for (org.eclipse.jetty.server.Connector connector : connectors) {
                if (connector.getHost().equals(address))
                    return connector;
            }
        }

        return null;
    }

    private org.eclipse.jetty.server.Connector findFirstNonLoopbackConnector(List<org.eclipse.jetty.server.Connector> connectors) {
        if (connectors != null) {
            for (org.eclipse.jetty.server.Connector connector : connectors) {
                if ("127.0.0.1".equals(connector.getHost()))
                    continue;
                return connector;
            }
        }

        return null;
    }

    // the bind address whose subnet holds the address, null when none does
    private static InetAddress getBindAddressInSubnetOf(org.jupnp.transport.impl.NetworkAddressFactoryImpl naf, byte[] addressBytes) {
        for (java.util.Iterator<InetAddress> it = naf.getBindAddresses(); it.hasNext(); ) {
            InetAddress bindAddress = it.next();
            Short prefix = naf.getAddressNetworkPrefixLength(bindAddress);
            byte[] bindBytes = bindAddress.getAddress();
            // Bind addresses with no known prefix length, or of another address family (4 versus
            // 16 bytes), are skipped.
            if (prefix == null || bindBytes.length != addressBytes.length)
                continue;
            boolean inSubnet = true;
            // Stops at the first differing bit; a prefix of 0 matches any address of the same
            // length.
            for (int bit = 0; bit < prefix && inSubnet; bit++) {
                // Selects bit (bit % 8) from the top of byte bit / 8, e.g. bit 17 tests mask 0x40
                // in byte 2.
                int mask = 0x80 >> (bit % 8);
                inSubnet = (bindBytes[bit / 8] & mask) == (addressBytes[bit / 8] & mask);
            }
            if (inSubnet)
                return bindAddress;
        }
        return null;
    }
}
