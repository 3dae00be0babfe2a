// Stand-in for the UPnP bridge's org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice (the bridge is
// not served): a local device that stands for a remote device, whose actions run on the remote device.
package org.fourthline.cling.bridge.link.proxy;

import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.DeviceType;

public class ProxyLocalDevice extends LocalDevice {
    protected final Endpoint endpoint;
    protected final RemoteDevice remoteDevice;
    private volatile boolean advertising;

    public ProxyLocalDevice(Endpoint endpoint, RemoteDevice remoteDevice, DeviceIdentity identity, DeviceType type,
                            DeviceDetails details, LocalService[] services, ProxyLocalDevice[] embeddedDevices) throws ValidationException {
        super(identity, type, details, new Icon[0], services, embeddedDevices);
        this.endpoint = endpoint;
        this.remoteDevice = remoteDevice;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void setAdvertising(boolean advertising) {
        this.advertising = advertising;
    }
}
