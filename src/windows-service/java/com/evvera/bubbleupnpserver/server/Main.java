/*
 * Starts a UPnP media bridge server, either from the command line or as a Windows service hosted
 * through WinRun4J's AbstractService. main builds one instance, which resolves the data directory
 * and installs a shutdown hook, then calls run again and again until the shutdown flag is set.
 * Each run loads options and command-line arguments, sets up logging, an HTTP client and the Cling
 * UPnP stack, finds the LAN address, netmask and ffmpeg capabilities, and starts a UpnpBridge. It
 * then loops until shutdown or restart and tears everything down. The static _options and
 * _instance are read by the nested UpnpServiceConfiguration and by callers of getInstance, so
 * options must be loaded before the UPnP service is built.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.a.a.a.a.d;
import com.evvera.a.a.a.a.n;
import com.evvera.a.a.a.f.b.i;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.logging.LogBuffer;
import com.evvera.common.logging.LogFormatter;
import com.evvera.common.logging.SystemOutLoggingHandler;
import com.evvera.common.utils.CapabilityUtils;
import com.evvera.common.utils.HttpClientUtils;
import com.evvera.common.utils.HttpMediaUtils;
import com.evvera.common.utils.LoopTimer;
import com.evvera.common.utils.LoopUtils;
import com.evvera.common.utils.ParseUtils;
import com.evvera.common.utils.ProcessDrainer;
import com.evvera.common.utils.codec.StringCodec;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.utils.SafeSOAPActionProcessor;
import com.sun.jna.Platform;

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
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.binding.xml.RecoverUDA10DeviceDescriptorBinderSAXImpl;
import org.fourthline.cling.model.Namespace;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.message.header.UDAServiceTypeHeader;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.Constants;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.igd.PortMappingListener;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.fourthline.cling.transport.impl.RecoverGENAEventProcessor;
import org.fourthline.cling.transport.impl.apache.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.apache.StreamClientImpl;
import org.fourthline.cling.transport.spi.GENAEventProcessor;
import org.fourthline.cling.transport.spi.InitializationException;
import org.fourthline.cling.transport.spi.SOAPActionProcessor;
import org.fourthline.cling.transport.spi.StreamClient;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.seamless.util.Exceptions;
import org.seamless.util.OS;
import org.seamless.util.io.IO;
import org.seamless.util.logging.LoggingUtil;

public class Main extends AbstractService {
	private static final Logger log = Logger.getLogger(Main.class
			.getName());
	/**
	 * Replaced by a new UpnpServiceImpl on every run and shut down at the end of that run.
	 */
	private UpnpService _upnpService;
	private UpnpBridge _bridge;

	private File _dataDir;

	/**
	 * Written by restart(), which may be called from other threads such as the scheduleRestart
	 * executor, and read by the main loop in run; volatile lets the loop see the change without
	 * other synchronisation.
	 */
	private volatile boolean _restart;

    /**
     * Created on each run, with TLS tried first and a plain client as the fallback;
     * _isTLSHttpClient is set to true only when the TLS client was created.
     */
    private i _httpClient;
    private boolean _isTLSHttpClient;

    /**
     * Service types installed as exclusive on the configuration once the bridge has started, so
     * the control point works with media servers, renderers and the custom control service.
     */
    private static final ServiceType[] upnpAvServiceTypes = {
        new UDAServiceType("ContentDirectory"),
        new UDAServiceType("ConnectionManager"),
        new ServiceType("microsoft.com", "X_MS_MediaReceiverRegistrar"),
        new UDAServiceType("AVTransport"),
        new UDAServiceType("RenderingControl"),
        Constants.SERVICE_TYPE_EVVERA_CONTROL
    };

    private static final ServiceType[] igdServiceTypes = {
            new UDAServiceType("WANConnectionDevice"),
        };

    /**
     * Set by serviceMain before main runs, so the constructor skips the shutdown hook and
     * initLogging skips the stdout handler.
     */
    private static boolean isRunAsWindowsService = false;
    /**
     * Static and reloaded at the start of every run; the ACRA configuration collector returns null
     * until the first load.
     */
    private static Options _options;
    
    /**
     * Assigned only in main; serviceRequest forwards shutdown to this instance because the object
     * that WinRun4J calls is a different one.
     */
    private static Main _instance = null;
	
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
	 * Initialises nothing; serviceMain relies on main to build the fully set-up instance in
	 * _instance.
	 */
	public Main() {
	}
	
    /**
     * BouncyCastle is registered before any TLS client is created in run; initDataDir throws if a
     * -dataDir argument names a directory that cannot be created or written.
     */
    public Main(String args[]) {
	    Security.addProvider(new BouncyCastleProvider());
    	initDataDir(args);
    	setShutdownHook();
    }
    
	/**
	 * Exits with status 1 unless a preset file is present in the working directory, which is how
	 * the code checks that it was started from the install directory.
	 */
	public static void main(String[] args) throws ConfigurationException, InterruptedException, MalformedURLException, UnknownHostException {
		if (!new File("libx264-current.ffpreset").exists()) {
			log.severe("BubbleUPnP Server must be launched from its installation directory: cd /path/to/installdir ; sh launch.sh");
			System.exit(1);
		}

		// These properties are set before Main is constructed so that they are already in place
		// when the network stack and Jetty start.
		System.setProperty("java.net.preferIPv4Stack" , "true");
		System.setProperty("jetty.version", "7.6.3.v20120416");
		System.setProperty("java.awt.headless", "true");
		
		// Locale.ROOT keeps number formatting and case conversion independent of the host's
		// locale.
		Locale.setDefault(Locale.ROOT);
		
		_instance = new Main(args);
		// run returns when either shutdown or _restart is set; only shutdown ends this loop, so a
		// restart reloads options and rebuilds every component with the same args.
		do {
			_instance.run(args);	
		} while(!_instance.isShutdown());
	}

	/**
	 * Deletes every .lck file in the data directory; initLogging calls this before creating the
	 * FileHandler so that lock files left by an earlier process do not interfere with the log
	 * file.
	 */
	private void removeLckFiles() {
	    File[] lckFiles =_dataDir.listFiles(new FilenameFilter() {				
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".lck");
			}
		});

	    for (File lckFile: lckFiles) {
			if (lckFile.delete()) {
				log.info("deleted stale lock file: " + lckFile.getAbsolutePath());
			} else {
				log.info("cannot delete stale lock file: " + lckFile.getAbsolutePath());
			}
	    }
	}
	
	/**
	 * super.serviceRequest may set this.shutdown on this WinRun4J-created object, but the running
	 * loop checks _instance, so the flag is copied across; the method always returns 0.
	 */
	@Override
	public int serviceRequest(int control_code) {
		log.info("Service Request: " + control_code);
        super.serviceRequest(control_code);
        
        if (this.shutdown) {
        	if (_instance == null) {
        		log.warning("no running instance");
        	} else {
        		_instance.shutdown = true;
        	}
        }
        
        return 0;
	}

	/**
	 * Sets the context class loader to the service's loader and sets service mode before calling
	 * main, which blocks until shutdown; any Throwable is reported silently and rethrown as a
	 * ServiceException, otherwise the process exits with status 0.
	 */
	@Override
	public int serviceMain(String[] args) throws ServiceException {
		try {
			log.info("starting service...");
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			isRunAsWindowsService = true;
			Main.main(args);
		}
        catch (Throwable ex) {
        	log.warning("Exception starting service:");
        	log.warning(Exceptions.getBackTrace(ex));
			ACRA.handleSilentException(ex);
            throw new ServiceException(ex);
        }
		log.info("exiting service...");
		System.exit(0);
		return 0;
	}

	/**
	 * One full life cycle of the server. Set up crash reporting, options and logging, create the
	 * HTTP client and UPnP service, discover IGD, LAN address, netmask and ffmpeg, then start the
	 * bridge and searches, loop, and tear down in reverse order.
	 */
	public void run(String args[]) throws ConfigurationException, InterruptedException, MalformedURLException, UnknownHostException {

		LoopTimer loopTimer = new LoopTimer();
		LoopUtils.register(loopTimer);
				
		log.info(String.format("starting %s %s...", "BubbleUPnP Server", "0.8.3"));

		// Crash reporting is initialised before options are loaded, so failures while parsing
		// options can still be reported.
		ACRA.init("http://203.0.113.10:5984/acra-bubbleupnpserver/_design/acra-storage/_update/report",
				"ACRA_USERNAME", "ACRA_PASSWORD", "0.8.3",
				36);

		// Verify errors, UPnP initialisation failures, configuration errors and missing network
		// interfaces are filtered out of reports; every other throwable is reported.
		ACRA.setErrorReportFilter(new ACRA.ErrorReportFilter() {
			@Override
			public boolean shouldReport(Throwable t) {
				if (t instanceof VerifyError)
					return false;

				if (t instanceof InitializationException) {
					return false;
				}

				if (t instanceof ConfigurationException) {
					return false;
				}
				if (t instanceof NetworkAddressFactoryImpl.MissingNetworkInterfaceException) {
					return false;
				}
				return true;
			}
		});

		ACRA.setConfigurationCollector(new ACRA.ConfigurationCollector() {
			@Override
			public String getConfiguration() {
				if (_options == null) return null;
				return _options.toString();
			}
		});

		// Stored options are loaded from the data directory first, and the command-line arguments
		// are then parsed over them, so arguments take precedence; commit is reached only when
		// parsing succeeds, because a parse error halts the JVM with status 1 without running
		// shutdown hooks.
		_options = Options.load(getUserAppDir().getAbsolutePath());
		
		CmdLineParser parser = new CmdLineParser(_options); 
		
        try {
            parser.parseArgument(args);
        } catch( CmdLineException e ) {
            System.err.println(e.getMessage());
            System.err.println(String.format("usage: java -jar %s <options>", "BubbleUPnPServer.jar"));
            parser.printUsage(System.out);
            Runtime.getRuntime().halt(1);
        }
        _options.commit();        
		
		// Logging is set up only after options are committed, because the handlers and the level
		// come from them.
		initLogging();
		
		// Repeated after initLogging so the line reaches the configured handlers; the earlier call
		// came before they existed, or after closeLogging had removed them on a restart.
		log.info(String.format("starting %s %s...", "BubbleUPnP Server", "0.8.3"));
		log.info(String.format("java.home: %s", System.getProperty("java.home")));
        log.info(String.format("java.version: %s", System.getProperty("java.version")));
        log.info(String.format("file.encoding: %s", System.getProperty("file.encoding")));
        log.info(String.format("default charset: %s", Charset.defaultCharset()));

		// Any failure while creating the TLS client is reported and logged, and the plain client
		// is used instead.
		try {
			_httpClient = HttpClientUtils.createTlsHttpClient(null);
			_isTLSHttpClient = true;
		} catch (Exception e) {
			ACRA.handleSilentException(e);
			log.warning("cannot create TLS HttpClient: " + e);
			_httpClient = HttpMediaUtils.createHttpClient(null);
		}


		URL pluginUrl = new URL("https://server.example:58052");

	
		_httpClient.C().a(
				new d(pluginUrl.getHost(), pluginUrl.getPort(), "User", "Basic"),
				new n(StringCodec.decode(ServerCredentials.USERNAME), StringCodec.decode(ServerCredentials.PASSWORD)));

		// One configuration object serves every creation attempt, and its exclusive service types
		// are changed later while the service runs, because its getter returns the current array.
		UpnpServiceConfiguration config = new UpnpServiceConfiguration();
		
		// Up to 3 attempts, 10 s apart, are made when no bindable network interface exists; other
		// exceptions propagate at once. Three failures leave attempt at 3, so the exception below
		// is thrown after about 30 s.
		int attempt = 0;
		int max_attempts = 3;

		while (attempt < max_attempts) {
	        try {
				_upnpService = new UpnpServiceImpl(config);
			} catch (NetworkAddressFactoryImpl.MissingNetworkInterfaceException e) {
				log.warning("no network interface found...retrying in 10s");
				Thread.sleep(10000);
				attempt++;
				continue;
			}
	        break;
		}
        
		if (attempt == max_attempts) {
			throw new NetworkAddressFactoryImpl.MissingNetworkInterfaceException("Could not discover any bindable network interfaces and/or addresses");
		}
        
        // The cast assumes the network address factory is NetworkAddressFactoryImpl; a failure
        // while printing interface details is only logged.
        NetworkAddressFactoryImpl addressFactory = (NetworkAddressFactoryImpl) _upnpService.getRouter().getNetworkAddressFactory();
        try {
        	addressFactory.displayInterfacesInformation();
        }  catch (Throwable ex) {
        	log.warning("NetworkAddressFactoryImpl.displayInterfacesInformation() failed: " + ex);
        }

        Service igdConnectionService = null;
		
		// IGD discovery blocks for up to 5 s on Windows and 10 s elsewhere; igdConnectionService
		// stays null when forwarding is disabled or no IGD answered.
		if (_options.getDisableUPnPPortForwarding()) {
			log.info("UPnP port forwarding is disabled");
		} else {
			int timeout = Platform.isWindows() ? 5000 : 10000;
			igdConnectionService = getIGDConnectionService(_upnpService, timeout);
		}
        
        // The exclusive types are replaced by an array holding one null entry, and the remote
        // devices found so far, including any from the IGD search, are removed; the AV service
        // list is installed only after the bridge has started.
        config.setExclusiveServiceTypes(new ServiceType[] { null });
        _upnpService.getRegistry().removeAllRemoteDevices();		

        ParseUtils.DefaultRoute defaultRoute = null;
        
		// Failure here leaves defaultRoute null and the gateway unset; discoverLANIPAddress then
		// falls back to the first bind address.
		try {
			defaultRoute = ParseUtils.getDefaultRoute();
			log.info("default route: " + defaultRoute);
			_options.setLANGatewayIPAddress(defaultRoute.getGateway());
		} catch (Throwable e2) {
			log.warning("could not get default route info: " + e2);
		}
        		
		// Discovery runs only when no LAN IP address was configured.
		if (_options.getLANIPAddress() == null) {
			_options.setDiscoveredLANIPAddress(discoverLANIPAddress(defaultRoute));
		}

		if (!_options.getDisableAddIptableRules()) {
			ParseUtils.addIptablesRule(_options.getLANIPAddress(), _options.getHttpPort());
			ParseUtils.addIptablesRule(_options.getLANIPAddress(), _options.getHttpsPort());
		}
		
		// A null prefix length makes the code fall back to a /16 mask.
		Short netmaskBits = addressFactory.getAddressNetworkPrefixLength(InetAddress.getByName(_options.getLANIPAddress()));

		if (netmaskBits == null) {
			log.warning(String.format("could not get interface %s netmask, forcing to 255.255.0.0", _options.getLANIPAddress()));
			_options.setNetmask("255.255.0.0");
		} else {
			// The int shift can produce a negative value, so it is masked to an unsigned long.
			// Example: 24 bits gives (0xFFFFFF) << 8 = 0xFFFFFF00, which is 4294967040 and turns
			// into 255.255.255.0.
			long netmaskIntValue = ((1 << netmaskBits) - 1) << (32 - netmaskBits) & 0xffffffffL;
			_options.setNetmask(ParseUtils.toNetmaskString(netmaskIntValue));
		}

		log.info(String.format("bind interface: ip: %s, netmask: %s", _options.getLANIPAddress(), _options.getNetmask()));
		// ffmpeg is probed before the bridge starts, so the bridge sees the result through the
		// options.
		_options.setFFMPEGCapabilities(getFFMPEGCapabilities());

		// The bridge is handed the IGD service, which may be null.
		_bridge = new UpnpBridge(_upnpService);
		_bridge.start(_options, igdConnectionService);

		config.setExclusiveServiceTypes(upnpAvServiceTypes);
		
        // Each search goes out as a UDP multicast message, which can be lost, so four rounds per
        // type give devices several chances to answer.
        for (int i = 0; i < 4; i++) {
    		_upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory")));
    		_upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("AVTransport")));
        }

	
        generateWindowsURLLink();

        // _restart is cleared before the loop so that the loop starts fresh on every run. An
        // InterruptedException sets shutdown, which ends both this loop and the do-while in main.
        _restart = false;
        while(!isShutdown() && !_restart) {
    		try {
            	loopTimer.tick();
            	processConfigurationFileChanges();
    		} catch (InterruptedException e) {
    			System.out.println("exiting main loop thread on interruption");
    			shutdown = true;
    		}
        }
        
		// Teardown runs in order: bridge, then UPnP service, then HTTP client, with logging closed
		// last so that the earlier shutdown messages are still written.
		log.info("shutdown down bridge...");

        _bridge.stop(true);

		log.info("shutdown down upnp service...");

		_upnpService.shutdown();
		
		_httpClient.a().b();

		log.info("shutdown complete");
        
		closeLogging();
	}

	/**
	 * LogManager.reset closes and removes every handler, and initLogging then installs new ones
	 * using the current options.
	 */
	public void restartLogging() {
		closeLogging();
		initLogging();
	}
	
	private void closeLogging() {
		LogManager.getLogManager().reset();		
	}
	
	/**
	 * Root handlers are rebuilt from the options. An in-memory LogBuffer feeds crash reports, a
	 * stdout handler is added only outside service mode and only when not disabled, and a
	 * FileHandler is added when file logging is enabled. Handlers that were not created are passed
	 * as null.
	 */
	private void initLogging() {
		removeLckFiles();

		LogFormatter formatter = new LogFormatter();
        LogBuffer logBuffer = new LogBuffer(formatter, 100);

        ACRA.setLogCollector(new ACRA.LogCollector() {
			@Override
			public Collection<String> getLogLines() {
				return logBuffer.getLines();
			}
		});

        SystemOutLoggingHandler logHandler = null;
        
        if (!isRunAsWindowsService) {
        	if (_options.isNoLogStdout()) {
        		System.err.println("logging to stdout disabled");
        	} else {
        		logHandler = new SystemOutLoggingHandler(formatter);
        	}
        }
        
        FileHandler fileHandler = null;

        if (_options.getEnableLogToFile()) {
	        try {
				File fileName = new File(getUserAppDir(), "BubbleUPnPServer.log");
				// The log file is kept in the data directory, rotates over 2 files of the
				// configured maximum size and is appended to; if it cannot be created, logging
				// continues without it.
				fileHandler = new FileHandler(fileName.getAbsolutePath(), _options.getLogFileMaxSize(), 2, true);
				fileHandler.setFormatter(formatter);
				System.err.println("logging to file enabled");
			} catch (Exception e) {
				System.err.println("failed to create FileHandler: " + e);
			}
        } else {
			System.err.println("logging to file disabled");
        }
        
        LoggingUtil.resetRootHandler(logBuffer, logHandler, fileHandler);
        LogManager.getLogManager().getLogger("").setLevel(_options.getLogLevel());
	}

	/**
	 * Skipped in service mode. The hook captures the thread that built this instance, sets
	 * shutdown, and joins that thread so run finishes its teardown before the JVM exits.
	 */
	private void setShutdownHook() {
		if (isRunAsWindowsService) return;

		final Thread mainThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
            	System.out.println("running shutdown hook...");
            	try {
					if (mainThread.isAlive()) {
						Main.this.shutdown = true;
						System.out.println("shutting down main thread...");
						mainThread.join();
						System.out.println("main thread shut down");
					}
            	}
            	catch (InterruptedException e) {
            		System.out.println("shutdown hook interrupted");	
            	}
            }
        });
	}

	/**
	 * Each call creates its own single-thread scheduler, which calls restart once after
	 * delaySecond seconds.
	 */
	private void scheduleRestart(int delaySecond) {
		Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				restart("forced restart");
			}
		}, delaySecond, TimeUnit.SECONDS);		
	}
	
	
	public boolean isRunAsWindowsService() {
		return isRunAsWindowsService;
	}

	/**
	 * Scans every -dataDir that is followed by a value, so the last one wins. An existing
	 * directory is checked for writability by creating and deleting a temp file, and a missing one
	 * is created with its parents. Any failure is rethrown as a "not writable" exception, which
	 * SneakyThrows lets escape the constructor. With no such argument, the working directory is
	 * used.
	 */
	@SneakyThrows
	private void initDataDir(String[] args) {

		for(int i = 0; i < args.length;i++){
			String value = args[i];
			if (value.equals("-dataDir") && i != args.length - 1) {
				_dataDir = new File(args[i + 1]);
				try {
					if (_dataDir.exists()) {
						File.createTempFile("test", null, _dataDir).delete();
					} else {
						if (!_dataDir.mkdirs()) {
							throw new Exception("cannot create data directory: " + _dataDir.getAbsolutePath());
						}
						log.info("created data directory: " + _dataDir.getAbsolutePath());
					}
				} catch(Exception e) {
					throw new Exception(String.format("data directory is not writable: %s (%s)", _dataDir.getAbsolutePath(), e));
				}
			}
		}
		
		if (_dataDir == null) {
			_dataDir = new File(System.getProperty("user.dir"));
		}
		log.info("data directory: " + _dataDir.getAbsolutePath());
	}

	/**
	 * Picks the LAN address in three steps. First, a site-local bind address whose text equals the
	 * default route's interface name. Next, the first site-local, non-loopback IPv4 address on the
	 * interface with that name. Last, the first bind address. A null route goes straight to the
	 * last step.
	 */
	private String discoverLANIPAddress(ParseUtils.DefaultRoute defaultRoute) {
		InetAddress listenBindAddresses[] = _upnpService.getRouter().getNetworkAddressFactory().getBindAddresses();
		
		if (defaultRoute != null) {	
			for (InetAddress a: listenBindAddresses) {
				if (defaultRoute.getInterfaceName().equals(a.getHostAddress()) && a.isSiteLocalAddress()) {
					log.info("using bind address from bind addresses list");
					return a.getHostAddress();
				}
			}

			for(NetworkInterface i : _upnpService.getRouter().getNetworkAddressFactory().getNetworkInterfaces()) {
				if (! defaultRoute.getInterfaceName().equals(i.getName())) continue;
	
				for (InetAddress a: Collections.list(i.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
						log.info("using bind address from network interface list");
						return a.getHostAddress();
					}
				}
			}
		}

		log.info("using default bind address");
		return listenBindAddresses[0].getHostAddress();		
	}

	/**
	 * Runs ffmpeg several times and searches each output for substrings, combining
	 * FFMPEGCapabilities bits with OR. It also stores the chosen MP3 and AAC encoder names in the
	 * options. If ffmpeg -version or -codecs cannot start, it returns 0. Later start failures
	 * return the bits gathered so far. Example: libmp3lame and libx264 in -codecs plus "E
	 * matroska" in -formats gives FOUND, MP3, H264 and MATROSKA.
	 */
	private static int getFFMPEGCapabilities() {
		
		if (_options.getDisableAudioVideoTranscoding()) {
			log.info("audio/video transcoding is disabled");
			return FFMPEGCapabilities.FFMPEG_DISABLED;
		}

		ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-version");
		Process process;

		try {
			process = pb.start();
		} catch (Throwable e) {
			log.info("cannot start ffmpeg -version: " + e);
			return 0;
		}
		
		try {
			String ffmpegVersion = IO.toString(new BufferedInputStream(process.getInputStream()));
			log.info(ffmpegVersion);
		} catch (IOException e1) {
			log.info("error reading ffmepg stdin: " + e1);
		}

		pb = new ProcessBuilder("ffmpeg", "-codecs");

		try {
			process = pb.start();
		} catch (Throwable e) {
			log.info("cannot start ffmpeg -codecs: " + e);
			return 0;
		}

		log.info("ffmpeg found");
		int res = FFMPEGCapabilities.FFMPEG_FOUND;

		String aacEncoder = null;
		String mp3Encoder = null;
		
		// A ProcessDrainer thread is started for the process before stdout is read to the end.
		new Thread(new ProcessDrainer(process)).start();

		try {
			String codecs = IO.toString(new BufferedInputStream(process.getInputStream()));

			// libmp3lame is preferred; libshine is used only when libmp3lame is absent.
			if (codecs.contains("libmp3lame"))
				mp3Encoder = "libmp3lame";
			else if (codecs.contains("libshine"))
				mp3Encoder = "libshine";
			if (mp3Encoder != null) {
				log.info(String.format("ffmpeg supports mp3 encoding (%s)", mp3Encoder));
				_options.setMP3Encoder(mp3Encoder);
				res |= FFMPEGCapabilities.MP3_ENCODER;
			} else {
				log.info("ffmpeg doesn't support mp3 encoding");
			}

			if (codecs.contains("libvorbis")) {
				log.info("ffmpeg supports libvorbis encoder");
				res |= FFMPEGCapabilities.VORBIS_ENCODER;
			} else {
				log.info("ffmpeg doesn't support libvorbis encoder");
			}	
			
			// This is a plain substring test, so any occurrence of "flac" in the listing counts.
			if (codecs.contains("flac")) {
				log.info("ffmpeg supports flac encoder");
				res |= FFMPEGCapabilities.FLAC_ENCODER;
			} else {
				log.info("ffmpeg doesn't support flac encoder");
			}	

			if (codecs.contains("libx264")) {
				log.info("ffmpeg supports libx264 encoder");
				res |= FFMPEGCapabilities.H264_ENCODER;
			} else {
				log.info("ffmpeg doesn't support libx264 encoder");
			}	
			
			if (codecs.contains("libfdk_aac"))
				aacEncoder = "libfdk_aac";
			
			if (aacEncoder != null) {
				log.info(String.format("ffmpeg supports aac encoding (%s)", aacEncoder));
				_options.setAACEncoder(aacEncoder);
				res |= FFMPEGCapabilities.FDK_AAC_ENCODER;
			} else {
				log.info("ffmpeg doesn't support high quality aac encoding (libfdk_aac)");
			}
			
		} catch (IOException e1) {
			log.info("error reading ffmpeg stdin: " + e1);
		}

		pb = new ProcessBuilder("ffmpeg", "-formats");
		
		try {
			process = pb.start();
			new Thread(new ProcessDrainer(process)).start();

			try {
				String formats = IO.toString(new BufferedInputStream(process.getInputStream()));
				// Matches format lines whose flag column contains E, meaning ffmpeg can write that
				// container.
				if (formats.contains("E matroska")) {
					log.info("ffmpeg supports matroska encoding");
					res |= FFMPEGCapabilities.MATROSKA_ENCODER;
				} else {
					log.info("ffmpeg does not support matroska encoding");
				}

				if (formats.contains("E mpegts")) {
					log.info("ffmpeg supports mpegts encoding");
					res |= FFMPEGCapabilities.MPEGTS_ENCODER;
				} else {
					log.info("ffmpeg does not support mpegts encoding");
				}

			} catch (IOException e1) {
				log.info("error reading ffmpeg stdin: " + e1);
			}
		} catch (Throwable e) {
			log.info("cannot start ffmpeg -formats: " + e);
		}		
		
		// The built-in AAC encoder is checked only when libfdk_aac was not found; when present it
		// becomes the AAC encoder in the options.
		if (aacEncoder == null) {
			pb = new ProcessBuilder("ffmpeg", "-encoders");
			
			try {
				process = pb.start();
				new Thread(new ProcessDrainer(process)).start();

				try {
					String encoders = IO.toString(new BufferedInputStream(process.getInputStream()));
					if (encoders.contains(". aac")) {
						log.info("ffmpeg supports experimental aac encoder");
						res |= FFMPEGCapabilities.EXPERIMENTAL_AAC_ENCODER;
						_options.setAACEncoder("aac");
					} else {
						log.info("ffmpeg does not support experimental aac encoder");
					}
				} catch (IOException e1) {
					log.info("error reading ffmpeg stdin: " + e1);
				}
			} catch (Throwable e) {
				log.info("cannot start ffmpeg -encoders: " + e);
			}
		}

		// The full help text is searched for option names, which shows whether this ffmpeg build
		// accepts them.
		pb = new ProcessBuilder("ffmpeg", "-h", "full");
		
		try {
			process = pb.start();
		} catch (Throwable e) {
			log.info("cannot start ffmpeg -h full: " + e);
			return res;
		}

		new Thread(new ProcessDrainer(process)).start();

		try {
			String codecs = IO.toString(new BufferedInputStream(process.getInputStream()));
			if (codecs.contains("-id3v2_version")) {
				log.info("ffmpeg supports -id3v2_version option");
				res |= FFMPEGCapabilities.MP3_ID3V2_OPTION;
			} else {
				log.info("ffmpeg does not support -id3v2_version option");
			}

			if (codecs.contains("-seekable")) {
				log.info("ffmpeg supports the -seekable option");
				res |= FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION;
			} else {
				log.info("ffmpeg does not support the -seekable option");
			}

			if (codecs.contains("-c codec")) {
				res |= FFMPEGCapabilities.SUPPORTS_CODEC_OPTION;
				log.info("ffmpeg supports the -codec option");
			} else {
				log.info("ffmpeg does not support the -codec option (old version!)");
			}
		} catch (IOException e1) {
			log.info("error reading ffmpeg stdin: " + e1);
		}

        pb = new ProcessBuilder("ffmpeg", "-filters");
		
		try {
			process = pb.start();
		} catch (Throwable e) {
			log.info("cannot start ffmpeg -filters: " + e);
			return res;
		}
        new Thread(new ProcessDrainer(process)).start();

		try {
			String filters = IO.toString(new BufferedInputStream(process.getInputStream()));
			if (filters.contains("scale")) {
				log.info("ffmpeg supports the scale video filter");
				res |= FFMPEGCapabilities.SCALE_FILTER;
			} else {
				log.info("ffmpeg does not support the scale video filter");
			}
			
		} catch (IOException e1) {
			log.info("error reading ffmpeg stdin: " + e1);
		}		
		
        // ffprobe is started with no arguments; only whether it can be started matters.
        pb = new ProcessBuilder("ffprobe");
		
		try {
			process = pb.start();
			log.info("ffprobe found");
			res |= FFMPEGCapabilities.FFPROBE_FOUND;
		} catch (Throwable e) {
			log.info("ffprobe not found");
		}

		return res;
	}

	/**
	 * On Windows only, an Internet shortcut to the local HTTP port is written in the working
	 * directory and overwritten on each run; a write failure is only logged.
	 */
	private void generateWindowsURLLink() {
		
		if (!OS.checkForWindows()) return;
		
		File file = new File("configure.url");
		
		PrintWriter writer;
		try {
			writer = new PrintWriter(file);
			writer.println("[InternetShortcut]");
			writer.println(String.format(Locale.US, "URL=http://localhost:%d", _options.getHttpPort()));
			writer.close();
			log.info("generated URL link file: " + file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			log.severe("cannot generate URL link file: " + e);
		}
	}

    /**
     * The listener is registered before the search so that early answers still count down the
     * latch, and it is removed in finally on every path. The method returns null if no IGD answers
     * within timeout milliseconds.
     */
    private Service getIGDConnectionService(UpnpService upnpService, int timeout) throws InterruptedException {
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        IgdDeviceListener igdDeviceListener = new IgdDeviceListener(countDownLatch);
        upnpService.getRegistry().addListener(igdDeviceListener);
        
        try {
            upnpService.getControlPoint().search(new UDADeviceTypeHeader(PortMappingListener.IGD_DEVICE_TYPE));
            log.info("waiting for IGD...");
            if (!countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
            	log.info("IGD connection service not found");
            	return null;
            }

            log.info("IGD connection service found");
            return igdDeviceListener.getConnectionService();
        } finally {
        	upnpService.getRegistry().removeListener(igdDeviceListener);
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
	
	/**
	 * Creates only the last directory level; returns null when creation fails, and returns an
	 * existing path without checking what it is.
	 */
	private File getOrCreateDir(String name) {
		File dir = new File(_dataDir, name);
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
	 * Adjusts the Cling defaults: the namespace from the web context path, an Apache stream
	 * client, SOAP and GENA processors and a device descriptor binder that are more tolerant, and
	 * exclusive service types that can be changed at runtime.
	 */
	class UpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

		/**
		 * Starts empty and is replaced by run through setExclusiveServiceTypes.
		 */
		private ServiceType[] exclusiveServiceTypes = new ServiceType[0];


		@Override
		protected Namespace createNamespace() {
			// Read through getInstance, so _instance and its options must already exist when Cling
			// builds the namespace; a context path of "/" keeps the default namespace.
			String webContextPath = Main.getInstance().getOptions().getWebContextPath();
			if (webContextPath.equals("/"))
				return super.createNamespace();
			
			return new Namespace(webContextPath);
		}
		
		@Override
		public StreamClient createStreamClient() {
			return new StreamClientImpl(new StreamClientConfigurationImpl());
		}

		@Override
		protected GENAEventProcessor createGENAEventProcessor() {
			return new RecoverGENAEventProcessor();
		}

		@Override
		protected SOAPActionProcessor createSOAPActionProcessor() {
			return new SafeSOAPActionProcessor() {

				@Override
				protected void onParseError(Exception e) {
					log.warning("bad action SOAP xml: " + e);
				}};
		}

		@Override
		protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
			return new RecoverUDA10DeviceDescriptorBinderSAXImpl();
		}

		@Override
		public Integer getRemoteDeviceMaxAgeSeconds() {
			return 0;
		}

		/**
		 * The options hold seconds; for example, 300 becomes 300000 ms.
		 */
		@Override
		public int getRegistryMaintenanceAliveBlastIntervalMillis() {
			return _options.getBlastAliveInterval() * 1000;
		}

		@Override
		public ServiceType[] getExclusiveServiceTypes() {
			return exclusiveServiceTypes;
		}

		/**
		 * The array passed in is stored as it is, so passing upnpAvServiceTypes shares that static
		 * array.
		 */
		public void setExclusiveServiceTypes(ServiceType... exclusiveServiceTypes) {
			this.exclusiveServiceTypes = exclusiveServiceTypes;
		}
	}


	
	
	/**
	 * Only sets the flag; the main loop then tears down, and main's do-while calls run again
	 * because shutdown is still false.
	 */
	public void restart(String reason) {
		log.info(String.format("restarting server (%s)...", reason));
		_restart = true;
	}
	
	/**
	 * Asks for a graceful shutdown and schedules a halt with status 2 after 10 s, which skips
	 * shutdown hooks if the process is still running by then.
	 */
	public void kill() {
		log.info("Stopping server gracefully (kill triggered from web)...");
		shutdown = true;

		Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				log.warning("Server still alive...killing ungracefully...");
				Runtime.getRuntime().halt(2);
			}
		}, 10, TimeUnit.SECONDS);
	}

	private void processConfigurationFileChanges() {
	}

	/**
	 * Builds the server description from the current options; the Chromecast support string is
	 * added only when it is non-null.
	 */
	public HashMap<String, Object> getServerInfo() {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		ret.put("hasExpired", getInstance().getOptions().getHasExpired());		
		ret.put("protocol", 0);		
		ret.put("isAudioTranscodingAvailable", getInstance().getOptions().isAudioTranscodingAvailable());
		ret.put("isOggTranscodingAvailable", getInstance().getOptions().isAudioTranscodingAvailable());
		ret.put("isMatroskaTranscodingAvailable", getInstance().getOptions().isMatroskaTranscodingAvailable());
		ret.put("isVideoTranscodingAvailable", false);
		ret.put("isVideoTranscodingAvailable2", getInstance().getOptions().isVideoTranscodingAvailable());
		ret.put("isVideoTranscodingStartPosSupported", true);
		ret.put("isImageQualityParamSupported", true);
		ret.put("isTranscodingAllowed", !getInstance().getOptions().getDisableAudioVideoTranscoding());		
		ret.put("isChromecastAvailable", getInstance().getOptions().getEnableChromecast());		
		ret.put("httpPort", getInstance().getOptions().getHttpPort());

        String chromecastTranscodeSupportString = getChromecastTranscodeSupportString();
		if (chromecastTranscodeSupportString != null)
		    ret.put("chromecastTranscodeSupportString", chromecastTranscodeSupportString);

        return ret;
	}

    /**
     * Without the ffmpeg bit the method returns a fixed message. Otherwise audio is always "yes",
     * and later failed checks overwrite earlier ones, so the H264 reason wins. Example: no -codec
     * option and no H264 gives "no (ffmpeg does not support H264 encoding)".
     */
    private String getChromecastTranscodeSupportString() {
        int ffmpegCapabilities = getInstance().getOptions().getFFMPEGCapabilities();
        if (!CapabilityUtils.hasCapability(ffmpegCapabilities, FFMPEGCapabilities.FFMPEG_FOUND))
            return "Not supported (ffmpeg not found)";

        String audioSupport = "yes";
        String videoSupport = "yes";

        if (!CapabilityUtils.hasCapability(ffmpegCapabilities, FFMPEGCapabilities.SUPPORTS_CODEC_OPTION)) {
            videoSupport = "no (ffmpeg is too old)";
        }
        if (!CapabilityUtils.hasCapability(ffmpegCapabilities, FFMPEGCapabilities.MATROSKA_ENCODER)) {
            videoSupport = "no (ffmpeg does not support MKV)";
        }
        if (!CapabilityUtils.hasCapability(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER)) {
            videoSupport = "no (ffmpeg does not support H264 encoding)";
        }
        return String.format("Audio: %s, Video: %s", audioSupport, videoSupport);
    }

    /**
     * Returns the client created by the latest run, or null before the first run.
     */
    public com.evvera.a.a.a.b.g getHttpClient() {
        return _httpClient;
    }

    public boolean isTLSHttpClient() {
        return _isTLSHttpClient;
    }
}
