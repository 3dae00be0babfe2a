package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;

/**
 * A media server found on the LAN, with its settings and the local proxy device published for it
 * when its settings ask for one.
 */
public class MediaServerClientDevice extends ClientDevice {
    private final MediaServerDeviceOptions _options;
    private LocalDevice _localProxyDevice;

    public MediaServerClientDevice(RemoteDevice remoteDevice) {
        super(remoteDevice);

        _options = Main.getInstance().getOptions().getMediaServerDeviceOptions(remoteDevice);
        _options.getPropertyChangeSupport().addPropertyChangeListener(this);
    }

    public MediaServerDeviceOptions getOptions() {
        return _options;
    }

    public LocalDevice getLocalProxyDevice() {
        return _localProxyDevice;
    }

    public void setLocalProxyDevice(LocalDevice localProxyDevice) {
        _localProxyDevice = localProxyDevice;
    }
}
