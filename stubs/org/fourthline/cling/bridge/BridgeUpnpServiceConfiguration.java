// Stand-in for the UPnP bridge's configuration (the bridge is not served): gives the combined
// descriptor binder that reads a proxy device's descriptor.
package org.fourthline.cling.bridge;

import org.fourthline.cling.bridge.link.proxy.CombinedDescriptorBinder;

public class BridgeUpnpServiceConfiguration {
    protected final CombinedDescriptorBinder combinedDescriptorBinder;

    public BridgeUpnpServiceConfiguration(BridgeUpnpService bridgeUpnpService) {
        this.combinedDescriptorBinder = new CombinedDescriptorBinder(bridgeUpnpService);
    }

    public CombinedDescriptorBinder getCombinedDescriptorBinder() {
        return combinedDescriptorBinder;
    }
}
