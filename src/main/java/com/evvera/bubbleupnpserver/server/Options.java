/*
 * Holds the server's settings in one object. Fields marked @Element are read from and written to
 * the XML settings file in the data directory, and @Option fields can also be set from the command
 * line. load reads the file or falls back to the defaults, and commit normalizes the context path
 * and saves. Values found at start-up (the discovered LAN address, netmask, gateway and ffmpeg
 * capability bits) are set through setters and are never written to the file. Renderer and media
 * server settings are kept in two lists keyed by UDN; an entry is created the first time its
 * device is looked up, and each creation saves the whole file.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.FlagHelper;
import com.evvera.common.utils.NetworkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The program's settings: each one can be given on the command line (args4j) and is saved in the
 * settings file of the data directory, read again at the next start. The settings of each device
 * (renderers, media servers) are saved in the same file, by UDN.
 */
@Root(name = "configuration", strict = false)
public class Options {
    private static final Logger log = Logger.getLogger(Options.class.getName());

    /**
     * Name of the settings file in the data directory; save first writes it as
     * "configuration.xml.tmp" beside it and then renames it.
     */
    public static final String CONFIGURATION_FILE = "configuration.xml";

    // read by Main before the other options are parsed; here so that the parser accepts it
    @Option(name = "-dataDir", metaVar = "DIR", usage = "directory of the settings, log and playlists (default: current directory)")
    private String dataDir;

    // not saved: the directory of the program's jar unless given
    @Option(name = "-binDir", metaVar = "DIR", usage = "directory of the program's files, where updates are checked and downloaded (default: the jar's directory)")
    private String binDir;

    /**
     * Also the internal and external port that UpnpBridge asks the gateway to map, and the port in
     * its local base URL.
     */
    @Element(required = false)
    @Option(name = "-httpPort", metaVar = "PORT", usage = "HTTP port (default: 58050)")
    private int httpPort = 58050;

    @Element(required = false)
    @Option(name = "-httpsPort", metaVar = "PORT", usage = "HTTPS port (default: 58051)")
    private int httpsPort = 58051;

    /**
     * Null or empty means unset, and getLANIPAddress then returns the address found at start-up.
     */
    @Element(required = false)
    @Option(name = "-lanIPAddress", metaVar = "IP", usage = "LAN address to use (default: found from the default route)")
    private String lanIPAddress;

    /**
     * commit makes this start with "/" and end without one, unless it is exactly "/";
     * makeContextPath depends on that form.
     */
    @Element(required = false)
    @Option(name = "-webContextPath", metaVar = "PATH", usage = "path under which every HTTP resource is served (default: /)")
    private String webContextPath = "/";

    @Element(required = false)
    @Option(name = "-login", metaVar = "NAME", usage = "login of the web configuration (empty: no login)")
    private String login = "";

    /**
     * toString skips this field by name, so it is left out of the printed settings.
     */
    @Element(required = false)
    @Option(name = "-password", metaVar = "PASSWORD", usage = "password of the web configuration")
    private String obfuscatedPassword = "";

    /**
     * ExplicitBooleanOptionHandler lets the flag take an explicit value such as false, so a true
     * saved in the file can be switched off from the command line.
     */
    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-allowWANConnections", usage = "accept connections from outside the LAN")
    private boolean allowWANConnections = false;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-allowWANConfigurationUI", usage = "show the web configuration to connections from outside the LAN")
    private boolean allowWANConfigurationUI = false;

    @Element(required = false)
    @Option(name = "-wanHostname", metaVar = "HOST", usage = "host name under which the server is reached from the internet")
    private String wanHostname;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-disableUPnPPortForwarding", usage = "do not map the HTTP port on the internet gateway (true/false)")
    private boolean disableUPnPPortForwarding = false;

    /**
     * Defaults to true, so no rules are added unless this is set to false.
     */
    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-disableAddIptableRules", usage = "do not add iptables rules for the HTTP ports")
    private boolean disableAddIptableRules = true;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-disableAudioVideoTranscoding", usage = "do not use ffmpeg")
    private boolean disableAudioVideoTranscoding = false;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-disableImageTranscoding", usage = "do not scale images")
    private boolean disableImageTranscoding = false;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-disableChromecastSupport", usage = "do not serve Chromecast transcoding")
    private boolean disableChromecastSupport = false;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-disableAutoUpdate", usage = "do not apply updates by themselves")
    private boolean disableAutoUpdate = false;

    @Element(required = false)
    @Option(name = "-ffmpegDir", metaVar = "DIR", usage = "directory of the ffmpeg and ffprobe binaries (default: from PATH)")
    private String ffmpegDir;

    @Element(required = false)
    @Option(name = "-ffprobeTimeoutSec", metaVar = "SECONDS", usage = "ffprobe time limit (default: 20)")
    private int ffprobeTimeoutSec = 20;

    @Element(required = false)
    @Option(name = "-x264Preset", metaVar = "PRESET", usage = "x264 preset of video transcoding (default: veryfast)")
    private String x264Preset = "veryfast";

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-transcodedAudioSeekable", usage = "make every audio transcode seekable (cached)")
    private boolean transcodedAudioSeekable = false;

    @Element(required = false)
    @Option(name = "-streamRequestMaxIdleTimeSec", metaVar = "SECONDS", usage = "idle time of a stream connection (default: 60)")
    private int streamRequestMaxIdleTimeSec = 60;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-enableStreamProxyRequestLog", usage = "log the stream and proxy requests")
    private boolean enableStreamProxyRequestLog = false;

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-enableAccessLog", usage = "write the HTTP access log")
    private boolean enableAccessLog = false;

    /**
     * args4j matches the value to a constant name; getLogLevel turns the constant into the
     * java.util.logging Level of the same name.
     */
    @Element(required = false)
    @Option(name = "-logLevel", usage = "log level")
    private LogLevel logLevel = LogLevel.INFO;

    // the java.util.logging levels that -logLevel takes
    public enum LogLevel {
        /**
         * Each constant is also a name that Level.parse accepts, so the conversion in getLogLevel
         * cannot fail.
         */
        SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL, OFF
    }

    @Element(required = false)
    @Option(handler = ExplicitBooleanOptionHandler.class, name = "-enableLogToFile", usage = "log to a file in the data directory")
    private boolean enableLogToFile = true;

    @Element(required = false)
    @Option(name = "-logFileMaxSize", metaVar = "BYTES", usage = "size of the log file before it rotates (default: 2000000)")
    private int logFileMaxSize = 2000000;

    @Option(name = "-nologstdout", usage = "do not log to stdout")
    private boolean noLogStdout = false;

    /**
     * Zero keeps the UPnP stack's own interval; any other value is in seconds.
     */
    @Element(required = false)
    @Option(name = "-blastAliveInterval", metaVar = "SECONDS", usage = "interval of the UPnP alive messages of the local devices (0: the stack's own)")
    private int blastAliveInterval = 0;

    /**
     * Zero turns the check off.
     */
    @Element(required = false)
    @Option(name = "-discoveryMaintenanceInterval", metaVar = "SECONDS", usage = "interval of the check that drops devices that no longer answer (0: none; default: 300)")
    private int discoveryMaintenanceInterval = 300;

    /**
     * Serialized under <renderers>. Entries are found by a linear search on UDN, and an entry is
     * only appended when no entry has that UDN.
     */
    @ElementList(name = "renderers", required = false)
    private List<RendererDeviceOptions> renderers = new ArrayList<>();

    /**
     * Serialized under <mediaServers>, with the same lookup and append rule as renderers.
     */
    @ElementList(name = "mediaServers", required = false)
    private List<MediaServerDeviceOptions> mediaServers = new ArrayList<>();

    // found at start-up, not saved
    private File _dataDirFile;
    /**
     * Used by getLANIPAddress only when lanIPAddress is null or empty.
     */
    private String discoveredLANIPAddress;
    private String lanGatewayIPAddress;
    /**
     * Together with the LAN address, this decides isRemoteIPAddress; while it is null, every
     * non-loopback IPv4 address counts as remote.
     */
    private String netmask;
    /**
     * Bit set of FFMPEGCapabilities flags, tested by the is...TranscodingAvailable methods.
     */
    private int ffmpegCapabilities;
    private String mp3Encoder;
    private String aacEncoder;

    // the settings saved in dataDir, or the defaults when there are none (or they cannot be read)
    public static Options load(String dataDir) {
        File file = new File(dataDir, CONFIGURATION_FILE);
        Options options = null;
        if (file.exists()) {
            try {
                // Persister fills only the elements found in the file, so any field missing from
                // it keeps its initializer; strict=false on @Root makes unknown elements be
                // skipped instead of failing.
                options = new Persister().read(Options.class, file);
                log.info("loaded settings: " + file);
            } catch (Exception e) {
                // A file that cannot be read is only logged; the defaults below are used, and the
                // next save overwrites it.
                log.warning(String.format("cannot read settings %s: %s", file, e));
            }
        }
        if (options == null) {
            options = new Options();
        }
        // This field is not serialized, so it must be set after every load path; save builds both
        // of its file paths from it.
        options._dataDirFile = new File(dataDir);
        return options;
    }

    // applies the parsed command line: normalizes the values and saves them
    public void commit() {
        // Worked example: "shop/" becomes "/shop/" at the next check and "/shop" at the last one,
        // while "/" is kept as it is.
        if (webContextPath == null || webContextPath.length() == 0) {
            webContextPath = "/";
        }
        if (!webContextPath.startsWith("/")) {
            webContextPath = "/" + webContextPath;
        }
        // The length > 1 guard keeps the root "/" from being cut down to an empty string.
        if (webContextPath.length() > 1 && webContextPath.endsWith("/")) {
            webContextPath = webContextPath.substring(0, webContextPath.length() - 1);
        }
        save();
    }

    /**
     * Synchronized on the same monitor as the device lookups that call it, so two saves never
     * write the temp file at the same time.
     */
    public synchronized boolean save() {
        File file = new File(_dataDirFile, CONFIGURATION_FILE);
        File tmpFile = new File(_dataDirFile, CONFIGURATION_FILE + ".tmp");
        try {
            // The file is written to the temp name and then renamed, so a failed write leaves the
            // previous settings file in place.
            new Persister().write(this, tmpFile);
            if (!tmpFile.renameTo(file)) {
                throw new Exception("cannot rename " + tmpFile + " to " + file);
            }
            return true;
        } catch (Exception e) {
            log.warning(String.format("cannot save settings %s: %s", file, e));
            // Deletes the partial temp file and reports failure through the return value rather
            // than an exception, so callers carry on with the settings held in memory.
            tmpFile.delete();
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists only the fields annotated for XML or args4j, so the detected fields and the device
        // lists are added separately below. Field.get is called from inside Options, so it can
        // read private fields; the catch prints "?" if access is refused.
        for (Field field : Options.class.getDeclaredFields()) {
            if (field.getAnnotation(Element.class) == null && field.getAnnotation(Option.class) == null) {
                continue;
            }
            if (field.getName().equals("obfuscatedPassword")) {
                continue;
            }
            try {
                sb.append(field.getName()).append('=').append(field.get(this)).append('\n');
            } catch (IllegalAccessException e) {
                sb.append(field.getName()).append("=?\n");
            }
        }
        // Uses getLANIPAddress so that a configured address is shown in place of the discovered
        // one; Locale.ROOT keeps the %d digits in ASCII.
        sb.append(String.format(Locale.ROOT, "LANIPAddress=%s\nnetmask=%s\nLANGatewayIPAddress=%s\nffmpegCapabilities=%d\n",
                getLANIPAddress(), netmask, lanGatewayIPAddress, ffmpegCapabilities));
        sb.append(String.format(Locale.ROOT, "renderers=%d\nmediaServers=%d\n", renderers.size(), mediaServers.size()));
        return sb.toString();
    }

    // the settings of a renderer, made (and saved) the first time that it is seen
    public synchronized RendererDeviceOptions getRendererDeviceOptions(Device device) {
        // The UDN's identifier string is the key, compared with the getUdn value of each stored
        // entry.
        String udn = device.getIdentity().getUdn().getIdentifierString();
        RendererDeviceOptions options = getRendererDeviceOptions(udn);
        if (options != null) {
            // Refreshes the device reference on an entry that was loaded from the file or seen
            // before.
            options.setDevice(device);
            return options;
        }
        options = new RendererDeviceOptions(device);
        renderers.add(options);
        // Saved at once, so the new entry is in the file before the next start; the lock covers
        // both the append and the write.
        save();
        return options;
    }

    /**
     * Returns null when no entry has this UDN; a null udn throws NullPointerException at the first
     * comparison, and an empty list returns null without one.
     */
    public synchronized RendererDeviceOptions getRendererDeviceOptions(String udn) {
        for (RendererDeviceOptions options : renderers) {
            if (udn.equals(options.getUdn())) {
                return options;
            }
        }
        return null;
    }

    /**
     * Same lookup-or-create as getRendererDeviceOptions(Device), including the save of a new
     * entry.
     */
    public synchronized MediaServerDeviceOptions getMediaServerDeviceOptions(Device device) {
        String udn = device.getIdentity().getUdn().getIdentifierString();
        for (MediaServerDeviceOptions options : mediaServers) {
            if (udn.equals(options.getUdn())) {
                options.setDevice(device);
                return options;
            }
        }
        MediaServerDeviceOptions options = new MediaServerDeviceOptions(device);
        mediaServers.add(options);
        save();
        return options;
    }

    // path under the web context path: "/stream" gives "/stream" or "/ctx/stream", "/" gives "/" or "/ctx"
    public String makeContextPath(String path) {
        if (webContextPath.equals("/")) {
            return path;
        }
        // Without this check "/" would give "/ctx/", with a trailing slash.
        if (path.equals("/")) {
            return webContextPath;
        }
        return webContextPath + path;
    }

    // true for an address outside the LAN (LAN address and netmask) that is not loopback
    public boolean isRemoteIPAddress(String ipAddress) {
        // A null result means the text is not an IPv4 literal.
        byte[] address = NetworkUtils.parseIPv4AddressOrNull(ipAddress);
        if (address == null) {
            // IPv6 or a host name: only loopback counts as local
            return !NetworkUtils.isLocalAddress(ipAddress);
        }
        // Every 127.x.x.x address is loopback and so is treated as local.
        if (address[0] == 127) {
            return false;
        }
        byte[] lan = NetworkUtils.parseIPv4AddressOrNull(getLANIPAddress());
        byte[] mask = NetworkUtils.parseIPv4AddressOrNull(netmask);
        // With no known LAN address or netmask there is no subnet to match, so the address counts
        // as remote.
        if (lan == null || mask == null) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            if ((address[i] & mask[i]) != (lan[i] & mask[i])) {
                return true;
            }
        }
        return false;
    }

    // directory of the program's jar (where updates go), the current directory when run from classes
    public File getBinDirFile() {
        if (binDir != null) {
            return new File(binDir);
        }
        try {
            // The code source of Main is the jar file when the program is packaged, or a class
            // directory otherwise.
            File location = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A directory location is not used; the working directory below stands in for it.
            if (location.isFile()) {
                return location.getAbsoluteFile().getParentFile();
            }
        } catch (URISyntaxException | RuntimeException e) {
            log.warning("cannot find the program's directory: " + e);
        }
        return new File(System.getProperty("user.dir"));
    }

    public File getFFMpegDirFile() {
        // Null stands for an unset or empty setting, which the -ffmpegDir usage describes as
        // taking the binaries from PATH.
        if (ffmpegDir == null || ffmpegDir.length() == 0) {
            return null;
        }
        return new File(ffmpegDir);
    }

    public boolean isAudioTranscodingAvailable() {
        // Needs ffmpeg to be found and to have an MP3 encoder.
        return FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.FFMPEG_FOUND)
                && FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.MP3_ENCODER);
    }

    public boolean isOggTranscodingAvailable() {
        return FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.FFMPEG_FOUND)
                && FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.VORBIS_ENCODER);
    }

    // H264 in MPEG-TS, with an AAC encoder and the -codec option
    public boolean isVideoTranscodingAvailable() {
        return FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.FFMPEG_FOUND)
                && FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER)
                && FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.MPEGTS_ENCODER)
                && FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.SUPPORTS_CODEC_OPTION)
                && (FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.FDK_AAC_ENCODER)
                || FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.EXPERIMENTAL_AAC_ENCODER));
    }

    public boolean isMatroskaTranscodingAvailable() {
        // Builds on every video condition and adds the Matroska bit.
        return isVideoTranscodingAvailable() && FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.MATROSKA_ENCODER);
    }

    /**
     * Returns false while Main has no instance, as well as when Main has no cache directory.
     */
    public boolean isWebFileCacheDirExisting() {
        return Main.getInstance() != null && Main.getInstance().getWebFileCacheDir() != null;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    // the address given by the settings, else the one found at start-up
    public String getLANIPAddress() {
        // An empty string counts as unset, just as null does.
        if (lanIPAddress != null && lanIPAddress.length() > 0) {
            return lanIPAddress;
        }
        return discoveredLANIPAddress;
    }

    public void setDiscoveredLANIPAddress(String discoveredLANIPAddress) {
        this.discoveredLANIPAddress = discoveredLANIPAddress;
    }

    public void setLANGatewayIPAddress(String lanGatewayIPAddress) {
        this.lanGatewayIPAddress = lanGatewayIPAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public int getFFMPEGCapabilities() {
        return ffmpegCapabilities;
    }

    public void setFFMPEGCapabilities(int ffmpegCapabilities) {
        this.ffmpegCapabilities = ffmpegCapabilities;
    }

    public void setMP3Encoder(String mp3Encoder) {
        this.mp3Encoder = mp3Encoder;
    }

    public void setAACEncoder(String aacEncoder) {
        this.aacEncoder = aacEncoder;
    }

    public String getWebContextPath() {
        return webContextPath;
    }

    public String getLogin() {
        return login;
    }

    public String getObfuscatedPassword() {
        return obfuscatedPassword;
    }

    public boolean getAllowWANConnections() {
        return allowWANConnections;
    }

    public boolean getAllowWANConfigurationUI() {
        return allowWANConfigurationUI;
    }

    public String getWANHostname() {
        return wanHostname;
    }

    public boolean getDisableUPnPPortForwarding() {
        return disableUPnPPortForwarding;
    }

    public boolean getDisableAddIptableRules() {
        return disableAddIptableRules;
    }

    public boolean getDisableAudioVideoTranscoding() {
        return disableAudioVideoTranscoding;
    }

    public boolean getDisableImageTranscoding() {
        return disableImageTranscoding;
    }

    public boolean getDisableChromecastSupport() {
        return disableChromecastSupport;
    }

    public boolean getDisableAutoUpdate() {
        return disableAutoUpdate;
    }

    public int getFFProbeTimeoutSec() {
        return ffprobeTimeoutSec;
    }

    public String getX264Preset() {
        return x264Preset;
    }

    public boolean getTranscodedAudioSeekable() {
        return transcodedAudioSeekable;
    }

    public int getStreamRequestMaxIdleTimeSec() {
        return streamRequestMaxIdleTimeSec;
    }

    public boolean getEnableStreamProxyRequestLog() {
        return enableStreamProxyRequestLog;
    }

    public boolean getEnableAccessLog() {
        return enableAccessLog;
    }

    public Level getLogLevel() {
        // Converts the enum to a Level by name.
        return Level.parse(logLevel.name());
    }

    public boolean getEnableLogToFile() {
        return enableLogToFile;
    }

    public int getLogFileMaxSize() {
        return logFileMaxSize;
    }

    public boolean isNoLogStdout() {
        return noLogStdout;
    }

    public int getBlastAliveInterval() {
        return blastAliveInterval;
    }

    public int getDiscoveryMaintenanceInterval() {
        return discoveryMaintenanceInterval;
    }
}
