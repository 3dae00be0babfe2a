// Stand-in for the UPnP bridge's org.fourthline.cling.bridge.link.proxy.ProxyDiscovery (the bridge is
// not served): a registry listener of the bridge that gives the descriptor of a proxy for a remote
// device and keeps the action interceptors where the proxies read them.
package org.fourthline.cling.bridge.link.proxy;

import java.util.logging.Logger;

import org.jupnp.UpnpServiceConfiguration;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;

public class ProxyDiscovery extends DefaultRegistryListener {
    private static final Logger log = Logger.getLogger(ProxyDiscovery.class.getName());

    protected final BridgeUpnpService upnpService;

    public ProxyDiscovery(BridgeUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public BridgeUpnpService getUpnpService() {
        return upnpService;
    }

    // the proxy of a remote action runs the interceptor after the action
    public void setActionInterceptor(Action<?> action, ProxyActionInterceptor interceptor) {
        upnpService.setActionInterceptor(action, interceptor);
    }

    /**
     * The device descriptor of the remote device of that UDN, which the combined descriptor binder
     * reads into a proxy device; null when the device is not (or no longer) in the registry.
     */
    protected String getProxyDeviceDescriptor(String udn, String path) {
        RemoteDevice device = upnpService.getRegistry().getRemoteDevice(new UDN(udn), true);
        if (device == null) {
            log.warning("no remote device for proxy: " + udn);
            return null;
        }
        UpnpServiceConfiguration configuration = upnpService.getUpnpService().getConfiguration();
        try {
            return configuration.getDeviceDescriptorBinderUDA10().generate(device, new RemoteClientInfo(), configuration.getNamespace());
        } catch (Exception e) {
            log.warning(String.format("cannot make the %s descriptor of %s: %s", path, udn, e));
            return null;
        }
    }
}
