/*
 * Tracks the remote UPnP devices that the bridge discovers and wraps each usable one as either a
 * renderer or a media server client entry. For media servers it can publish a local proxy device,
 * and for renderers an OpenHome renderer, each created or torn down when the matching per-device
 * option changes. Device additions and removals are queued on one executor; the two maps keyed by
 * RemoteDevice are the shared state that the lookup methods read. Every change to either list is
 * pushed as a comet message to each registered HTTP session. An optional scheduled task drops
 * devices whose descriptor fetch gets no response, and shutdown saves OpenHome playlists without
 * unregistering devices.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.servlets.CometNotifier;
import com.evvera.bubbleupnpserver.server.servlets.GmusicServlet;
import com.evvera.bubbleupnpserver.server.servlets.TranscodingStreamServlet;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.DefaultMediaServerContext;
import com.evvera.common.utils.FlagHelper;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.SerialExecutor;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.impl.renderer.OpenHomeRenderer;
import com.evvera.upnp.stream.StreamResource;
import com.evvera.upnp.utils.UpnpUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.fourthline.cling.bridge.link.Endpoint;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice;

public class ClientDeviceDiscovery extends ProxyDiscovery {
    private static final Logger logger = Logger.getLogger(ClientDeviceDiscovery.class.getName());

    /**
     * Supplies the HTTP port, context paths, maintenance interval and persistence through save();
     * it is shared with every ActionInterceptor this class creates.
     */
    Options options;
    protected ScheduledExecutorService maintenanceExecutor;
    /**
     * Device add and remove handling is submitted here instead of running on the calling registry
     * thread.
     */
    private SerialExecutor serialExecutor = SerialExecutor.create();
    /**
     * A device reaches at most one of these two maps through remoteDeviceAdded, because
     * addMediaServer is only tried when addRenderer returns false.
     */
    Map<RemoteDevice, MediaServerClientDevice> mediaServers = new ConcurrentHashMap<RemoteDevice, MediaServerClientDevice>();
    Map<RemoteDevice, RendererClientDevice> renderers = new ConcurrentHashMap<>();
    /**
     * The notify methods lock this list while iterating it, because a synchronized list only
     * guards single calls, not iteration.
     */
    List<javax.servlet.http.HttpSession> cometSessions = Collections.synchronizedList(new ArrayList<javax.servlet.http.HttpSession>());
    /**
     * Builds stream URLs, encodes auth tokens and is handed to each ActionInterceptor.
     */
    MediaServerContext urlBuilder;

    public ClientDeviceDiscovery(org.fourthline.cling.bridge.BridgeUpnpService upnpService, Options options, MediaServerContext urlBuilder) {
        super(upnpService);
        this.options = options;
        this.urlBuilder = urlBuilder;
    }

    /**
     * Returns false when the device is an excluded zone player root or has no ContentDirectory
     * service, so remoteDeviceAdded treats it as neither kind. Otherwise it hooks Browse and
     * Search, stores the wrapper and creates the proxy if the stored option asks for one.
     */
    private boolean addMediaServer(RemoteDevice remoteDevice) {
        if (remoteDevice.getType().implementsVersion(Constants.DEVICE_TYPE_SONOS_ZONEPLAYER)) {
            logger.warning("excluding Sonos ZonePlayer root device");
            return false;
        }

        RemoteService contentDirectory = remoteDevice.findService(new UDAServiceType("ContentDirectory"));
        if (contentDirectory == null) {
            return false;
        }
        // addActionInterceptor returns false when an action is absent; the result is ignored, so a
        // server lacking Search is still added with only Browse intercepted.
        addActionInterceptor(contentDirectory, "Browse");
        addActionInterceptor(contentDirectory, "Search");
        logger.info(String.format("%s: added interceptor", remoteDevice.getDetails().getFriendlyName()));

        MediaServerClientDevice mediaServer = new MediaServerClientDevice(remoteDevice);
        // Only the "MediaServerProxyfied" property is acted on: true builds the local proxy, false
        // removes it.
        mediaServer.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                logger.fine(String.format("property change: %s: %s", propertyChangeEvent.getPropertyName(), propertyChangeEvent.getNewValue()));
                MediaServerClientDevice mediaServerClientDevice = (MediaServerClientDevice) propertyChangeEvent.getSource();

                if (propertyChangeEvent.getPropertyName().equals("MediaServerProxyfied")) {
                    if ((Boolean) propertyChangeEvent.getNewValue())
                        createLocalProxy(mediaServerClientDevice);
                    else
                        removeLocalProxy(mediaServerClientDevice);
                }
            }
        });
        // Stored before the proxy is attempted, so the server stays listed even when
        // createLocalProxy throws; that exception has already been logged and reported there, so
        // it is dropped here.
        mediaServers.put(remoteDevice, mediaServer);
        if (mediaServer.getOptions().getIsProxyfied()) {
            try {
                createLocalProxy(mediaServer);
            } catch (RuntimeException e) {
            }
        }
        notifyMediaServerListChanged();
        return true;
    }

    /**
     * A true result means the device is handled as a renderer, either newly added or already
     * present, and stops remoteDeviceAdded from also trying it as a media server. False is
     * returned for the two excluded device types, for devices without RenderingControl and for the
     * one listed manufacturer URL.
     */
    private boolean addRenderer(RemoteDevice remoteDevice) {

        if (remoteDevice.getType().implementsVersion(Constants.DEVICE_TYPE_SONOS_ZONEPLAYER)) {
            logger.warning("excluding Sonos ZonePlayer root device");
            return false;
        }

        if (remoteDevice.getType().implementsVersion(Constants.DEVICE_TYPE_HOME_AUTOMATION_GATEWAY)) {
            logger.warning("excluding HomeAutomationGateway root device");
            return false;
        }

        RemoteService renderingControl = remoteDevice.findService(new UDAServiceType("RenderingControl"));

        if (renderingControl == null) {
            return false;
        }

        URI manufacturerUrl = remoteDevice.getDetails().getManufacturerDetails().getManufacturerURI();
        // The comparison is an exact string match, so a manufacturer URL with a trailing slash or
        // a different scheme is not excluded.
        if (manufacturerUrl != null && "http://www.linn.co.uk".equals(manufacturerUrl.toString())) {
            return false;
        }

        // Returns true rather than false so the caller does not fall through and register the same
        // device as a media server.
        if (renderers.get(remoteDevice) != null) {
            logger.warning("!!!! addDiscoveredAVRenderer: not adding already added device: " + remoteDevice.getDetails().getFriendlyName());
            return true;
        }

        RendererClientDevice upnpRenderer = new RendererClientDevice(remoteDevice);
        upnpRenderer.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                logger.fine(String.format("property change: %s: %s", propertyChangeEvent.getPropertyName(), propertyChangeEvent.getNewValue()));
                RendererClientDevice rendererClientDevice = (RendererClientDevice) propertyChangeEvent.getSource();

                // Only "OpenHomeEnable" is acted on: true creates the OpenHome renderer, false
                // stops it and unregisters its device.
                if (propertyChangeEvent.getPropertyName().equals("OpenHomeEnable")) {
                    if ((Boolean) propertyChangeEvent.getNewValue())
                        createOpenHomeRenderer(rendererClientDevice);
                    else
                        stopOpenHomeRenderer(rendererClientDevice);
                }
            }
        });

        renderers.put(remoteDevice, upnpRenderer);
        logger.info(String.format("added Renderer device: %s", upnpRenderer.getFriendlyName()));
        if (upnpRenderer.getOptions().getOpenHomeEnable()) {
            // A failure is dropped here because createOpenHomeRenderer has already logged it and
            // undone its partial state, so the renderer is still listed.
            try {
                createOpenHomeRenderer(upnpRenderer);
            } catch (RuntimeException e) {
            }
        }
        notifyRendererListChanged();
        return true;
    }

    @Override
    public void remoteDeviceAdded(final org.jupnp.registry.Registry registry, final RemoteDevice remoteDevice) {
        // Normalization happens on the caller's thread, before the queued task reads the device.
        UpnpUtils.normalizeDevice(remoteDevice);

        serialExecutor.run(new Runnable() {
            // Walks the root and then its embedded devices depth first, trying each as a renderer
            // and, only if that is refused, as a media server. For example, a root with neither
            // service but one embedded child with ContentDirectory adds just the child as a media
            // server.
            void addDeviceRecursively(RemoteDevice remoteDevice) {
                if (!addRenderer(remoteDevice)) {
                    addMediaServer(remoteDevice);
                }

                for (RemoteDevice child : remoteDevice.getEmbeddedDevices()) {
                    addDeviceRecursively(child);
                }
            }

            @Override
            public void run() {
                addDeviceRecursively(remoteDevice);
            }
        });
    }


    /**
     * Does nothing when no proxy exists; otherwise unregisters the proxy and clears the reference,
     * which lets createLocalProxy build a fresh one later.
     */
    public void removeLocalProxy(MediaServerClientDevice remoteDevice){
        if (remoteDevice.getLocalProxyDevice() == null)
            return;

        org.jupnp.model.meta.LocalDevice localProxyDevice =  remoteDevice.getLocalProxyDevice();
        if (localProxyDevice != null)
            getUpnpService().getRegistry().removeDevice(localProxyDevice);
        remoteDevice.setLocalProxyDevice(null);
        logger.info("removed local proxy device: " + localProxyDevice.getDetails().getFriendlyName());
    }

    @Override
    public void beforeShutdown(org.jupnp.registry.Registry registry) {
        // Closes with shuttingDown set, so playlists are saved but the devices are not passed to
        // getUpnpService().getRegistry().removeDevice.
        for (RendererClientDevice rendererDevice: renderers.values()) {
            closeOpenHomeRenderer(rendererDevice, true);
        }
    }


    private void stopOpenHomeRenderer(RendererClientDevice rendererDevice) {
        closeOpenHomeRenderer(rendererDevice, false);
    }

    /**
     * The playlist is written to a file named after the OpenHome device's UDN, and the current
     * track id is stored in the options and persisted only when that save succeeds. The renderer
     * reference is cleared at the end, so a later createOpenHomeRenderer is not blocked.
     */
    private void closeOpenHomeRenderer(RendererClientDevice rendererDevice, boolean shuttingDown) {
        OpenHomeDevice openHomeRenderer = rendererDevice.getOpenHomeRenderer();
        if (openHomeRenderer == null) {
            return;
        }
        openHomeRenderer.refresh();


        org.jupnp.model.meta.LocalDevice device = openHomeRenderer.getDevice();
        if (device != null) {
            String playlistPath = getOpenHomePlaylistPath(device);
            if (playlistPath != null) {
                if (openHomeRenderer.savePlaylist(playlistPath)) {
                    logger.info(String.format("%s: saved playlist: %s", openHomeRenderer.getDevice().getDetails().getFriendlyName(), playlistPath));
                    rendererDevice.getOptions().setOpenHomeTrackId(openHomeRenderer.getTrackId());
                    options.save();
                }
            }

            // During shutdown the device is left alone and only the playlist is saved. A runtime
            // stop also passes the device to getUpnpService().getRegistry().removeDevice.
            if (!shuttingDown) {
                getUpnpService().getRegistry().removeDevice(device);
            }
        }

        rendererDevice.setOpenHomeRenderer(null);
        logger.info(String.format("removed OpenHome device: %s", device.getDetails().getFriendlyName()));
    }

    /**
     * Builds a local device from the descriptor returned by getProxyDeviceDescriptor for the
     * source UDN, registers it as advertising and records it on the client device. Any failure is
     * logged, reported unless the descriptor was null or empty, and rethrown as a RuntimeException
     * carrying only the message.
     */
    public void createLocalProxy(MediaServerClientDevice remoteDevice) {
        if (remoteDevice.getLocalProxyDevice() != null) {
            logger.warning("not adding local proxy device: remote device has already a local proxy device");
            return;
        }

        RemoteDevice srcDevice = remoteDevice.getRemoteDevice();
        String name = srcDevice.getDetails().getFriendlyName();
        boolean descriptorLoadError = false;
        try {
            URL descriptorURL = new URL(String.format(Locale.US, "http://127.0.0.1:%d", options.getHttpPort()));
            // Each proxy creation gets a new random endpoint id.
            Endpoint endpoint = new Endpoint(UUID.randomUUID().toString(), descriptorURL, null);

            String udn = srcDevice.getIdentity().getUdn().getIdentifierString();
            String descriptor = getProxyDeviceDescriptor(udn, "proxy");
            // Evaluated before read() so the flag is already set if read() throws on a null or
            // empty descriptor.
            descriptorLoadError = descriptor == null || descriptor.length() == 0;
            ProxyLocalDevice proxyDevice = getUpnpService().getConfiguration().getCombinedDescriptorBinder().read(descriptor, endpoint);
            proxyDevice.setAdvertising(true);

            getUpnpService().getRegistry().addDevice(proxyDevice);
            // Recorded only after the registry accepts the device, so a failed attempt leaves no
            // proxy reference behind.
            remoteDevice.setLocalProxyDevice(proxyDevice);
            logger.info(String.format("created local proxy device '%s'", name));
        } catch (Exception e) {
            removeLocalProxy(remoteDevice);

            if (e instanceof org.jupnp.model.ValidationException)
                logger.warning(String.format("%s: could not create proxy device: %s: %s", name, e, ((org.jupnp.model.ValidationException) e).getErrors()));
            else
                logger.warning(String.format("%s: could not create proxy device: %s", name, e));
            if (!descriptorLoadError)  // only report when a descriptor was obtained
                ACRA.handleSilentException(e);
            throw new RuntimeException("could not create proxy Media Server: " + e.getMessage());
        }
    }

    /**
     * Asks the bridge's HTTP server which local host address the given device can reach; returns
     * null when no server is running, which makes the stream methods below return null too.
     */
    private String getRoutableLocalStreamAddress(org.jupnp.model.meta.Device remoteDevice)
    {
        MediaHttpServer webServer = Main.getInstance().getBridge().getHttpServer();
        if (webServer == null) {
            logger.warning("getRoutableLocalStreamAddress: no web server");
            return null;
        }
        return webServer.getRoutableHost(remoteDevice);
    }

    /**
     * Lets an OpenHome renderer turn incoming URLs into URLs on this server's stream servlet,
     * rewrite the matching DIDL, and learn which formats ffmpeg can encode to.
     */
    class RendererStreamHandler extends OpenHomeDevice.CredentialsHandler {

        /**
         * A separate default context used only to decode the encoded URL segment of redirector
         * proxy paths, while the outer urlBuilder builds the new URLs.
         */
        MediaServerContext urlDecoder = new DefaultMediaServerContext();

        public RendererStreamHandler(org.jupnp.model.meta.Device remoteDevice) {
            super(remoteDevice);
        }

        @Override
        public String buildStreamUrl(String url, int upnpClassId, String format) {
            String localIp = getRoutableLocalStreamAddress(remoteDevice);
            if (localIp == null) {
                return null;
            }

            String resultUrl = urlBuilder.buildUrl(localIp, options.getHttpPort(), String.format("%s/%s", options.makeContextPath("/stream"), TranscodingStreamServlet.getStreamPathSegment(upnpClassId)), url, null, false);

            if (format != null)
                resultUrl = String.format("%s?format=%s", resultUrl, format);

            return resultUrl;
        }

        @Override
        public StreamResource getStreamResource(String streamUrl, String didl) {
            StreamResource streamResource = null;

            URI streamUri;
            try {
                streamUri = new URI(streamUrl);
            } catch (URISyntaxException e) {
                logger.warning("bad URI: " + e);
                return null;
            }

            String path = streamUri.getPath();
            if (path == null) {
                return null;
            }

            if (path.startsWith("/proxy/redirectorproxy/")) {

                DIDLLite didlLite = null;
                try {
                    didlLite = DIDLLite.create(didl);
                } catch (Exception e) {
                    logger.warning("cannot created DIDL: " + e);
                    return null;
                }

                if (didlLite.getItems().isEmpty()) {
                    logger.warning("no item in DIDL: " + didl);
                    return null;
                }

                DIDLItem didlItem = didlLite.getItems().get(0);


                // "/proxy/redirectorproxy/X".split("/") yields "", "proxy", "redirectorproxy",
                // "X", four parts; a trailing slash adds nothing because split drops trailing
                // empty strings, but any extra segment makes the count wrong.
                String[] pathSegments = path.split("/");

                if (pathSegments.length != 4) {
                    logger.warning("redirect or proxy: missing path segments in stream URL: " + path);
                    return null;
                }

                MediaServerContext.DecodedUrl decodedUrl = urlDecoder.decodeUrl(pathSegments[3], true);
                if (decodedUrl == null) {
                    logger.warning("redirect or proxy: cannot decode url: " + pathSegments[3]);
                    return null;
                }


                try {
                    String finalUrl = decodedUrl.getUrl();

                    URL url = new URL(finalUrl);

                    // local stream extraction URLs are sent to the remote extraction host instead
                    if ("127.0.0.1".equals(url.getHost())  && "/extractstreamurl".equals(url.getPath())) {
                        finalUrl = "https://streams.example:58052" +  url.getFile();
                    }

                    // Uses the first DIDL item's class id so the stream servlet path matches the
                    // media type.
                    String localStreamUrl = buildStreamUrl(finalUrl, didlItem.getUpnpClassId(), null);
                    if (localStreamUrl == null) {
                        return null;
                    }
                    // The DIDL is XML, so the URL appears with characters such as & escaped;
                    // matching the escaped form is what lets the replacement find it.
                    didl = didl.replace(org.apache.commons.lang3.StringEscapeUtils.escapeXml(streamUri.toString()), org.apache.commons.lang3.StringEscapeUtils.escapeXml(localStreamUrl));

                    // Album art is rewritten the same way but with the fixed class id 102; any
                    // failure here only logs, and the stream result is still returned.
                    String albumArtURI = didlItem.getAlbumArtURI();
                    if (albumArtURI != null) {
                        try {
                            URI artUri = new URI(albumArtURI);

                            path = artUri.getPath();
                            if (path != null && path.startsWith("/proxy/redirectorproxy/")) {
                                pathSegments = path.split("/");

                                if (pathSegments.length != 4) {
                                    logger.warning("redirect or proxy: missing path segments in stream URL: " + path);
                                } else {

                                    decodedUrl = urlDecoder.decodeUrl(pathSegments[3], true);
                                    if (decodedUrl == null) {
                                        logger.warning("redirect or proxy: cannot decode url: " + pathSegments[3]);
                                    } else {
                                        String artUrl = buildStreamUrl(decodedUrl.getUrl(), 102, null);
                                        didl = didl.replace(org.apache.commons.lang3.StringEscapeUtils.escapeXml(albumArtURI), org.apache.commons.lang3.StringEscapeUtils.escapeXml(artUrl));
                                    }
                                }
                            }
                        } catch (URISyntaxException e) {
                            logger.warning("bad URI: " + e);
                        }

                    }
                    streamResource = new StreamResource(localStreamUrl, didl);

                } catch (MalformedURLException e) {
                    logger.warning("invalid url: " + e);
                    return null;
                }

            } else if (GmusicServlet.isGmusicPath(path)) {
                // Requires a non-empty authToken query parameter; the original query string is not
                // carried into the rebuilt URL.
                String authToken = new org.jupnp.http.Query(streamUri.getQuery()).get("authToken");
                if (org.apache.commons.lang3.StringUtils.isEmpty(authToken)) {
                    return null;
                }

                // "/a/b/T/c" splits into "", "a", "b", "T", "c"; segment 3 is the token slot,
                // replaced by the encoded token, and the join restores the leading slash from the
                // empty first part.
                String[] pathSegments = path.split("/");
                if (pathSegments.length != 5) {
                    logger.warning("Google Music: missing path segments in stream URL: " + path);
                    return null;
                }

                try {
                    pathSegments[3] = urlBuilder.encodeToken(authToken);
                } catch (Exception e) {
                    logger.warning("Google Music: failed to encode authToken: " + e);
                    return null;
                }

                path = org.apache.commons.lang3.StringUtils.join(pathSegments, '/');

                String localIp = getRoutableLocalStreamAddress(remoteDevice);
                if (localIp == null) {
                    return null;
                }

                // Locale.ROOT keeps the port digits ASCII in the formatted URL.
                String url = String.format(Locale.ROOT, "http://%s:%d%s", localIp, options.getHttpPort(), options.makeContextPath(path));
                didl = didl.replace(org.apache.commons.lang3.StringEscapeUtils.escapeXml(streamUri.toString()), org.apache.commons.lang3.StringEscapeUtils.escapeXml(url));

                // point every remaining host:port of the original URL in the DIDL to the local web server
                didl = didl.replaceAll(String.format(Locale.ROOT, "%s:%d", streamUri.getHost(), streamUri.getPort()), String.format(Locale.ROOT, "%s:%d", localIp, options.getHttpPort()));

                streamResource = new StreamResource(url, didl);
            }
            return streamResource;
        }

        @Override
        public boolean canTranscodeTo(String mimeType) {
            int ffmpegCapabilities = Main.getInstance().getOptions().getFFMPEGCapabilities();

            if ("audio/mpeg".equals(mimeType))
                return FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.MP3_ENCODER);

            if ("audio/x-flac".equals(mimeType))
                return FlagHelper.hasFlag(ffmpegCapabilities, FFMPEGCapabilities.FLAC_ENCODER);

            return false;
        }
    }

    /**
     * Returns early when a renderer already exists. Otherwise it creates the renderer with the
     * stored room and name, applies eventing, polling interval, gapless and per-service audio
     * quality, restores any saved playlist and track id, and registers the device. Any Throwable
     * is undone through stopOpenHomeRenderer and rethrown as a RuntimeException.
     */
    private void createOpenHomeRenderer(RendererClientDevice rendererDevice) {
        if (rendererDevice.getOpenHomeRenderer() != null) {
            logger.warning("not adding OpenHome renderer: remote device has already one");
            return;
        }

        RemoteDevice srcDevice = rendererDevice.getRemoteDevice();
        String name = srcDevice.getDetails().getFriendlyName();
        RendererDeviceOptions deviceOptions =  rendererDevice.getOptions();
        try {

            OpenHomeRenderer openHomeRenderer = OpenHomeRenderer.create(getUpnpService().getControlPoint(), srcDevice,
                    deviceOptions.getOpenHomeRoom(),  deviceOptions.getOpenHomeName(), Constants.APP_VERSION, new RendererStreamHandler(srcDevice),
                    rendererDevice.getOptions());

            openHomeRenderer.setUseEventing(deviceOptions.getOpenHomeUseEventing());
            openHomeRenderer.setPollingIntervalMs(deviceOptions.getOpenHomeTimeTaskPollingIntervalMs());
            openHomeRenderer.setGapless(deviceOptions.getOpenHomeEnableGapless());
            openHomeRenderer.setAudioQuality("qobuz.com", deviceOptions.getOpenHomeQobuzAudioQuality());
            openHomeRenderer.setAudioQuality("tidalhifi.com", deviceOptions.getOpenHomeTidalAudioQuality());


            // The path comes from the new OpenHome device's UDN, the same key
            // closeOpenHomeRenderer saves under.
            String playlistPath = getOpenHomePlaylistPath(openHomeRenderer.getDevice());
            if (playlistPath != null) {
                if (openHomeRenderer.loadPlaylist(playlistPath, getUpnpService().getRegistry())) {
                    String deviceName = openHomeRenderer.getDevice().getDetails().getFriendlyName();

                    logger.info(String.format("%s: loaded playlist: %s", deviceName, playlistPath));
                    long trackId = rendererDevice.getOptions().getOpenHomeTrackId();
                    // A stored id of -1 is skipped and the loaded playlist keeps its own track.
                    if (trackId != -1) {
                        openHomeRenderer.setTrackId(trackId);
                        logger.info(String.format("%s: track id: %s", deviceName, trackId));
                    }
                }
            }

            // Set before the device is passed to getUpnpService().getRegistry().addDevice so that if that call
            // throws, stopOpenHomeRenderer in the catch block finds the renderer and closes it. A
            // failure before this point leaves nothing set, and the stop returns early.
            rendererDevice.setOpenHomeRenderer(openHomeRenderer);


            getUpnpService().getRegistry().addDevice(openHomeRenderer.getDevice());
            logger.info(String.format("created OpenHome device: %s", openHomeRenderer.getDevice().getDetails().getFriendlyName()));
        } catch (Throwable e) {
            stopOpenHomeRenderer(rendererDevice);

            if (e instanceof org.jupnp.model.ValidationException)
                logger.warning(String.format("%s: could not create OpenHome device: %s: %s", name, e, ((org.jupnp.model.ValidationException) e).getErrors()));
            else
                logger.warning(String.format("%s: could not create OpenHome device: %s", name, e));
            throw new RuntimeException("could not create OpenHome Renderer: " + e.getMessage());
        }

    }

    /**
     * Returns null when no playlist directory is configured, which skips both loading and saving.
     * A device whose UDN identifier is "abc" maps to the absolute path of "abc.dpl" inside that
     * directory.
     */
    private String getOpenHomePlaylistPath(org.jupnp.model.meta.LocalDevice localDevice) {
        File dir = Main.getInstance().getOpenHomePlaylistDir();
        if (dir == null) {
            return null;
        }

        File file = new File(dir, localDevice.getIdentity().getUdn().getIdentifierString() + ".dpl");
        return file.getAbsolutePath();
    }


    @Override
    public void remoteDeviceRemoved(final org.jupnp.registry.Registry registry, final RemoteDevice remoteDevice) {

        serialExecutor.run(new Runnable() {

            @Override
            public void run() {
                // The proxy base class is updated first; the device is then looked up as a media
                // server and, only if absent there, as a renderer, and handling stops at the first
                // match.
                ClientDeviceDiscovery.super.remoteDeviceRemoved(registry, remoteDevice);

                MediaServerClientDevice msdev = mediaServers.remove(remoteDevice);
                if (msdev != null) {
                    removeLocalProxy(msdev);
                    notifyMediaServerListChanged();
                    logger.info(String.format("removed Media Server device: %s", msdev.getFriendlyName()));
                    return;
                }

                RendererClientDevice rdev = renderers.remove(remoteDevice);
                if (rdev != null) {
                    stopOpenHomeRenderer(rdev);
                    notifyRendererListChanged();
                    logger.info(String.format("removed Renderer device: %s", rdev.getFriendlyName()));
                    return;
                }

                logger.warning("could not remove device (not found): " + remoteDevice.getDetails().getFriendlyName());

            }
        });

    }

    /**
     * Sessions without a matching comet session are logged but kept in the list.
     */
    private void notifyMediaServerListChanged() {
        synchronized (cometSessions) {
            for (javax.servlet.http.HttpSession cometSession: cometSessions) {
                net.zschech.gwt.comet.server.CometSession cometSessionImpl = net.zschech.gwt.comet.server.CometServlet.getCometSession(cometSession);
                if (cometSessionImpl != null)
                    CometNotifier.sendCometMessage(cometSessionImpl, "mediaServerListChanged");
                else
                    logger.severe("cannot find comet session");
            }
        }
    }


    private void notifyRendererListChanged() {
        synchronized (cometSessions) {
            for (javax.servlet.http.HttpSession cometSession: cometSessions) {
                net.zschech.gwt.comet.server.CometSession cometSessionImpl = net.zschech.gwt.comet.server.CometServlet.getCometSession(cometSession);
                if (cometSessionImpl != null)
                    CometNotifier.sendCometMessage(cometSessionImpl, "rendererListChanged");
                else
                    logger.severe("cannot find comet session");
            }
        }
    }

    /**
     * Each intercepted action gets its own ActionInterceptor built from the shared urlBuilder and
     * options; false means the service has no action of that name.
     */
    public boolean addActionInterceptor(Service service, String actionName) {
        String name = service.getDevice().getDetails().getFriendlyName();

        org.jupnp.model.meta.Action action = service.getAction(actionName);
        if (action == null) {
            logger.warning(name + ": can't find action " + actionName);
            return false;
        }
        setActionInterceptor(action, new ActionInterceptor(urlBuilder, options));
        return true;
    }
    /**
     * Returns a fixed-size snapshot, so later additions or removals are not reflected in it.
     */
    public List<MediaServerClientDevice> getMediaServers() {
        MediaServerClientDevice[] mdevices = new MediaServerClientDevice[mediaServers.size()];
        return Arrays.asList(mediaServers.values().toArray(mdevices));
    }

    public List getRenderers() {
        return Arrays.asList(renderers.values().toArray());
    }

    /**
     * Linear scan over the current values; null when no id matches.
     */
    public MediaServerClientDevice getMediaServerById(String id) {
        for (MediaServerClientDevice mediaServer: mediaServers.values()) {
            if (mediaServer.getId().equals(id))
                return mediaServer;
        }
        return null;
    }

    public RendererClientDevice getRendererById(String id) {
        for (RendererClientDevice renderer: renderers.values()) {
            if (renderer.getId().equals(id))
                return renderer;
        }
        return null;
    }

    public RendererClientDevice findRendererClientDevice(String id) {
        return getRendererById(id);
    }

    /**
     * Direct map lookup, so it only finds the same device objects the maps were keyed with.
     */
    public MediaServerClientDevice getMediaServerByDevice(org.jupnp.model.meta.Device mediaServerDevice) {
        return mediaServers.get(mediaServerDevice);
    }

    public void addCometSession(javax.servlet.http.HttpSession cometSession) {
        // The contains check keeps a session from being listed twice and so from getting each
        // change message twice.
        if (!cometSessions.contains(cometSession)) {
            cometSessions.add(cometSession);
            logger.info("added comet session: " + cometSession.getId());
        } else
            logger.info("comet session already added: " + cometSession.getId());
    }

    public void removeCometSession(javax.servlet.http.HttpSession cometSession) {
        if (cometSessions.remove(cometSession))
            logger.info("removed comet session: " + cometSession.getId());
    }

    /**
     * An interval of 0 disables the task. The interval, in seconds, is both the first delay and
     * the gap after each pass ends; with 300 the first check runs five minutes after start, and
     * each later one five minutes after the previous pass finishes.
     */
    public void startDiscoveryMaintenance() {
        if (maintenanceExecutor != null) {
            logger.warning("discovery maintenance task already started");
            return;
        }

        if (options.getDiscoveryMaintenanceInterval() == 0) {
            logger.info("discovery maintenance disabled");
            return;
        }
        maintenanceExecutor = Executors.newSingleThreadScheduledExecutor();
        maintenanceExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("Discovery-Maintenance");

                // Unresponsive devices are collected first and removed after the loop, so the
                // registry is not changed while its device collection is being walked.
                List<RemoteDevice> badDevices = new ArrayList<>();
                for (RemoteDevice device: getUpnpService().getRegistry().getRemoteDevices()) {
                    String name = device.getDetails().getFriendlyName();
                    StreamRequestMessage getRequest = new StreamRequestMessage(org.jupnp.model.message.UpnpRequest.Method.GET, device.getIdentity().getDescriptorURL());
                    // A null from the router means no response; any response, whatever its status,
                    // keeps the device.
                    if (getUpnpService().getRouter().send(getRequest) == null) {
                        logger.warning("maintenance: device descriptor retrieval failed, no response: " + name);
                        badDevices.add(device);
                    }
                }

                for (RemoteDevice device: badDevices) {
                    getUpnpService().getRegistry().removeDevice(device);
                    logger.warning("maintenance: removed unresponding device: " + device.getDetails().getFriendlyName());
                }

            }
        }, options.getDiscoveryMaintenanceInterval(), options.getDiscoveryMaintenanceInterval(), TimeUnit.SECONDS);

        logger.info("started discovery maintenance task, interval=" + options.getDiscoveryMaintenanceInterval());
    }

    /**
     * shutdown lets a running pass finish but schedules no more; clearing the field lets
     * startDiscoveryMaintenance create a new executor.
     */
    public void stopDiscoveryMaintenance() {
        if (maintenanceExecutor == null)
        {
            logger.warning("discovery maintenance task already stopped");
            return;
        }
        maintenanceExecutor.shutdown();
        maintenanceExecutor = null;
        logger.info("stoped discovery maintenance task");

    }

}
