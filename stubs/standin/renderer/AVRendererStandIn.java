// Stand-in for a UPnP AV renderer on the LAN (a host that cannot be had here): a plain jUPnP device
// with AVTransport, RenderingControl and ConnectionManager that keeps its state (URI, next URI,
// transport state, position advancing while playing, volume, mute), sends LastChange events, and
// starts on its own from main.
package standin.renderer;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvera.upnp.openhome.impl.renderer.AVRendererControl;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlErrorCode;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class AVRendererStandIn {
    private static final Logger log = Logger.getLogger(AVRendererStandIn.class.getName());

    /** Length of a track whose metadata gives no duration, in seconds. */
    public static long defaultDurationSeconds = Long.getLong("standin.duration", 300);

    /**
     * The renderer's state, one instance (InstanceID 0). The position advances with the clock
     * while PLAYING; at the end of the track the next URI (if set) plays, else the renderer stops.
     */
    public static class State {
        String uri = "";
        String metadata = "";
        String nextUri = "";
        String nextMetadata = "";
        TransportState state = TransportState.NO_MEDIA_PRESENT;
        long durationMs = 0;
        long positionMs = 0;
        long playingSince = 0;
        int volume = 20;
        boolean mute = false;
        int trackChanges = 0;

        /**
         * The position is derived from the wall clock alone; the URI is never fetched or played,
         * unlike a renderer, which would report how far it has actually played the stream.
         */
        synchronized void advance() {
            if (state != TransportState.PLAYING)
                return;
            long now = System.currentTimeMillis();
            positionMs += now - playingSince;
            playingSince = now;
            if (durationMs > 0 && positionMs >= durationMs) {
                if (!nextUri.isEmpty()) {
                    log.info("end of track, next: " + nextUri);
                    setUri(nextUri, nextMetadata);
                    nextUri = "";
                    nextMetadata = "";
                    state = TransportState.PLAYING;
                    playingSince = now;
                } else {
                    log.info("end of track: " + uri);
                    positionMs = 0;
                    state = TransportState.STOPPED;
                }
            }
        }

        synchronized void setUri(String u, String m) {
            uri = u == null ? "" : u;
            metadata = m == null ? "" : m;
            durationMs = parseDurationMs(metadata);
            positionMs = 0;
            playingSince = System.currentTimeMillis();
            trackChanges++;
        }

        public synchronized String getUri() { advance(); return uri; }
        public synchronized String getMetadata() { return metadata; }
        public synchronized String getNextUri() { return nextUri; }
        public synchronized TransportState getState() { advance(); return state; }
        public synchronized long getPositionSeconds() { advance(); return positionMs / 1000; }
        public synchronized int getVolume() { return volume; }
        public synchronized boolean isMute() { return mute; }
    }

    static final Pattern DURATION = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)(?:\\.\\d+)?\"");

    static long parseDurationMs(String metadata) {
        Matcher m = DURATION.matcher(metadata == null ? "" : metadata);
        if (m.find())
            return 1000L * (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3)));
        return defaultDurationSeconds * 1000;
    }

    static String time(long ms) {
        return ModelUtil.toTimeString(ms / 1000);
    }

    public static class AVTransport extends AbstractAVTransportService {
        final State s;

        public AVTransport(LastChange lastChange, State s) {
            super(lastChange);
            this.s = s;
        }

        private void check(UnsignedIntegerFourBytes id) throws AVTransportException {
            if (id.getValue() != 0)
                throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) throws AVTransportException {
            check(id);
            synchronized (s) {
                log.info("SetAVTransportURI: " + uri);
                s.setUri(uri, metadata);
                s.nextUri = "";
                s.nextMetadata = "";
                s.state = uri == null || uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED;
            }
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) throws AVTransportException {
            check(id);
            synchronized (s) {
                log.info("SetNextAVTransportURI: " + uri);
                s.nextUri = uri == null ? "" : uri;
                s.nextMetadata = metadata == null ? "" : metadata;
            }
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            synchronized (s) {
                s.advance();
                return new MediaInfo(s.uri, s.metadata, s.nextUri, s.nextMetadata, new UnsignedIntegerFourBytes(s.uri.isEmpty() ? 0 : 1),
                        time(s.durationMs), StorageMedium.NETWORK);
            }
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            return new TransportInfo(s.getState());
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            synchronized (s) {
                s.advance();
                return new PositionInfo(s.uri.isEmpty() ? 0 : 1, time(s.durationMs), s.metadata, s.uri,
                        time(s.positionMs), time(s.positionMs), Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            synchronized (s) {
                log.info("Stop");
                s.advance();
                if (s.state != TransportState.NO_MEDIA_PRESENT)
                    s.state = TransportState.STOPPED;
                s.positionMs = 0;
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
            check(id);
            synchronized (s) {
                log.info("Play");
                if (s.uri.isEmpty())
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
                s.advance();
                if (s.state != TransportState.PLAYING) {
                    s.state = TransportState.PLAYING;
                    s.playingSince = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            synchronized (s) {
                log.info("Pause");
                s.advance();
                if (s.state != TransportState.PLAYING)
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "not playing");
                s.state = TransportState.PAUSED_PLAYBACK;
            }
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no recording");
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
            check(id);
            SeekMode mode = SeekMode.valueOrExceptionOf(unit);
            if (mode != SeekMode.REL_TIME && mode != SeekMode.ABS_TIME)
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            long ms;
            try {
                ms = 1000 * ModelUtil.fromTimeString(target.replaceAll("\\.\\d+$", ""));
            } catch (RuntimeException e) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            }
            synchronized (s) {
                log.info("Seek: " + target);
                s.advance();
                if (s.uri.isEmpty() || (s.durationMs > 0 && ms > s.durationMs))
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
                s.positionMs = ms;
                s.playingSince = System.currentTimeMillis();
            }
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            synchronized (s) {
                log.info("Next");
                if (s.nextUri.isEmpty())
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no next track");
                s.setUri(s.nextUri, s.nextMetadata);
                s.nextUri = "";
                s.nextMetadata = "";
            }
        }

        /**
         * Only restarts the current track at zero and keeps no track history, whereas Previous on
         * an AVTransport moves to the previous track.
         */
        @Override
        public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
            check(id);
            synchronized (s) {
                s.positionMs = 0;
                s.playingSince = System.currentTimeMillis();
            }
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
            check(id);
            if (!"NORMAL".equals(mode))
                throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, mode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, mode);
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) throws Exception {
            switch (s.getState()) {
                case PLAYING:
                    return new TransportAction[] {TransportAction.Stop, TransportAction.Pause, TransportAction.Seek, TransportAction.Next};
                case PAUSED_PLAYBACK:
                    return new TransportAction[] {TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
                case STOPPED:
                    return new TransportAction[] {TransportAction.Play, TransportAction.Seek};
                default:
                    return new TransportAction[0];
            }
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {new UnsignedIntegerFourBytes(0)};
        }
    }

    public static class RenderingControl extends AbstractAudioRenderingControl {
        final State s;

        public RenderingControl(LastChange lastChange, State s) {
            super(lastChange);
            this.s = s;
        }

        private void check(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
            if (id.getValue() != 0)
                throw new RenderingControlException(RenderingControlErrorCode.INVALID_INSTANCE_ID);
            if (getChannel(channel) != Channel.Master)
                throw new RenderingControlException(RenderingControlErrorCode.INVALID_INSTANCE_ID, "channel " + channel);
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
            check(id, channel);
            return s.isMute();
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) throws RenderingControlException {
            check(id, channel);
            log.info("SetMute: " + mute);
            synchronized (s) {
                s.mute = mute;
            }
            getLastChange().setEventedValue(0, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
            check(id, channel);
            return new UnsignedIntegerTwoBytes(s.getVolume());
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume) throws RenderingControlException {
            check(id, channel);
            int v = volume.getValue().intValue();
            if (v > 100)
                throw new RenderingControlException(RenderingControlErrorCode.INVALID_INSTANCE_ID, "volume above 100");
            log.info("SetVolume: " + v);
            synchronized (s) {
                s.volume = v;
            }
            getLastChange().setEventedValue(0, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, v)));
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] {Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {new UnsignedIntegerFourBytes(0)};
        }
    }

    public final State state = new State();
    public final LocalDevice device;
    final LastChangeAwareServiceManager<AVTransport> avTransportManager;
    final LastChangeAwareServiceManager<RenderingControl> renderingControlManager;
    private volatile Thread ticker;

    @SuppressWarnings("unchecked")
    public AVRendererStandIn(String friendlyName, UDN udn) throws ValidationException {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();

        final LastChange avLastChange = new LastChange(AVRendererControl.avTransportParser());
        LocalService<AVTransport> avService = binder.read(AbstractAVTransportService.class);
        avTransportManager = new LastChangeAwareServiceManager<AVTransport>(avService, AVRendererControl.avTransportParser()) {
            @Override
            protected AVTransport createServiceInstance() {
                return new AVTransport(avLastChange, state);
            }
        };
        avService.setManager(avTransportManager);

        final LastChange rcLastChange = new LastChange(AVRendererControl.renderingControlParser());
        LocalService<RenderingControl> rcService = binder.read(AbstractAudioRenderingControl.class);
        renderingControlManager = new LastChangeAwareServiceManager<RenderingControl>(rcService, AVRendererControl.renderingControlParser()) {
            @Override
            protected RenderingControl createServiceInstance() {
                return new RenderingControl(rcLastChange, state);
            }
        };
        rcService.setManager(renderingControlManager);

        LocalService<ConnectionManagerService> cmService = binder.read(ConnectionManagerService.class);
        final ProtocolInfos sink = new ProtocolInfos("http-get:*:audio/mpeg:*,http-get:*:audio/flac:*,http-get:*:audio/x-flac:*,http-get:*:audio/wav:*,http-get:*:audio/L16:*,http-get:*:*:*");
        cmService.setManager(new DefaultServiceManager<ConnectionManagerService>(cmService, ConnectionManagerService.class) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(), sink);
            }
        });

        device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"), new ModelDetails("AV renderer stand-in", "UPnP AV renderer that keeps its state", "1")),
                new LocalService[] {avService, rcService, cmService});
    }

    /**
     * Advances the position, and sends the changes of the AVTransport state as LastChange events
     * (RenderingControl's too) every 200 ms.
     */
    public void startTicker() {
        ticker = new Thread(new Runnable() {
            TransportState lastState;
            String lastUri;

            @Override
            public void run() {
                while (ticker == Thread.currentThread()) {
                    try {
                        Thread.sleep(200);
                        TransportState st;
                        String uri;
                        synchronized (state) {
                            state.advance();
                            st = state.state;
                            uri = state.uri;
                        }
                        AVTransport av = avTransportManager.getImplementation();
                        if (st != lastState || !uri.equals(lastUri)) {
                            av.getLastChange().setEventedValue(0,
                                    new AVTransportVariable.TransportState(st),
                                    new AVTransportVariable.CurrentTrackURI(new java.net.URI(uri)),
                                    new AVTransportVariable.AVTransportURI(new java.net.URI(uri)));
                            lastState = st;
                            lastUri = uri;
                        }
                        avTransportManager.fireLastChange();
                        renderingControlManager.fireLastChange();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        log.warning("ticker: " + e);
                    }
                }
            }
        }, "renderer-stand-in-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    public void stopTicker() {
        ticker = null;
    }

    public static UpnpService startUpnpService() {
        UpnpService upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration() {
            @Override
            public StreamClient createStreamClient() {
                return new org.jupnp.transport.impl.apache.StreamClientImpl(new org.jupnp.transport.impl.apache.StreamClientConfigurationImpl());
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new org.jupnp.transport.impl.StreamServerImpl(new org.jupnp.transport.impl.StreamServerConfigurationImpl(networkAddressFactory.getStreamListenPort()));
            }
        });
        upnpService.startup();
        return upnpService;
    }

    /**
     * usage: AVRendererStandIn [friendly name [udn]]; runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Stand-in Renderer";
        UDN udn = args.length > 1 ? UDN.valueOf(args[1]) : UDN.uniqueSystemIdentifier(name);
        UpnpService upnpService = startUpnpService();
        AVRendererStandIn renderer = new AVRendererStandIn(name, udn);
        renderer.startTicker();
        upnpService.getRegistry().addDevice(renderer.device);
        log.info("AV renderer stand-in up: " + name + " " + udn);
        Runtime.getRuntime().addShutdownHook(new Thread(upnpService::shutdown));
        Thread.currentThread().join();
    }

}
