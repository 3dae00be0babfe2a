/*
 * Brings the server's network side up and down around a shared UPnP service. start builds the
 * bridge service on the LAN base URL, registers device discovery on the registry and replays
 * devices already known, and then starts the HTTP server. When a gateway service is passed in,
 * start also asks it to map the HTTP port. Only mappings the gateway confirms are recorded, and
 * shutdown deletes those when asked. One stream URL builder is shared by discovery and the HTTP
 * server. The getters and comet-session methods use fields that start sets.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.DefaultMediaServerContext;
import com.evvera.common.utils.MediaServerContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.jupnp.UpnpService;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.support.igd.callback.PortMappingAdd;
import org.jupnp.support.igd.callback.PortMappingDelete;
import org.jupnp.support.model.PortMapping;

/**
 * The program's services on top of the UPnP stack: the bridge service, the discovery of renderers and
 * media servers, the HTTP server, and the port mapping of the HTTP port on the internet gateway.
 */
public class UpnpBridge {
    private static final Logger log = Logger.getLogger(UpnpBridge.class.getName());

    private final UpnpService _upnpService;
    private BridgeUpnpService _bridgeUpnpService;
    private ClientDeviceDiscovery _discovery;
    private MediaHttpServer _httpServer;
    /**
     * One instance handed to both ClientDeviceDiscovery and MediaHttpServer.
     */
    private final MediaServerContext _streamUrlBuilder = new DefaultMediaServerContext();

    private Service _igdService;
    private final List<PortMapping> _portMappings = new ArrayList<>();

    public UpnpBridge(UpnpService upnpService) {
        _upnpService = upnpService;
    }

    public void start(Options options, Service igdService) {
        try {
            URL localBaseURL = new URL(String.format(Locale.ROOT, "http://%s:%d%s", options.getLANIPAddress(), options.getHttpPort(), options.makeContextPath("/")));
            _bridgeUpnpService = new BridgeUpnpService(_upnpService, localBaseURL);

            _discovery = new ClientDeviceDiscovery(_bridgeUpnpService, options, _streamUrlBuilder);
            // The listener is added before the replay below, so a device that appears between the
            // two steps is still reported.
            _upnpService.getRegistry().addListener(_discovery);
            // devices found before the discovery listens
            for (RemoteDevice device : _upnpService.getRegistry().getRemoteDevices()) {
                _discovery.remoteDeviceAdded(_upnpService.getRegistry(), device);
            }

            _httpServer = new MediaHttpServer(options, _bridgeUpnpService, _streamUrlBuilder);
            _httpServer.startConnectors();
            log.info(String.format(Locale.ROOT, "HTTP server started on port %d", options.getHttpPort()));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("cannot start the bridge: " + e, e);
        }

        // Placed after the try, so a start that failed never reaches it.
        _discovery.startDiscoveryMaintenance();

        if (igdService != null) {
            _igdService = igdService;
            // The HTTP port is used as both the external and the internal port, mapped over TCP to
            // the LAN address.
            addPortMapping(new PortMapping(options.getHttpPort(), options.getLANIPAddress(), PortMapping.Protocol.TCP, "media server HTTP"));
        }
    }

    private void addPortMapping(final PortMapping portMapping) {
        log.info(String.format(Locale.ROOT, "asking IGD to map port %s to %s:%s", portMapping.getExternalPort(), portMapping.getInternalClient(), portMapping.getInternalPort()));
        new PortMappingAdd(_igdService, _upnpService.getControlPoint(), portMapping) {
            @Override
            public void success(ActionInvocation invocation) {
                log.info("port mapping added: " + portMapping);
                // Only confirmed mappings are recorded, under the same monitor that shutdown uses
                // to copy and clear the list.
                synchronized (_portMappings) {
                    _portMappings.add(portMapping);
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                log.warning("port mapping failed: " + portMapping + ": " + defaultMsg);
            }
        }.run();
    }

    // removePortMappings: take back the port mappings made at start
    public void shutdown(boolean removePortMappings) {
        // Stops the periodic check before any mapping or the server is taken down.
        if (_discovery != null) {
            _discovery.stopDiscoveryMaintenance();
        }

        if (removePortMappings && _igdService != null) {
            List<PortMapping> portMappings;
            // Copies and clears under the lock, so the delete requests below are sent without
            // holding it and no mapping is deleted twice.
            synchronized (_portMappings) {
                portMappings = new ArrayList<>(_portMappings);
                _portMappings.clear();
            }
            for (final PortMapping portMapping : portMappings) {
                new PortMappingDelete(_igdService, _upnpService.getControlPoint(), portMapping) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        log.info("port mapping removed: " + portMapping);
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        log.warning("cannot remove port mapping: " + portMapping + ": " + defaultMsg);
                    }
                }.run();
            }
        }

        if (_httpServer != null) {
            try {
                _httpServer.stop();
                log.info("HTTP server stopped");
            } catch (Exception e) {
                log.warning("cannot stop the HTTP server: " + e);
            }
        } else if (_bridgeUpnpService != null) {
            _bridgeUpnpService.shutdown();
        }
    }

    public MediaHttpServer getHttpServer() {
        return _httpServer;
    }

    public ClientDeviceDiscovery getDeviceDiscovery() {
        return _discovery;
    }

    public MediaServerContext getStreamUrlBuilder() {
        return _streamUrlBuilder;
    }

    public void addCometSession(HttpSession session) {
        // _discovery is set only by start, so calling this earlier throws NullPointerException.
        _discovery.addCometSession(session);
    }

    public void removeCometSession(HttpSession session) {
        _discovery.removeCometSession(session);
    }
}
