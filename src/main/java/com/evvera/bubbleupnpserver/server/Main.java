/*
 * Runs the server process. main builds a Main, and run loads Options from the data directory and
 * the command line, sets up logging and an HTTP client, and starts a jUPnP UpnpService, retrying
 * until a network interface can be bound. It then finds the gateway's connection service, works
 * out the LAN address, netmask and ffmpeg capabilities, starts the UpnpBridge and only then
 * advertises its service types. The thread blocks in a main loop until the static _shutdown or
 * _restart flag is set by shutdown, kill, restart, the shutdown hook or the daily update check,
 * and tears everything down in turn.
 */
package com.evvera.bubbleupnpserver.server;

import android.content.Context;
import android.net.NetworkInfo;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import com.evvera.bubbleupnpserver.server.servlets.FFmpegUtils;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.logging.LogBuffer;
import com.evvera.common.logging.LogFormatter;
import com.evvera.common.logging.SystemOutLoggingHandler;
import com.evvera.common.utils.FlagHelper;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.KeyStoreLoader;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.ProcessStreamConsumer;
import com.evvera.common.utils.Waiter;
import com.evvera.common.utils.WaiterRegistry;
import com.evvera.common.utils.crypto.PasswordDeobfuscator;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.openhome.service.QobuzCredentialsProvider;
import com.evvera.upnp.utils.RecoveringDeviceDescriptorBinder;
import com.evvera.upnp.utils.RecoveringSOAPActionProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.fourthline.cling.android.alternate.AndroidSwitchableRouter;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.Service;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.Namespace;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.transport.impl.apache.StreamClientConfigurationImpl;
import org.jupnp.UpnpService;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.transport.NetworkRouter;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class Main {
    private static final Logger log = Logger.getLogger(Main.class.getName());

    /**
     * Created in run: a TLS client when KeyStoreLoader succeeds, a plain one otherwise;
     * _isTLSHttpClient records which.
     */
    private DefaultHttpClient _httpClient;
    private boolean _isTLSHttpClient;

    private UpnpService _upnpService;
    private UpnpBridge _bridge;

    private File _dataDir;

    /**
     * The types advertised once the bridge has started; until then the configuration offers none.
     */
    private static final ServiceType[] upnpAvServiceTypes = new ServiceType[]{
            new UDAServiceType("ContentDirectory"),
            new UDAServiceType("ConnectionManager"),
            new ServiceType("microsoft.com", "X_MS_MediaReceiverRegistrar"),
            new UDAServiceType("AVTransport"),
            new UDAServiceType("RenderingControl"),
            Constants.SERVICE_TYPE_EVVERA_CONTROL
    };

    /**
     * Static so the ACRA configuration collector and ServiceConfiguration can reach it; null until
     * run loads it.
     */
    private static Options _options;

    public static Main getInstance() {
        return _instance;
    }

    public Options getOptions() {
        return _options;
    }

    public UpnpBridge getBridge() {
        return _bridge;
    }

    public UpnpService getUpnpService() {
        return _upnpService;
    }

    /**
     * Set by main before run, so code that runs during startup, such as
     * ServiceConfiguration.createNamespace, can reach the options through getInstance.
     */
    static private Main _instance = null;

    /**
     * Volatile because they are set from other threads (the shutdown hook, kill, executors, the
     * router) and read by the main loop; _restart carries the restart mode, 0 meaning none.
     */
    private static volatile boolean _shutdown;
    private static volatile int _restart;
    private static volatile boolean _started;

    /**
     * Registers BouncyCastle as a security provider except on the Android runtime, then fixes the
     * data directory that Options.load reads in run.
     */
    public Main(String[] args) {
        if(!ModelUtil.ANDROID_RUNTIME) {
            Security.addProvider(new BouncyCastleProvider());
        }

        initDataDir(args);
    }

    // Android Context accessible to the whole app
    static private Context _androidcontext;
    static private String _androidFfmpegArch;

    /**
     * On Android these values are read later by the switchable router, the stream server and
     * address factories, and the update check.
     */
    public static void setAndroidData(Context context, String ffmpegArch) {
        _androidcontext = context;
        _androidFfmpegArch = ffmpegArch;
    }

    public static Context getAndroidContext() {
        return _androidcontext;
    }
    public static String getAndroidFfmpegArch() {
        return _androidFfmpegArch;
    }


    /**
     * Returns the base URL only while the main loop runs and a LAN address is known; otherwise it
     * returns null, e.g. before startup completes or after the loop has ended.
     */
    public static String getStartedUrl() {
        if (_instance == null || !_started) {
            return null;
        }

        Options options = _instance.getOptions();
        if (options == null) {
            return null;
        }

        String lanAddress = options.getLANIPAddress();
        if (lanAddress == null) {
            return null;
        }

        return String.format(Locale.ROOT, "http://%s:%d", lanAddress, options.getHttpPort());
    }

    /**
     * Server main.
     *
     * @param args command line arguments.
     * @throws InterruptedException      thread was interrupted.
     * @throws MalformedURLException     malformed URL.
     * @throws UnknownHostException      cannot resolve IP address.
     */
    public static void main(String[] args) throws InterruptedException, MalformedURLException, UnknownHostException {
        // The properties and the root locale are set before any other code runs, so later sockets
        // and default-locale formatting see them.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("jetty.version", "7.6.15.v20140411");
        System.setProperty("java.awt.headless", "true");
        Locale.setDefault(Locale.ROOT);

        // _instance must exist before run, because ServiceConfiguration reads the options through
        // getInstance while the UpnpService is built.
        _instance = new Main(args);
        _instance.run(args);

        // started by the JVM (java -jar): end with the restart code, whatever threads are left
        if (!_launched) {
            // The exit status is the restart mode: 0 after a plain shutdown, 1 or 2 when restart
            // ended the loop.
            System.exit(_restart);
        }
    }

    // true when a launcher calls mainLauncher, which decides what a restart code means
    private static volatile boolean _launched;

    /**
     * Runs the server in the caller's JVM and hands the restart mode back instead of exiting.
     */
    public static int mainLauncher(String[] args) throws InterruptedException, MalformedURLException, UnknownHostException {
        _launched = true;
        main(args);
        return _restart;
    }

    /**
     * FileHandler keeps ".lck" files beside its logs; lock files still in the data directory from
     * a previous process are deleted before initLogging creates a new FileHandler.
     */
    private void removeLckFiles() {
        File[] lckFiles = _dataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".lck");
            }
        });
        for(File lckFile: lckFiles) {
            boolean ok = lckFile.delete();
            if(ok) {
                log.info("deleted stale lock file: " + lckFile.getAbsolutePath());
            } else {
                log.info("cannot delete stale lock file: " + lckFile.getAbsolutePath());
            }
        }
    }

    /**
     * Startup runs in an order the later steps rely on: options before logging, the UpnpService
     * before the address and netmask lookups that use its router, and the bridge before the
     * service types are advertised. Afterwards run blocks in the main loop and, once the loop
     * ends, tears down and counts down the latch the shutdown hook waits on.
     */
    public void run(String[] args) throws InterruptedException, MalformedURLException, UnknownHostException {
        // The main loop blocks on this registered Waiter and re-checks both flags each time await
        // returns.
        final Waiter mainLoop = new Waiter();
        WaiterRegistry.register(mainLoop);
        org.eclipse.jetty.util.resource.Resource.setDefaultUseCaches(false);

        log.info(String.format("starting %s %s...", "BubbleUPnP Server", Constants.APP_VERSION));

        boolean runningOnAndroid = NetworkUtils.isAndroid;

        // Crash reporting is set up only off Android.
        if (!runningOnAndroid) {
            ACRA.init("http://203.0.113.10:5984/acra-reports/_design/acra-storage/_update/report", "ACRA_LOGIN", "ACRA_PASSWORD", Constants.APP_VERSION, 48);

            // Throwables of these types never produce a report: VerifyError, jUPnP initialization
            // and no-network failures, and IgnoredException.
            ACRA.setErrorReportFilter(new ACRA.ErrorReportFilter() {
                @Override
                public boolean shouldReport(Throwable e) {
                    if (e instanceof VerifyError) {
                        return false;
                    }

                    if (e instanceof org.jupnp.transport.spi.InitializationException) {
                        return false;
                    }

                    if (e instanceof IgnoredException) {
                        return false;
                    }

                    if (e instanceof org.jupnp.transport.spi.NoNetworkException) {
                        return false;
                    }

                    return true;
                }
            });

            // Reports carry the options text, or none when the crash comes before Options.load.
            ACRA.setConfigurationCollector(new ACRA.ConfigurationCollector() {
                @Override
                public String getConfiguration() {
                    if (_options == null) {
                        return null;
                    }
                    return _options.toString();
                }
            });
        }

        // The options stored in the data directory are loaded first, and the command line parsed
        // next overrides them.
        _options = Options.load(getUserAppDir().getAbsolutePath());

        CmdLineParser parser = new CmdLineParser(_options);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println(String.format("usage: java -jar %s <options>", "BubbleUPnPServerLauncher.jar"));
            // print the list of available options
            parser.printUsage(System.out);
            // halt ends the process with status 1 at once, without running shutdown hooks.
            Runtime.getRuntime().halt(1);
        }

        _options.commit();

        // The update directory sits under the bin directory; hasUpdate and doUpdateCheck use it
        // from here on.
        _updateDir = new File(_options.getBinDirFile(), "update");

        // Logging starts only now because its handlers read the options, so the first start
        // message above went to the default handlers.
        initLogging();

        log.info(String.format("starting %s %s...", "BubbleUPnP Server", Constants.APP_VERSION));
        if (!runningOnAndroid) {
            log.info(String.format("java.home: %s", System.getProperty("java.home")));
            log.info(String.format("java.version: %s", System.getProperty("java.version")));
            log.info(String.format("java.class.path: %s", System.getProperty("java.class.path")));
        }

        log.info(String.format("file.encoding: %s", System.getProperty("file.encoding")));
        log.info(String.format("default charset: %s", Charset.defaultCharset()));
        log.info(String.format("bin dir: %s", _options.getBinDirFile()));

        // The TLS client is tried first. If it fails, the error is reported silently through ACRA,
        // a plain client takes its place, and _isTLSHttpClient stays false.
        try {
            _httpClient = KeyStoreLoader.createTlsHttpClient(null);
            _isTLSHttpClient = true;
        } catch (Exception e) {
            ACRA.handleSilentException(e);
            log.warning("cannot create TLS HttpClient: " + e);
            _httpClient = HttpUtils.createHttpClient(null);
        }
        URL webServicesUrl = new URL("https://vendor.example:58052");

        // Basic credentials for the realm "User", limited to the host and port of the web services
        // URL and built from the two Constants byte arrays.
        _httpClient.getCredentialsProvider().setCredentials(
                new org.apache.http.auth.AuthScope(webServicesUrl.getHost(), webServicesUrl.getPort(), "User", "Basic"),
                new UsernamePasswordCredentials(PasswordDeobfuscator.deobfuscate(Constants.WEB_SERVICES_LOGIN),
                              PasswordDeobfuscator.deobfuscate(Constants.WEB_SERVICES_PASSWORD))
        );

        // The product token names this server in the requests sent by jUPnP's stream client.
        StreamClientConfigurationImpl.PRODUCT_TOKEN_NAME = "BubbleUPnPServer";
        StreamClientConfigurationImpl.PRODUCT_TOKEN_VERSION = Constants.APP_VERSION;

        // retry until a bindable network interface is available
        int retry = 0;
        // Up to 24 tries five seconds apart give the network about two minutes. The UpnpService
        // constructor throws NoNetworkException while no interface can be bound.
        int maxRetries = 24;
        int delay = 5;
        for(; retry < maxRetries; retry++) {
            try {
                _upnpService = new AndroidUpnpService();
                break;
            } catch(org.jupnp.transport.spi.NoNetworkException e) {
                log.warning(String.format(Locale.ROOT, "no network interface found...retrying in %ds", delay));
                Thread.sleep(1000 * delay);
            }
        }
        // retry reaches maxRetries only when every try failed, because a success leaves the loop
        // through break.
        if (retry == maxRetries) {
            throw new org.jupnp.transport.spi.NoNetworkException("Could not discover any bindable network interfaces and/or addresses");
        }

        NetworkRouter router = (NetworkRouter) _upnpService.getRouter();

        // On Android the switchable router needs Wi-Fi; without it startup ends with an
        // InitializationException, which the ACRA filter keeps out of reports.
        if (router instanceof AndroidSwitchableRouter) {
            AndroidSwitchableRouter androidRouter = (AndroidSwitchableRouter) _upnpService.getRouter();

            if (!androidRouter.enableWiFi()) {
                throw new org.jupnp.transport.spi.InitializationException("No usable network interface found");
            }

            androidRouter.enable();
        } else {
            // On other systems the interfaces are only logged, and any failure while logging them
            // is ignored.
            try {
                ((org.jupnp.transport.impl.NetworkAddressFactoryImpl) router.getNetworkAddressFactory()).logInterfaceInformation();
            } catch (Throwable e) {
                log.warning("NetworkAddressFactoryImpl.displayInterfacesInformation() failed: " + e);
            }
        }

        // Stays null when forwarding is disabled or no gateway answers in time, and the bridge
        // receives it either way.
        Service igdService = null;

        if (_options.getDisableUPnPPortForwarding()) {
            log.info("UPnP port forwarding is disabled");
        } else {
            // shorter IGD discovery timeout on Windows
            igdService = getIGDConnectionService(_upnpService, org.jupnp.util.OS.checkForWindows() ? 5000 : 10000);
        }

        // The cast holds because AndroidUpnpService is always built with a ServiceConfiguration.
        ServiceConfiguration serviceConfiguration = (ServiceConfiguration) _upnpService.getConfiguration();

        // discard the default service types until the bridge is started
        serviceConfiguration.setServiceTypes((ServiceType) null);

        // Remote devices registered so far, including any seen during the IGD search, are dropped
        // before the bridge starts.
        _upnpService.getRegistry().removeAllRemoteDevices();

        // If the route cannot be read, it stays null, no gateway address is set, and
        // discoverLANIPAddress falls back to the first bind address.
        NetworkUtils.DefaultRoute defaultRoute = null;
        try {
            defaultRoute = NetworkUtils.getDefaultRoute();
            log.info("default route: " + defaultRoute);
            _options.setLANGatewayIPAddress(defaultRoute.getGatewayAddress());
        } catch (Throwable e) {
            log.warning("could not get default route info: " + e);
        }

        // An address given in the options takes precedence over discovery.
        if (_options.getLANIPAddress() == null) {
            _options.setDiscoveredLANIPAddress(discoverLANIPAddress(defaultRoute));
        }

        // Rules are added for both the HTTP and the HTTPS port on the LAN address.
        if(!_options.getDisableAddIptableRules()) {
            NetworkUtils.addIptableRules(_options.getLANIPAddress(), _options.getHttpPort());
            NetworkUtils.addIptableRules(_options.getLANIPAddress(), _options.getHttpsPort());
        }

        InetAddress bindAddress = InetAddress.getByName(_options.getLANIPAddress());
        // The prefix length of the interface that owns the bind address, or null when it is
        // unknown.
        Short maskOrNull = router.getNetworkAddressFactory().getAddressNetworkPrefixLength(bindAddress);

        if (maskOrNull == null) {
            log.warning(String.format("could not get interface %s netmask, forcing to 255.255.0.0", _options.getLANIPAddress()));
            _options.setNetmask("255.255.0.0");
        } else {
            short mask = maskOrNull;
            // Turns the prefix length into a 32-bit mask: for 24, (1 << 24) - 1 is 0xFFFFFF, and
            // shifting it left by 8 gives 0xFFFFFF00, formatted as 255.255.255.0. The AND keeps
            // the low 32 bits of the long.
            long netmask = ((1L << mask) - 1) << (32 - mask);
            netmask = netmask & 0xFFFFFFFFL;
            _options.setNetmask(NetworkUtils.formatAddress(netmask));
        }

        log.info(String.format("bind interface: ip: %s, netmask: %s", _options.getLANIPAddress(), _options.getNetmask()));

        // The ffmpeg capabilities are stored in the options before the bridge starts.
        _options.setFFMPEGCapabilities(getFFMPEGCapabilities());

        _bridge = new UpnpBridge(_upnpService);
        _bridge.start(_options, igdService);

        // advertise services only here
        serviceConfiguration.setServiceTypes(upnpAvServiceTypes);

        // Four rounds of searches for media servers and renderers are sent once the bridge has
        // started.
        for (int i = 0; i < 4; i++ ) {
            _upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory")));
            _upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("AVTransport")));
        }


        generateWindowsURLLink();

        // find next update check time:
        // today at 4am if 4am was not reached yet
        // tomorrow at 4am if 4am was reached
        int updateHour = 4;

        Calendar cal = Calendar.getInstance();
        int crtHour = cal.get(Calendar.HOUR_OF_DAY);
        cal.set(Calendar.HOUR_OF_DAY, updateHour);

        // Reset the MINUTE, SECOND and MILLISECOND fields.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // For example, at 13:20 the hour is past 4, so the check is set for 4:00 tomorrow; at 2:30
        // it is today's 4:00, 5400 s away, logged as "1h 30 min".
        if(crtHour >= updateHour) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        long diff = cal.getTimeInMillis() - System.currentTimeMillis();

        long initialDelaySecs = diff/1000;
        long hours = initialDelaySecs/(60 * 60);
        long mins  = (initialDelaySecs % (60 * 60))/60;

        log.info(String.format(Locale.US, "initial update check scheduled in %dh %d min", hours, mins));

        // Runs the update check once a day after the initial delay. A check that finds an update
        // with auto-update enabled requests restart mode 2, which ends the main loop.
        ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();
        updateExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                doUpdateCheck(!_options.getDisableAutoUpdate());
            }
        }, initialDelaySecs, 3600 * 24, TimeUnit.SECONDS);

        // a signal (SIGTERM, Ctrl-C) ends the main loop too; the JVM waits for the teardown below
        final CountDownLatch stopped = new CountDownLatch(1);
        // The wait is bounded, so a teardown that hangs holds up JVM exit for at most ten seconds.
        Thread shutdownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                shutdown();
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }, "shutdown-hook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        // _restart is cleared before the loop, which runs until either flag changes.
        _started = true;
        _restart = 0;
        while(!_shutdown && _restart == 0) {
            try {
                mainLoop.await();
            } catch(InterruptedException e) {
                System.out.println("exiting main loop thread on interruption");
                _shutdown = true;
            }
        }
        _started = false;

        // Update checks stop first, then the bridge, the UPnP stack and the HTTP connections;
        // logging closes last, so every earlier step is still logged.
        log.info("shutdown down update executor...");
        updateExecutor.shutdownNow();

        log.info("shutdown down bridge...");
        _bridge.shutdown(true);

        log.info("shutdown down upnp service...");
        _upnpService.shutdown();

        _httpClient.getConnectionManager().shutdown();

        log.info("shutdown complete");

        closeLogging();

        // Releases the shutdown hook. Removing the hook afterwards throws IllegalStateException
        // when the JVM is already exiting, and that exception is ignored.
        stopped.countDown();
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // the JVM is already exiting
        }
    }

    /**
     * Set in run from the options; null until then, which hasUpdate checks.
     */
    File _updateDir;

    // returns true if an updated file was downloaded to the update directory
    private boolean checkFileUpdated(String filePath) {
        // Only the file name part of filePath locates the local copies, while the whole path forms
        // the download URL. The server's Content-Length is compared with the size of the copy
        // already in the update directory, or of the installed file when there is none. For
        // example, with an installed file of 1000 bytes and a server length of 1200, the file is
        // downloaded and kept only if it is 1200 bytes long. An equal size or a missing
        // Content-Length means no update, and a file that is not installed is never checked.
        String fileName = new File(filePath).getName();

        File localFile = new File(_options.getBinDirFile(), fileName);
        if (!localFile.exists()) {
            log.warning("update: file does not exist: " + localFile);
            return false;
        }

        File updateFile = new File(_updateDir, fileName);
        File sourceFile;
        // Comparing with an earlier download keeps an update that was already fetched from being
        // fetched again while its size still matches.
        if (updateFile.exists()) {
            sourceFile = updateFile;
        } else {
            sourceFile = localFile;
        }

        try {
            String url = String.format("%s/%s", "https://vendor.example/upnpserver/core", filePath);
            Long len = HttpUtils.getContentLength(_httpClient, url);

            if (len != null && len != sourceFile.length()) {
                log.warning(String.format(Locale.US, "update: found updated file: %s (old size: %d, new size: %d), downloading...", sourceFile, sourceFile.length(), len));

                if(HttpUtils.download(_httpClient, updateFile, new URI(url))) {
                    if(len == updateFile.length()) {
                        log.info(String.format("update: downloaded updated file: %s", updateFile));
                        return true;
                    }

                    log.warning(String.format(Locale.US, "update: downloaded file does not match content-length: %s (%d != %d)", updateFile, len, updateFile.length()));
                    // A download of the wrong size is deleted, so hasUpdate does not count it.
                    org.apache.commons.io.FileUtils.deleteQuietly(updateFile);
                    return false;
                }

                log.warning(String.format("update: failed to download updated file: %s", sourceFile));
                return false;
            }
            log.warning(String.format("update: no update found for file: %s", localFile));
            return false;
        } catch (IOException e) {
            log.warning(String.format("update: check failed for file: %s: %s", sourceFile, e));
        } catch (URISyntaxException e) {
            log.warning(String.format("update: check failed for file: %s: %s", sourceFile, e));
        }

        return false;
    }

    /**
     * Any file in the update directory counts as an update; the method shares its lock with
     * doUpdateCheck.
     */
    synchronized boolean hasUpdate() {
        if(_updateDir == null) {
            return false;
        }

        File[] list = _updateDir.listFiles();
        return list != null && list.length > 0;
    }

    /**
     * Reads APP_VERSION from the downloaded jar through a class loader with no parent, so
     * Constants is loaded from that jar and not from the running program. Returns null when there
     * is no update, and "" when update files exist without a jar or when the jar cannot be read.
     */
    public String getUpdateVersion() {
        File appJar = new File(_updateDir, "BubbleUPnPServer.jar");
        if(!appJar.exists()) {
            if (hasUpdate()) {
                return "";
            }
            return null;
        }

        URLClassLoader classLoader = null;
        try {
            classLoader = new URLClassLoader(new URL[]{appJar.toURI().toURL()}, null);
            return (String) classLoader.loadClass("com.evvera.bubbleupnpserver.server.Constants").getField("APP_VERSION").get(null);
        } catch (Exception e) {
            log.warning("failed to get update main jar version: " + e);
            return "";
        } finally {
            if (classLoader != null) {
                try {
                    classLoader.close();
                } catch (IOException e) {
                    log.warning("failed to close classloader: " + e);
                }
            }
        }
    }

    // return true if update available
    public synchronized boolean doUpdateCheck(boolean autoUpdate) {
        try {
            org.apache.commons.io.FileUtils.forceMkdir(_updateDir);

            // The list holds the program file for this platform, plus the ffmpeg and ffprobe
            // binaries on macOS, on Windows, or on Android with a known ffmpeg architecture; other
            // systems check only the jar.
            List<String> files = new ArrayList<>(Arrays.asList(NetworkUtils.isAndroid ? "BubbleUPnPServer.apk" : "BubbleUPnPServer.jar"));
            // add the platform's native binaries
            if (org.jupnp.util.OS.checkForMac()) {
                files.addAll(Arrays.asList("ffmpeg_mac/ffmpeg", "ffmpeg_mac/ffprobe"));
            } else if (org.jupnp.util.OS.checkForWindows()) {
                files.addAll(Arrays.asList("ffmpeg.exe", "ffprobe.exe"));
            } else if (NetworkUtils.isAndroid && getAndroidFfmpegArch() != null) {
                String androidBinPath = String.format("ffmpeg_android/%s/bin/", getAndroidFfmpegArch());
                files.addAll(Arrays.asList(androidBinPath + "ffmpeg", androidBinPath + "ffprobe"));
            }

            // Each file is checked on its own, and the results are judged together through
            // hasUpdate below.
            for(String filePath: files) {
                checkFileUpdated(filePath);
            }

            // When nothing was downloaded, the update directory created above is removed again.
            if (!hasUpdate()) {
                // clean up
                org.apache.commons.io.FileUtils.deleteQuietly(_updateDir);
                log.info("update: no update found");
                return false;
            }

            log.info("update: update found");
            // With auto-update on, the check requests restart mode 2 and returns false; true is
            // returned only when an update waits and auto-update is off.
            if (autoUpdate) {
                restart(2, "apply auto-update");
                return false;
            }

            log.info("update: auto-update disabled");
            return true;
        } catch (IOException e) {
            log.warning("update: cannot create update directory: " + e);
        }
        return false;
    }

    public void restartLogging() {
        closeLogging();
        initLogging();
    }

    /**
     * Resetting the LogManager closes and removes every handler, including the FileHandler and its
     * lock. Both closing and starting logging do nothing on Android.
     */
    private void closeLogging() {
        if(NetworkUtils.isAndroid) {
            return;
        }
        LogManager.getLogManager().reset();
    }

    private void initLogging() {
        if(NetworkUtils.isAndroid) {
            return;
        }

        removeLckFiles();

        LogFormatter formatter = new LogFormatter();
        // A LogBuffer built with size 100 supplies the log lines that ACRA attaches to reports,
        // alongside the stdout and file handlers.
        final LogBuffer logBuffer = new LogBuffer(formatter, 100);
        ACRA.setLogCollector(new ACRA.LogCollector() {
            @Override
            public Collection<String> getLogLines() {
                return logBuffer.getLines();
            }
        });

        SystemOutLoggingHandler stdOutHandler = null;
        if (_options.isNoLogStdout()) {
            System.err.println("logging to stdout disabled");
        } else {
            stdOutHandler = new SystemOutLoggingHandler(formatter);
        }

        FileHandler fileHandler = null;

        if (_options.getEnableLogToFile()) {
            File logFile;
            try {
                logFile = new File(getUserAppDir(), "BubbleUPnPServer.log");
                // Uses at most two log files of the configured maximum size and appends to them
                // across restarts; a failure here leaves file logging off.
                fileHandler = new FileHandler(logFile.getAbsolutePath(), _options.getLogFileMaxSize(), 2, true);
                fileHandler.setFormatter(formatter);
                System.err.println("logging to file enabled");
            } catch (Exception e) {
                System.err.println("failed to create FileHandler: " + e);
            }
        } else {
            System.err.println("logging to file disabled");
        }

        // The root handlers are replaced by the buffer and whichever of the other two handlers
        // exist, and the root level then comes from the options.
        org.seamless.util.logging.LoggingUtil.resetRootHandler(logBuffer, stdOutHandler, fileHandler);

        LogManager.getLogManager().getLogger("").setLevel(_options.getLogLevel());
    }

    /**
     * Requests restart mode 1 after the given number of seconds.
     */
    private void scheduleRestart(int seconds) {
        ScheduledExecutorService restartExecutor = Executors.newSingleThreadScheduledExecutor();
        restartExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                restart(1, "forced restart");
            }
        }, seconds, TimeUnit.SECONDS);
    }

    /**
     * Takes the value that follows "-dataDir". An existing directory is tested for writing by
     * creating and deleting a temp file, and a missing one is created. A flag with no following
     * value is ignored, and without the flag the working directory is used. Any failure is
     * rethrown unchecked through sneakyThrow, so the constructor fails.
     */
    private void initDataDir(String[] args) {
        try {
            for (int i = 0; i < args.length; i++) {
                String option = args[i];

                if (option.equals("-dataDir") && i != args.length-1) {
                    _dataDir = new File(args[i+1]);
                    try {
                        if (_dataDir.exists()) {
                            File.createTempFile("test", null, _dataDir).delete();
                        } else {
                            if (!_dataDir.mkdirs()) {
                                throw new Exception("cannot create data directory: " + _dataDir.getAbsolutePath());
                            } else {
                                log.info("created data directory: " + _dataDir.getAbsolutePath());
                            }
                        }
                    }
                    catch (Exception e) {
                        throw new Exception(String.format("data directory is not writable: %s (%s)", _dataDir.getAbsolutePath(), e));
                    }
                }
            }
            if (_dataDir == null) {
                _dataDir = new File(System.getProperty("user.dir"));
            }
            log.info("data directory: " + _dataDir.getAbsolutePath());
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Tries three ways in turn. First, a site-local bind address whose text equals the route's
     * local address. Then, the first site-local, non-loopback IPv4 address of the interface whose
     * name equals that value. Otherwise the first bind address is used, which is also the only way
     * left when route is null.
     */
    private String discoverLANIPAddress(NetworkUtils.DefaultRoute route) {
        InetAddress[] allAddresses = ((NetworkRouter) _upnpService.getRouter()).getBindAddresses();

        if(route != null) {

            // prefer returning site local address
            for(InetAddress address: allAddresses) {
                if(route.getLocalAddress().equals(address.getHostAddress())) {
                    if(address.isSiteLocalAddress()) {
                        log.info("using bind address from bind addresses list");
                        return address.getHostAddress();
                    }
                }
            }

            for(NetworkInterface nif: ((NetworkRouter) _upnpService.getRouter()).getNetworkInterfaces()) {
                if (route.getLocalAddress().equals(nif.getName())) {
                    for( InetAddress address: Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                            log.info("using bind address from network interface list");
                            return address.getHostAddress();
                        }
                    }
                }
            }
        }

        log.info("using default bind address");
        return allAddresses[0].getHostAddress();
    }

    // probes ffmpeg for supported encoders, formats, options and filters
    private static int getFFMPEGCapabilities() {
        // Builds a set of FFMPEGCapabilities bit flags by running ffmpeg with several options and
        // testing each output with substring checks. Returns FFMPEG_DISABLED when transcoding is
        // off, and 0 when ffmpeg cannot be started for -version or -codecs. A later probe that
        // fails to start loses only its own flags, except that a failure of -h full or -filters
        // returns the flags gathered so far. The encoders chosen on the way are stored in the
        // options.
        if(_options.getDisableAudioVideoTranscoding()) {
            log.info("audio/video transcoding is disabled");
            return FFMPEGCapabilities.FFMPEG_DISABLED;
        }

        File ffmpegDir = _options.getFFMpegDirFile();
        log.info("using ffmpeg binaries from: " + (ffmpegDir == null ? "system PATH" : ffmpegDir));

        ProcessBuilder ffmpegPb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-version"});

        Process ffmpegProcess;
        try {
            ffmpegProcess = ffmpegPb.start();
        } catch (Throwable e) {
            log.info("cannot start ffmpeg -version: " + e);
            return 0;
        }

        try {
            // The -version output is only logged.
            log.info(org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream())));
        } catch (IOException e) {
            log.info("error reading ffmepg stdin: " + e);
        }

        ProcessBuilder pb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-codecs"});

        try {
            ffmpegProcess = pb.start();
        } catch (Throwable e) {
            log.info("cannot start ffmpeg -codecs: " + e);
            return 0;
        }

        log.info("ffmpeg found");

        // FFMPEG_FOUND is set as soon as the -codecs process starts.
        int ffmpegCapabilities = FFMPEGCapabilities.FFMPEG_FOUND;
        String aacEncoder = null;

        // A ProcessStreamConsumer thread is started on this process and on each later one before
        // its standard output is read to the end.
        new Thread(new ProcessStreamConsumer(ffmpegProcess)).start();

        try {
            String codecs = org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream()));

            String mp3Encoder = null;
            // libmp3lame is preferred, and libshine is chosen only when libmp3lame is absent.
            if(codecs.contains("libmp3lame")) mp3Encoder = "libmp3lame";
            else if(codecs.contains("libshine")) mp3Encoder = "libshine";

            if(mp3Encoder == null) {
                log.info("ffmpeg doesn't support mp3 encoding");
            } else {
                log.info(String.format("ffmpeg supports mp3 encoding (%s)", mp3Encoder));
                _options.setMP3Encoder(mp3Encoder);
                ffmpegCapabilities |= FFMPEGCapabilities.MP3_ENCODER;
            }

            if(codecs.contains("libvorbis")) {
                log.info("ffmpeg supports libvorbis encoder");
                ffmpegCapabilities |= FFMPEGCapabilities.VORBIS_ENCODER;
            } else {
                log.info("ffmpeg doesn't support libvorbis encoder");
            }

            if(codecs.contains("flac")) {
                log.info("ffmpeg supports flac encoder");
                ffmpegCapabilities |= FFMPEGCapabilities.FLAC_ENCODER;
            } else {
                log.info("ffmpeg doesn't support flac encoder");
            }

            if(codecs.contains("libx264")) {
                log.info("ffmpeg supports libx264 encoder");
                ffmpegCapabilities |= FFMPEGCapabilities.H264_ENCODER;
            } else {
                log.info("ffmpeg doesn't support libx264 encoder");
            }

            // Only libfdk_aac counts here; when it is missing, the -encoders probe below may
            // choose ffmpeg's own "aac" encoder instead.
            if(codecs.contains("libfdk_aac")) aacEncoder = "libfdk_aac";
            if(aacEncoder == null) {
                log.info("ffmpeg doesn't support high quality aac encoding (libfdk_aac)");
            } else {
                log.info(String.format("ffmpeg supports aac encoding (%s)", aacEncoder));
                _options.setAACEncoder(aacEncoder);
                ffmpegCapabilities |= FFMPEGCapabilities.FDK_AAC_ENCODER;
            }

        } catch (IOException e) {
            log.info("error reading ffmpeg stdin: " + e);
        }

        /*
        E.... matroska      Matroska
        E.... mpegts        MPEG-2 transport stream
         */

        pb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-formats"});

        try {
            ffmpegProcess = pb.start();

            new Thread(new ProcessStreamConsumer(ffmpegProcess)).start();

            try {
                String formats = org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream()));

                if(formats.contains("E matroska")) {
                    log.info("ffmpeg supports matroska encoding");
                    ffmpegCapabilities |= FFMPEGCapabilities.MATROSKA_ENCODER;
                }
                else {
                    log.info("ffmpeg does not support matroska encoding");
                }

                if(formats.contains("E mpegts")) {
                    log.info("ffmpeg supports mpegts encoding");
                    ffmpegCapabilities |= FFMPEGCapabilities.MPEGTS_ENCODER;
                }
                else {
                    log.info("ffmpeg does not support mpegts encoding");
                }
            } catch (IOException e) {
                log.info("error reading ffmpeg stdin: " + e);
            }
        }
        catch (Throwable e) {
            log.info("cannot start ffmpeg -formats: " + e);
        }

        // This probe runs only when no libfdk_aac encoder was found.
        if(aacEncoder == null) {
            pb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-encoders"});

            try {
                ffmpegProcess = pb.start();

                new Thread(new ProcessStreamConsumer(ffmpegProcess)).start();

                try {
                    String encoders = org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream()));

                    if (!encoders.contains(". aac")) {
                        log.info("ffmpeg does not support experimental aac encoder");
                    } else {
                        log.info("ffmpeg supports experimental aac encoder");
                        ffmpegCapabilities |= FFMPEGCapabilities.EXPERIMENTAL_AAC_ENCODER;
                        _options.setAACEncoder("aac");
                    }
                } catch (IOException e) {
                    log.info("error reading ffmpeg stdin: " + e);
                }
            }
            catch (Throwable e) {
                log.info("cannot start ffmpeg -encoders: " + e);
            }
        }

        // -h full lists ffmpeg's options, and each option name found in the output sets its flag.
        pb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-h", "full"});

        try {
            ffmpegProcess = pb.start();
        }
        catch (Throwable e) {
            log.info("cannot start ffmpeg -h full: " + e);
            return ffmpegCapabilities;
        }

        new Thread(new ProcessStreamConsumer(ffmpegProcess)).start();

        try {
            String helpOut = org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream()));

            if(helpOut.contains("-id3v2_version")) {
                log.info("ffmpeg supports -id3v2_version option");
                ffmpegCapabilities |= FFMPEGCapabilities.MP3_ID3V2_OPTION;
            } else {
                log.info("ffmpeg does not support -id3v2_version option");
            }

            if(helpOut.contains("-seekable")) {
                log.info("ffmpeg supports the -seekable option");
                ffmpegCapabilities |= FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION;
            } else {
                log.info("ffmpeg does not support the -seekable option");
            }

            if(helpOut.contains("-c codec")) {
                ffmpegCapabilities |= FFMPEGCapabilities.SUPPORTS_CODEC_OPTION;
                log.info("ffmpeg supports the -codec option");
            } else {
                log.info("ffmpeg does not support the -codec option (old version!)");
            }
        } catch (IOException e) {
            log.info("error reading ffmpeg stdin: " + e);
        }

        pb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-filters"});

        try {
            ffmpegProcess = pb.start();
        }
        catch (Throwable e) {
            log.info("cannot start ffmpeg -filters: " + e);
            return ffmpegCapabilities;
        }

        new Thread(new ProcessStreamConsumer(ffmpegProcess)).start();

        try {
            String filtersOut = org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream()));

            if(filtersOut.contains("scale")) {
                log.info("ffmpeg supports the scale video filter");
                ffmpegCapabilities |= FFMPEGCapabilities.SCALE_FILTER;
            } else {
                log.info("ffmpeg does not support the scale video filter");
            }
        } catch (IOException e) {
            log.info("error reading ffmpeg stdin: " + e);
        }

        pb = FFmpegUtils.newProcessBuilder(new String[]{"ffmpeg", "-bsfs"});

        try {
            ffmpegProcess = pb.start();

            new Thread(new ProcessStreamConsumer(ffmpegProcess)).start();
            try {
                String bsfsOut = org.jupnp.util.io.IO.readLines(new BufferedInputStream(ffmpegProcess.getInputStream()));

                if(bsfsOut.contains("aac_adtstoasc")) {
                    log.info("ffmpeg supports the aac_adtstoasc bitstream filter");
                    ffmpegCapabilities |= FFMPEGCapabilities.AAC_ADTSTOASC_FILTER;
                } else {
                    log.info("ffmpeg does not support the aac_adtstoasc bitstream filter");
                }
            } catch (IOException e) {
                log.info("error reading ffmpeg stdin: " + e);
            }
        }
        catch (Throwable e) {
            log.info("cannot start ffmpeg -bsfs: " + e);
        }

        // ffprobe counts as found once it starts; its output is not read.
        ProcessBuilder ffprobePb = FFmpegUtils.newProcessBuilder(new String[]{"ffprobe"});

        try {
            ffprobePb.start();
            log.info("ffprobe found");
            ffmpegCapabilities |= FFMPEGCapabilities.FFPROBE_FOUND;
        }
        catch (Throwable e) {
            log.info("ffprobe not found");
        }

        return ffmpegCapabilities;
    }

    /**
     * Only on Windows, writes an Internet shortcut named configure.url in the working directory
     * that opens the local web interface on the HTTP port.
     */
    private void generateWindowsURLLink() {
        if(!org.jupnp.util.OS.checkForWindows()) {
            return;
        }
        File urlFile = new File("configure.url");

        PrintWriter urlWriter = null;
        try {
            urlWriter = new PrintWriter(urlFile);
            urlWriter.println("[InternetShortcut]");
            urlWriter.println(String.format(Locale.US, "URL=http://localhost:%d", _options.getHttpPort()));
            urlWriter.close();

            log.info("generated URL link file: " + urlFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            log.severe("cannot generate URL link file: " + e);
        }
    }

    private Service getIGDConnectionService(UpnpService upnpService, int timeout) throws InterruptedException {
        // The listener counts the latch down once it finds a connection service. The wait gives up
        // after timeout milliseconds and then returns null.
        CountDownLatch latch = new CountDownLatch(1);
        IGDServiceListener callback = new IGDServiceListener(latch);

        upnpService.getRegistry().addListener(callback);

        try {
            upnpService.getControlPoint().search(new UDADeviceTypeHeader(org.jupnp.support.igd.PortMappingListener.IGD_DEVICE_TYPE));

            log.info("waiting for IGD...");

            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                log.info("IGD connection service not found");
                return null;
            }

            log.info("IGD connection service found");
            return callback.getConnectionService();

        } finally {
            // The listener is removed whether or not a service was found, so it does not outlive
            // this wait.
            upnpService.getRegistry().removeListener(callback);
        }
    }

    public File getUserAppDir() {
        return _dataDir;
    }

    public File getOpenHomePlaylistDir() {
        return getOrCreateDir("Playlists");
    }

    public File getWebFileCacheDir() {
        return getOrCreateDir("cache");
    }

    // returns null if the directory cannot be created
    private File getOrCreateDir(String subDir) {
        // Returns the subdirectory of the data directory and creates it, one level only, when it
        // is missing. It returns null when the directory cannot be created, so
        // getOpenHomePlaylistDir and getWebFileCacheDir can return null too.
        File dir = new File(_dataDir, subDir);
        if (!dir.exists()) {
            if (dir.mkdir()) {
                log.info("created directory: " + dir);
            } else {
                log.info("could not create directory: " + dir);
                dir = null;
            }
        }

        return dir;
    }

    /**
     * A UpnpServiceImpl built on this server's ServiceConfiguration that picks its router by
     * platform.
     */
    class AndroidUpnpService extends UpnpServiceImpl {
        public AndroidUpnpService() {
            super(new ServiceConfiguration());
            // startup runs in the constructor, so a NoNetworkException reaches the retry loop in
            // run.
            startup();
        }

        @Override
        protected org.jupnp.transport.Router createRouter(org.jupnp.protocol.ProtocolFactory protocolFactory, org.jupnp.registry.Registry registry) {
            // Android gets the switchable router, and other systems the plain NetworkRouter.
            if (NetworkUtils.isAndroid) {
                return createAndroidRouter(protocolFactory, registry);
            } else {
                return new NetworkRouter(getConfiguration(), protocolFactory);
            }
        }

        private org.jupnp.transport.Router createAndroidRouter(org.jupnp.protocol.ProtocolFactory protocolFactory, org.jupnp.registry.Registry registry) {
            return new AndroidSwitchableRouter(getConfiguration(), protocolFactory, Main.getAndroidContext()) {
                // The first notification is skipped; each later change of network type while the
                // router is enabled requests restart mode 1.
                boolean _firstChange = true;

                @Override
                protected void onNetworkTypeChange(NetworkInfo oldInfo, NetworkInfo newInfo) {
                    super.onNetworkTypeChange(oldInfo, newInfo);
                    if (!isEnabled()) {
                        return;
                    }

                    // skip the first change notification
                    if (_firstChange) {
                        _firstChange = false;
                    } else {
                        Main.restart(1, "network change");
                    }
                }
            };
        }
    }

    /**
     * The jUPnP configuration for this server. It fixes the namespace from the web context path,
     * the stream client and server, the recovering GENA, SOAP and descriptor processors, the alive
     * interval, and which service types are offered.
     */
    class ServiceConfiguration extends org.jupnp.DefaultUpnpServiceConfiguration {
        public ServiceConfiguration() {
            super(false);

            // use the xmlpull SAX driver when it is available
            try {
                // The SAX driver property is set only when the xmlpull driver class can be loaded.
                Class.forName("org.xmlpull.v1.sax2.Driver");
                System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            } catch (Throwable ignored) {
            }

            if (NetworkUtils.isAndroid) {
                androidFactory = new org.fourthline.cling.android.alternate.AndroidStreamServerFactory(Main.getAndroidContext());
            }
        }

        /**
         * Empty until run sets the types; getExclusiveServiceTypes returns whatever is set here.
         */
        private ServiceType[] serviceTypes = new ServiceType[0];

        org.fourthline.cling.android.alternate.AndroidStreamServerFactory androidFactory;

        @Override
        protected Namespace createNamespace() {
            // Reads the options through getInstance, so the configuration works only after main
            // has set _instance and run has loaded the options. A context path other than "/"
            // becomes the namespace base.
            String urlBase = Main.getInstance().getOptions().getWebContextPath();
            if (urlBase.equals("/")) {
                return super.createNamespace();
            } else {
                return new Namespace(urlBase);
            }
        }

        @Override
        public org.jupnp.transport.spi.StreamClient createStreamClient() {
            return new org.jupnp.transport.impl.apache.StreamClientImpl(new org.jupnp.transport.impl.apache.StreamClientConfigurationImpl());
        }

        @Override
        public org.jupnp.transport.spi.StreamServer createStreamServer(org.jupnp.transport.spi.NetworkAddressFactory networkAddressFactory) {
            // On Android the stream server comes from the Android factory; elsewhere jUPnP's
            // StreamServerImpl listens on the address factory's stream port.
            if (androidFactory != null) {
                return androidFactory.createStreamServer(networkAddressFactory);
            } else {
                return new org.jupnp.transport.impl.StreamServerImpl(new org.jupnp.transport.impl.StreamServerConfigurationImpl(networkAddressFactory.getStreamListenPort()));
            }
        }

        @Override
        protected org.jupnp.transport.spi.GENAEventProcessor createGENAEventProcessor() {
            return new org.jupnp.transport.impl.RecoverGENAEventProcessor();
        }

        @Override
        protected org.jupnp.transport.spi.SOAPActionProcessor createSOAPActionProcessor() {
            return new RecoveringSOAPActionProcessor() {
                @Override
                protected void onParseError(Exception ex) {
                    // Parse errors of incoming action requests are logged through this hook.
                    log.warning("bad action SOAP xml: " + ex);
                }
            };
        }

        @Override
        protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
            return new RecoveringDeviceDescriptorBinder() {
                @Override
                protected void onParseError(Exception ex, String data) {
                    // Descriptions that fail to parse are logged together with their text.
                    log.warning(String.format("failed to parse device description: %s: %s", ex, data));
                }
            };
        }

        @Override
        public Integer getRemoteDeviceMaxAgeSeconds() {
            return 0;
        }

        @Override
        public int getAliveIntervalMillis() {
            // Converts the interval from seconds in the options to milliseconds, e.g. 30 gives
            // 30000.
            return _options.getBlastAliveInterval() * 1000;
        }

        @Override
        public ServiceType[] getExclusiveServiceTypes() {
            return serviceTypes;
        }

        public void setServiceTypes(ServiceType... serviceTypes) {
            this.serviceTypes = serviceTypes;
        }

        @Override
        protected org.jupnp.transport.spi.NetworkAddressFactory createNetworkAddressFactory(int port, int multicastResponsePort) {
            // On Android the address factory requires a network interface and accepts any network
            // type.
            if (androidFactory != null) {
                return new org.fourthline.cling.android.alternate.AndroidNetworkAddressFactory(port, multicastResponsePort) {
                    @Override
                    protected boolean requiresNetworkInterface() {
                        return true;
                    }

                    @Override
                    protected boolean allowsAnyNetworkType() {
                        return true;
                    }
                };
            } else {
                return super.createNetworkAddressFactory(port, multicastResponsePort);
            }
        }
    }

    public static void restart(int mode, String reason) {
        // Only records the mode; the main loop sees the nonzero value and ends, and main or
        // mainLauncher passes the mode on. In the code shown, mode 1 comes from forced and
        // network-change restarts and mode 2 from auto-update.
        log.info(String.format(Locale.US, "restarting server (reason: %s, mode: %d)...", reason, mode));
        _restart = mode;
    }

    public void kill() {
        // Sets the shutdown flag and, as a fallback, halts the JVM with status 2 if the process is
        // still running ten seconds later.
        log.info("Stopping server gracefully (kill triggered from web)...");
        _shutdown = true; // to exit main loop

        // force exit if the graceful shutdown does not complete
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                log.warning("Server still alive...killing ungracefully...");
                Runtime.getRuntime().halt(2);
            }
        }, 10, TimeUnit.SECONDS);
    }

    public static void shutdown() {
        _shutdown = true;
    }

    public HashMap<String, Object> getServerInfo() {
        // Built fresh on each call from the current options, alongside several fixed entries.
        HashMap<String, Object> infos = new HashMap<>();
        infos.put("hasExpired", false);
        infos.put("protocol", 0);
        infos.put("isAudioTranscodingAvailable", getInstance().getOptions().isAudioTranscodingAvailable());
        infos.put("isOggTranscodingAvailable", getInstance().getOptions().isAudioTranscodingAvailable());
        infos.put("isMatroskaTranscodingAvailable", getInstance().getOptions().isMatroskaTranscodingAvailable());
        infos.put("isVideoTranscodingAvailable", false);
        infos.put("isVideoTranscodingAvailable2", getInstance().getOptions().isVideoTranscodingAvailable());
        infos.put("isVideoTranscodingStartPosSupported", true);
        infos.put("isImageQualityParamSupported", true);

        infos.put("isTranscodingAllowed", !getInstance().getOptions().getDisableAudioVideoTranscoding());
        infos.put("isChromecastAvailable", !getInstance().getOptions().getDisableChromecastSupport());

        infos.put("httpPort", getInstance().getOptions().getHttpPort());

        String chromecastTranscodeSupportString = getChromecastTranscodeSupportString();
        if(chromecastTranscodeSupportString != null) {
            infos.put("chromecastTranscodeSupportString", chromecastTranscodeSupportString);
        }

        infos.put("isChromecastTranscodeAC3PassthroughSupported", true);
        infos.put("isChromecastTranscodeForceSupported", true);

        return infos;
    }

    private String getChromecastTranscodeSupportString() {
        // Without ffmpeg only that message is returned. Otherwise audio is always "yes", and each
        // later failing check replaces the video reason, so a missing H264 encoder outranks a
        // missing MKV format, which outranks an old ffmpeg. For example, with the codec option
        // present and matroska missing, the result is "Audio: yes, Video: no (ffmpeg does not
        // support MKV)".
        int ffmpegCapabilities = getInstance().getOptions().getFFMPEGCapabilities();
        if (!FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.FFMPEG_FOUND)) {
            return "Not supported (ffmpeg not found)";
        }

        String audioSupportString = "yes";
        String videoSupportString = "yes";

        if (!FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.SUPPORTS_CODEC_OPTION)) {
            videoSupportString = "no (ffmpeg is too old)";
        }

        if (!FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.MATROSKA_ENCODER)) {
            videoSupportString = "no (ffmpeg does not support MKV)";
        }

        if (!FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER)) {
            videoSupportString = "no (ffmpeg does not support H264 encoding)";
        }

        return String.format("Audio: %s, Video: %s", audioSupportString, videoSupportString);
    }

    public org.apache.http.client.HttpClient getHttpClient() {
        return _httpClient;
    }

    public boolean isTLSHttpClient() {
        return _isTLSHttpClient;
    }

    /**
     * Starts as an empty ids object that the getter below may replace.
     */
    QobuzCredentialsProvider.QobuzIds _qobuzIds = new QobuzCredentialsProvider.QobuzIds();

    public QobuzCredentialsProvider.QobuzIds getQobuzIds() {
        // Valid ids and null are returned as they are, so once a fetch fails or answers empty, the
        // field stays null and later calls do not fetch again. Otherwise the ids are fetched as
        // JSON from the web services with an 8 second timeout.
        if (_qobuzIds == null || _qobuzIds.isValid()) {
            return _qobuzIds;
        }

        try {
            org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet("https://vendor.example:58052/getqobuzids");
            HttpUtils.setTimeout(httpget, 8000);

            log.info("Qobuz: getting ids...");

            String jsonString = _httpClient.execute(httpget, new org.apache.http.impl.client.BasicResponseHandler());
            if (org.apache.commons.lang3.StringUtils.isEmpty(jsonString)) {
                _qobuzIds = null;
            } else {
                _qobuzIds = new QobuzCredentialsProvider.QobuzIds(jsonString);
            }


        } catch (IllegalArgumentException | IOException e) {
            log.warning("Qobuz: get ids error: " + e);
            _qobuzIds = null;
        }

        return _qobuzIds;
    }
    public boolean isQobuzAvailable() {
        // Reads the field once, so the null check and the validity check see the same object; this
        // method never fetches.
        QobuzCredentialsProvider.QobuzIds qobuzIds = _qobuzIds;
        return qobuzIds != null && qobuzIds.isValid();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable, checked ones included, passes through
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
