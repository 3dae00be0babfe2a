package com.evvera.bubbleupnpserver.server;

import com.evvera.android.utils.JettyAndroidLog;
import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.servlets.BridgeServlet;
import com.evvera.bubbleupnpserver.server.servlets.CometServlet;
import com.evvera.bubbleupnpserver.server.servlets.ExtractAllSubsServlet;
import com.evvera.bubbleupnpserver.server.servlets.ExtractSubServlet;
import com.evvera.bubbleupnpserver.server.servlets.FfprobeServlet;
import com.evvera.bubbleupnpserver.server.servlets.CacheSetupListener;
import com.evvera.bubbleupnpserver.server.servlets.GmusicServlet;
import com.evvera.bubbleupnpserver.server.servlets.ImageTranscodeServlet;
import com.evvera.bubbleupnpserver.server.servlets.ProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.RemoteAccessFilter;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyRequestLogFilter;
import com.evvera.bubbleupnpserver.server.servlets.DeviceDescriptionServlet;
import com.evvera.bubbleupnpserver.server.servlets.StreamServlet;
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

import javax.b.a.m;

import org.eclipse.jetty.server.p;
import org.eclipse.jetty.server.q;
import org.eclipse.jetty.server.r;
import org.eclipse.jetty.server.t;
import org.eclipse.jetty.server.u;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.fourthline.cling.b.e_2;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.gateway.ConnectionTestResource;
import org.fourthline.cling.bridge.gateway.GatewayFilter;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.jboss.resteasy.b.b_2;

public class MediaHttpServer extends u {
    private static Logger log = Logger.getLogger(MediaHttpServer.class.getName());

    protected final org.fourthline.cling.bridge.d bridge;
    protected final org.eclipse.jetty.server.b.h requestLogHandler;

    static class CalculatedFieldSafeSetter extends com.google.web.bindery.requestfactory.server.n {
        @Override
        public void setProperty(Object domainObject, String propertyName, Class expectedType, Object newValue) {
            Method getter = getGetter(domainObject.getClass(), propertyName);
            if (getter.isAnnotationPresent(CalculatedField.class))
                return;

            super.setProperty(domainObject, propertyName, expectedType, newValue);
        }
    }

    static class CalculatedFieldRequestFactory extends com.google.web.bindery.requestfactory.server.i {
        public CalculatedFieldRequestFactory() {
            super(new com.google.web.bindery.requestfactory.server.b(), new CalculatedFieldSafeSetter());
        }
    }

    static class RemoteIpSecurityHandler extends org.eclipse.jetty.f.d {
        public RemoteIpSecurityHandler(org.eclipse.jetty.f.a_2 sessionHandler, org.eclipse.jetty.f.j loginService, String pathSpec) {
            a(sessionHandler);
            a(loginService);

            org.eclipse.jetty.h.d.c constraint = new org.eclipse.jetty.h.d.c("Secure", "User");
            constraint.a(true);

            org.eclipse.jetty.f.c cm = new org.eclipse.jetty.f.c();
            cm.a(constraint);
            cm.a(pathSpec);

            a(Collections.singletonList(cm));
            a(false);
        }

        @Override
        protected boolean a(q baseRequest) {
            if (e() instanceof org.eclipse.jetty.f.a.a_2)
                return true;

            boolean shouldLogin = false;
            Options options = Main.getInstance().getOptions();
            if (options.isRemoteIPAddress(baseRequest.j()))
                shouldLogin = super.a(baseRequest);

            return shouldLogin;
        }
    };

    static class SecuredContextHandler extends ServletContextHandler {
        org.eclipse.jetty.f.a_2 sessionHandler;
        org.eclipse.jetty.f.j loginService;
        String pathSpec;

        public SecuredContextHandler(int options, org.eclipse.jetty.f.a_2 sessionHandler, org.eclipse.jetty.f.j loginService, String pathSpec) {
            super(options | ServletContextHandler.SECURITY);
            this.sessionHandler = sessionHandler;
            this.loginService = loginService;

            Options options1 = Main.getInstance().getOptions();
            this.pathSpec = options1.getWebContextPath();
            if (!this.pathSpec.endsWith("/"))
                this.pathSpec += "/";
            this.pathSpec += "*";
        }

        @Override
        protected org.eclipse.jetty.f.p newSecurityHandler() {
            try {
                return new RemoteIpSecurityHandler(sessionHandler, loginService, pathSpec);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private String sslError;

    public String getSslError() {
        return sslError;
    }

    org.eclipse.jetty.server.f createHttpConnector(String host, Options options) {
        org.eclipse.jetty.server.a.a_2 httpConnector = new org.eclipse.jetty.server.a.a_2();

        httpConnector.a(true);
        httpConnector.a(host);
        httpConnector.a(options.getHttpPort());
        httpConnector.e(2 * httpConnector.x());
        httpConnector.b(1000 * options.getStreamRequestMaxIdleTimeSec());
        httpConnector.a(this);
        return httpConnector;
    }

    org.eclipse.jetty.server.f createHttpsConnector(String host, org.eclipse.jetty.h.e.b sslContextFactory, Options options) {
        org.eclipse.jetty.server.d.d httpsConnector = new org.eclipse.jetty.server.d.d(sslContextFactory);

        httpsConnector.a(true);
        httpsConnector.a(host);
        httpsConnector.a(options.getHttpsPort());
        httpsConnector.e(2 * httpsConnector.x());
        httpsConnector.a(this);
        return httpsConnector;
    }

    private boolean startConnector(org.eclipse.jetty.server.f connector) {
        try {
            connector.start();
            log.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.c(), connector.d()));
            a(connector);
            return true;
        } catch (Exception e) {
            String warning = String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.c(), connector.d(), e);
            log.warning(warning);
            return false;
        }
    }

    public MediaHttpServer(Options options, org.fourthline.cling.bridge.d bridge, MediaServerContext mediaServerContext) {
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

        if (e_2.a) {
            System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
            org.eclipse.jetty.h.b.c.a(new JettyAndroidLog());
        } else {
            org.eclipse.jetty.h.b.c.a(new org.eclipse.jetty.h.b.b());
        }

        this.bridge = bridge;

        log.info(String.format(Locale.ROOT, "stream request idle time: %d%s", options.getStreamRequestMaxIdleTimeSec(), " seconds"));

        org.eclipse.jetty.servlet.b servletFilterHolder = new org.eclipse.jetty.servlet.b(RemoteAccessFilter.class);
        org.eclipse.jetty.servlet.b filterHolder = new org.eclipse.jetty.servlet.b(new UserAgentFilter("foobar2000"));

        loginService = new org.eclipse.jetty.f.h("User");

        configureLogin(options.getLogin(), options.getObfuscatedPassword());

        @SuppressWarnings("ConstantConditions")
        String devWebappDir = "src/main/webapp";

        ServletContextHandler webUiHandler = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.d(), loginService, "/*");
        webUiHandler.setContextPath(options.makeContextPath("/"));
        if (new File(devWebappDir).exists()) {
            webUiHandler.setResourceBase(devWebappDir);
        } else {
            // jar or apk mode
            File webAppFile;
            if (NetworkUtils.isAndroid) {
                webAppFile = new File(options.getBinDirFile(), "BubbleUPnPServer.apk");
            } else {
                webAppFile = new File("BubbleUPnPServer.jar");
            }

            if (webAppFile.exists()) {
                String baseResource = String.format("jar:file:%s!/", webAppFile.getPath());

                try {
                    webUiHandler.setBaseResource(new org.eclipse.jetty.h.c.c(new URL(baseResource), false));
                } catch (Exception e) {
                    throw new IllegalArgumentException(baseResource);
                }
            } else {
                webUiHandler.setResourceBase(String.format("http://webapp.example/mediaserver/core/webapp/%s", "0.9-update11"));
            }
        }

        webUiHandler.setInitParameter("gzip", "true");
        webUiHandler.setInitParameter("dirAllowed", "false");
        org.eclipse.jetty.servlet.f holder = new org.eclipse.jetty.servlet.f(new org.eclipse.jetty.servlet.a_2());
        holder.a("gzip", "true");
        holder.a("dirAllowed", "false");

        webUiHandler.addServlet(holder, "/");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.f(new CalculatedFieldRequestFactory()), "/gwtRequest");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.f(new ExtractSubServlet(mediaServerContext)), "/extractsub");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.f(new ExtractAllSubsServlet(mediaServerContext)), "/extractallsubs");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.f(new FfprobeServlet(mediaServerContext)), "/ffprobe");

        org.eclipse.jetty.servlet.f cometServletHolder = new org.eclipse.jetty.servlet.f(new CometServlet());
        cometServletHolder.a("net.zschech.gwt.comet.server.auto.create.comet.session.on.comet.request", "true");
        webUiHandler.setInitParameter("net.zschech.gwt.comet.server.auto.create.comet.session.with.http.session", "true");
        webUiHandler.addServlet(cometServletHolder, "/comet");
        webUiHandler.addServlet(new org.eclipse.jetty.servlet.f(new BridgeServlet()), "/xmlrpc");
        webUiHandler.getMimeTypes().a("m3u8", "application/x-mpegURL");
        webUiHandler.getMimeTypes().a("ts", "video/MP2T");
        webUiHandler.getSessionHandler().addEventListener(new net.zschech.gwt.comet.server.a_2() {
            @Override
            public void a(m event) {
                super.a(event);
                javax.b.a.g session = event.a();

                if (net.zschech.gwt.comet.server.b.a(session, false) != null) { // is comet session ?
                    Main.getInstance().getBridge().addCometSession(session);
                }
            }

            @Override
            public void b(m event) {
                super.b(event);
                Main.getInstance().getBridge().removeSession(event.a());
            }
        });
        webUiHandler.getSessionHandler().addEventListener(new net.zschech.gwt.comet.server.a_2());
        org.eclipse.jetty.servlet.b cfgServletFilterHolder = new org.eclipse.jetty.servlet.b(WanConfigurationFilter.class);
        webUiHandler.addFilter(servletFilterHolder, "/*", 1);
        webUiHandler.addFilter(cfgServletFilterHolder, "/", 1);
        webUiHandler.addFilter(cfgServletFilterHolder, "/index.html", 1);

        webUiHandler.getServletContext().setAttribute(org.fourthline.cling.bridge.g.b, options);

        org.eclipse.jetty.e.a.c reescHandler = new org.eclipse.jetty.e.a.c();

        org.eclipse.jetty.e.a.b pathMapping = new org.eclipse.jetty.e.a.b();
        pathMapping.a(options.makeContextPath("/DeviceDescription.xml"));
        pathMapping.b(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        reescHandler.a(pathMapping);

        ServletContextHandler superMediaServerHandler = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.a_2(), loginService, "/*");
        superMediaServerHandler.setContextPath(options.makeContextPath("/SuperMediaServer"));
        superMediaServerHandler.addFilter(servletFilterHolder, "/*", 1);
        superMediaServerHandler.addFilter(filterHolder, "/*", 1);
        superMediaServerHandler.addServlet(new org.eclipse.jetty.servlet.f(new DeviceDescriptionServlet(options.getWebContextPath())), "/DeviceDescription.xml");

        ServletContextHandler devHandler = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.a_2(), loginService, "/*");
        devHandler.setContextPath(options.makeContextPath("/dev"));
        devHandler.addFilter(servletFilterHolder, "/*", 1);
        devHandler.addFilter(filterHolder, "/*", 1);
        devHandler.addFilter(new org.eclipse.jetty.servlet.b(new org.eclipse.jetty.g.a_2()), "/*", 1);

        org.eclipse.jetty.servlet.f deviceDescriptionServletHolder = new org.eclipse.jetty.servlet.f(new DeviceDescriptionServlet(options.getWebContextPath()));
        devHandler.addServlet(deviceDescriptionServletHolder, "/*");

        ServletContextHandler gatewayHandler = new SecuredContextHandler(ServletContextHandler.SECURITY, new org.eclipse.jetty.f.a.d(), loginService, "/*");
        gatewayHandler.setContextPath(options.makeContextPath("/res"));
        gatewayHandler.addFilter(servletFilterHolder, "/*", 1);
        gatewayHandler.getServletContext().setAttribute(org.fourthline.cling.bridge.g.a, bridge);
        gatewayHandler.setAttribute(org.fourthline.cling.bridge.g.a, bridge);

        b_2.a(org.jboss.resteasy.b.a.a.a_2.class.getName());

        org.eclipse.jetty.servlet.f resteasyServletHolder = new org.eclipse.jetty.servlet.f(new org.jboss.resteasy.plugins.b.b.d());
        resteasyServletHolder.a(1);
        resteasyServletHolder.a("resteasy.resources", ConnectionTestResource.class.getName() + "," + ActionResource.class.getName() + "," + LinkResource.class.getName() + "," + ProxyResource.class.getName());
        gatewayHandler.addServlet(resteasyServletHolder, "/*");

        gatewayHandler.addFilter(new org.eclipse.jetty.servlet.b(new GatewayFilter()), "/*", 1);
        gatewayHandler.addFilter(new org.eclipse.jetty.servlet.b(new org.eclipse.jetty.g.a_2()), "/*", 1);

        ServletContextHandler streamHandler = new ServletContextHandler(0);

        streamHandler.setContextPath(options.makeContextPath("/stream"));
        if (options.getEnableStreamProxyRequestLog()) {
            streamHandler.addFilter(StreamProxyRequestLogFilter.class, "/*", 1);
        }

        File webCacheDir = Main.getInstance().getWebFileCacheDir();
        if (webCacheDir == null) {
            log.warning("no file cache directory - image transcoding disabled");
        } else if (ImageTranscodeServlet.isSupported()) {
            streamHandler.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());
            if (!NetworkUtils.isAndroid)
                streamHandler.addEventListener(new CacheSetupListener());
            holder = new org.eclipse.jetty.servlet.f(new org.eclipse.jetty.servlet.a_2());
            holder.a("dirAllowed", "false");
            holder.a("gzip", "false");
            streamHandler.addServlet(holder, "/cache/*");
            streamHandler.addServlet(new org.eclipse.jetty.servlet.f(new ImageTranscodeServlet(mediaServerContext, webCacheDir)), "/imagetrans/*");
        } else {
            log.warning("image transcoding disabled (unsupported)");
        }

        StreamServlet proxyServlet = new StreamServlet(options.getWebContextPath(), mediaServerContext);

        org.eclipse.jetty.servlet.f proxyServletHolder = new org.eclipse.jetty.servlet.f(proxyServlet);
        proxyServletHolder.a("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        proxyServletHolder.a(1);
        streamHandler.addServlet(proxyServletHolder, "/*");

        ServletContextHandler chromecastHandler = null;
        if (!options.getDisableChromecastSupport()) {
            chromecastHandler = new ServletContextHandler(0);
            chromecastHandler.setContextPath(options.makeContextPath("/chromecast"));

            if (options.getEnableStreamProxyRequestLog()) {
                chromecastHandler.addFilter(StreamProxyRequestLogFilter.class, "/*", 1);
            }

            TranscodeServlet transcodeServlet = new TranscodeServlet(mediaServerContext);
            org.eclipse.jetty.servlet.f transcodeServletHolder = new org.eclipse.jetty.servlet.f(transcodeServlet);
            transcodeServletHolder.a(1);
            chromecastHandler.addServlet(transcodeServletHolder, "/transcode");
        }

        requestLogHandler = new org.eclipse.jetty.server.b.h();
        requestLogHandler.setHandler(streamHandler);
        setAccessLogEnabled(options.getEnableAccessLog());

        ServletContextHandler proxyHandler = new ServletContextHandler(0);
        proxyHandler.setContextPath(options.makeContextPath("/proxy"));

        ProxyServlet proxyServletFileBuffered = new ProxyServlet(options.getWebContextPath(), mediaServerContext);

        proxyServletHolder = new org.eclipse.jetty.servlet.f(proxyServletFileBuffered);

        proxyServletHolder.a("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        proxyServletHolder.a(1);
        proxyHandler.addServlet(proxyServletHolder, "/*");
        proxyHandler.addServlet(new org.eclipse.jetty.servlet.f(new GmusicServlet(mediaServerContext)), String.format("%s/*", "/gmusic"));

        if (options.getEnableStreamProxyRequestLog()) {
            proxyHandler.addFilter(StreamProxyRequestLogFilter.class, "/*", 1);
        }

        org.eclipse.jetty.server.b.f handlers = new org.eclipse.jetty.server.b.f();
        handlers.a(reescHandler);
        handlers.a(superMediaServerHandler);
        handlers.a(devHandler);
        handlers.a(gatewayHandler);
        if (chromecastHandler != null)
            handlers.a(chromecastHandler);
        handlers.a(requestLogHandler);
        handlers.a(proxyHandler);
        handlers.a(webUiHandler);

        setHandler(handlers);

        a(1000);
    }

    public void startConnectors() throws IOException, IllegalAccessException, InstantiationException, InterruptedException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CRLException, CertificateException, javax.b.m {
        Options options = Main.getInstance().getOptions();

        org.eclipse.jetty.h.e.b sslContextFactory = null;
        try {
            KeyStore keyStore = KeyStoreLoader.loadKeyStore();
            sslContextFactory = new org.eclipse.jetty.h.e.b();
            sslContextFactory.b(keyStore);
            sslContextFactory.a(StringDecoder.decode(KeyStoreLoader.KEYSTORE_PASSWORD));
        } catch (Exception e) {
            sslContextFactory = null;
            log.warning("cannot create SslContextFactory: " + e);
            e.printStackTrace();
            sslError = e.toString();
        }

        start();

        // start connectors on all network addresses and on the loopback address
        List<InetAddress> addresses = new ArrayList<InetAddress>(Arrays.asList(bridge.g().i().e()));
        addresses.add(InetAddress.getLoopbackAddress());
        for (InetAddress addr : addresses) {
            org.eclipse.jetty.server.f httpConnector = createHttpConnector(addr.getHostAddress(), options);
            if (startConnector(httpConnector))
                connectors.add(httpConnector);

            if (sslContextFactory != null) {
                org.eclipse.jetty.server.f httpsConnector = createHttpsConnector(addr.getHostAddress(), sslContextFactory, options);
                startConnector(httpsConnector);
            }
        }
    }

    @Override
    protected void doStop() throws InterruptedException {
        super.doStop();
        bridge.h();
    }

    private org.eclipse.jetty.f.h loginService;

    public void configureLogin(String cfgUserName, String cfgPassword) {
        if (loginService.isRunning()) {
            try {
                loginService.stop();
            } catch (Exception e) {
                log.severe("cannot stop logging service: " + e);
            }
        }

        loginService.a(new HashMap());
        loginService.b(cfgUserName,
                new org.eclipse.jetty.h.d.e(cfgPassword),
                new String[]{"User"});

        if (loginService.isStopped()) {
            try {
                loginService.start();
            } catch (Exception e) {
                log.severe("cannot start logging service: " + e);
            }
        }
    }

    public void setAccessLogEnabled(boolean enabled) {
        if (enabled) {
            log.info("media access log is enabled");
            r requestLog = createRequestLog();
            requestLogHandler.a(requestLog);
        } else {
            log.info("media access log is disabled");
            requestLogHandler.a(null);
        }
    }

    private r createRequestLog() {
        p requestLog = new p() {
            @Override
            public void a(q request, t response) {
                if (request.v().startsWith("/stream/audio") || request.v().startsWith("/stream/video"))
                    super.a(request, response);
            }
        };
        requestLog.a(true);
        requestLog.b(true);
        requestLog.a(new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath());

        return requestLog;
    }

    public String getRoutableHost(org.fourthline.cling.b.d.c device) {
        org.eclipse.jetty.server.f connector = findRoutableConnector(device);
        if (connector == null)
            return null;

        return connector.c();
    }

    public org.eclipse.jetty.server.f findRoutableConnector(org.fourthline.cling.b.d.c device) {
        if (device instanceof org.fourthline.cling.b.d.g) {
            log.warning("findRoutableConnector: local devices not supported");
            return null;
        }

        org.fourthline.cling.e.a_2 upnpService = bridge.g();
        if (upnpService == null) {
            log.warning("findRoutableConnector: no router");
            return null;
        }

        if (!(upnpService.i() instanceof org.fourthline.cling.e.a.h)) {
            log.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        org.fourthline.cling.e.a.h naf = (org.fourthline.cling.e.a.h) upnpService.i();

        String friendlyName = device.getDetails().b();
        if (!(device instanceof org.fourthline.cling.b.d.l)) {
            log.warning(String.format("findRoutableConnector: not a remote device: %s", friendlyName));
            return null;
        }

        URL mediaRendererURL = ((org.fourthline.cling.b.d.m) ((org.fourthline.cling.b.d.l) device).getIdentity()).a();
        if (mediaRendererURL == null || org.a.a.c.d.a((CharSequence) mediaRendererURL.getHost())) {
            log.warning(String.format("findRoutableConnector: cannot get renderer ip address: %s", friendlyName));
            return null;
        }

        String mediaRendererIPAddress = mediaRendererURL.getHost();

        org.eclipse.jetty.server.f connector = findConnectorForHost(naf, mediaRendererIPAddress);
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for ip address: %s", mediaRendererIPAddress));
            return null;
        }

        return connector;
    }

    List<org.eclipse.jetty.server.f> connectors = new ArrayList<org.eclipse.jetty.server.f>();

    private org.eclipse.jetty.server.f findConnectorForHost(org.fourthline.cling.e.a.h naf, String host) {
        byte[] addressBytes;
        try {
            addressBytes = NetworkUtils.parseIPv4Address(host);
        } catch (Exception e) { // not an ipv4 numeric address, need to resolve it
            log.warning(String.format("findRoutableConnector: not an ipv4 numeric ip address: %s: %s", host, e));
            try {
                addressBytes = InetAddress.getByName(host).getAddress();
            } catch (UnknownHostException ex) {
                log.warning(String.format("findRoutableConnector: failed to get address by name: %s: %s", host, ex));
                return null;
            }
        }

        InetAddress address = naf.a(addressBytes);
        if (address == null) {
            log.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first connector", host));
            return findConnectorByAddress(connectors);
        }

        org.eclipse.jetty.server.f connector = findConnectorByBindAddress(connectors, address.getHostAddress());
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", address));
            return null;
        }

        return connector;
    }

    private org.eclipse.jetty.server.f findConnectorByBindAddress(List<org.eclipse.jetty.server.f> connectors, String address) {
        if (connectors != null) {
            for (org.eclipse.jetty.server.f connector : connectors) {
                if (connector.c().equals(address))
                    return connector;
            }
        }

        return null;
    }

    private org.eclipse.jetty.server.f findConnectorByAddress(List<org.eclipse.jetty.server.f> connectors) {
        if (connectors != null) {
            for (org.eclipse.jetty.server.f connector : connectors) {
                if ("127.0.0.1".equals(connector.c()))
                    continue;
                return connector;
            }
        }

        return null;
    }
}
