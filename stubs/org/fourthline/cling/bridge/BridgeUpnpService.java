// Stand-in for the UPnP bridge's org.fourthline.cling.bridge.BridgeUpnpService (the bridge is not
// served): the bridge's view of the program's UPnP service (registry, control point, router,
// configuration with the combined descriptor binder), and the action interceptors that the
// discovery sets on remote actions (jUPnP's Action has no interceptor hook), read by the proxy
// devices that run those actions.
package org.fourthline.cling.bridge;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.jupnp.UpnpService;
import org.fourthline.cling.bridge.link.proxy.ProxyActionInterceptor;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.registry.Registry;
import org.jupnp.transport.NetworkRouter;

public class BridgeUpnpService {
    private static final Logger log = Logger.getLogger(BridgeUpnpService.class.getName());

    protected final UpnpService upnpService;
    protected final URL localBaseURL;
    protected final BridgeUpnpServiceConfiguration configuration;
    protected final Map<Action<?>, ProxyActionInterceptor> actionInterceptors = new ConcurrentHashMap<>();

    // localBaseURL: where the bridge's resources are served (the program's HTTP server)
    public BridgeUpnpService(UpnpService upnpService, URL localBaseURL) {
        this.upnpService = upnpService;
        this.localBaseURL = localBaseURL;
        this.configuration = new BridgeUpnpServiceConfiguration(this);
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public BridgeUpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    public ControlPoint getControlPoint() {
        return upnpService.getControlPoint();
    }

    public NetworkRouter getRouter() {
        return (NetworkRouter) upnpService.getRouter();
    }

    public void setActionInterceptor(Action<?> action, ProxyActionInterceptor interceptor) {
        actionInterceptors.put(action, interceptor);
    }

    // null when the action has none
    public ProxyActionInterceptor getActionInterceptor(Action<?> action) {
        return actionInterceptors.get(action);
    }

    // removes the proxy devices of the bridge; the UPnP service itself is stopped by its owner
    public void shutdown() {
        log.info("shutting down the bridge");
        for (LocalDevice device : upnpService.getRegistry().getLocalDevices()) {
            if (device instanceof org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice) {
                upnpService.getRegistry().removeDevice(device);
            }
        }
        actionInterceptors.clear();
    }
}
