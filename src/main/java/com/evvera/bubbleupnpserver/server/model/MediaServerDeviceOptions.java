/*
 * Settings of one media server, saved as a mediaServer element; the proxy flag reads false when
 * the file lacks it, and changing it notifies the listeners.
 */
package com.evvera.bubbleupnpserver.server.model;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "mediaServer")
public class MediaServerDeviceOptions extends DeviceOptions {
    @Element(required = false)
    private boolean isProxyfied = false;

    public MediaServerDeviceOptions() {
    }

    public MediaServerDeviceOptions(Device device) {
        super(device);
    }

    public boolean getIsProxyfied() {
        return isProxyfied;
    }

    public void setIsProxyfied(boolean isProxyfied) {
        // Listeners are told before the field changes, so getIsProxyfied still returns the old
        // value inside their handlers.
        firePropertyChange("MediaServerProxyfied", isProxyfied);
        this.isProxyfied = isProxyfied;
    }
}
