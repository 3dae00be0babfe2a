/*
 * Wraps a discovered remote UPnP device, exposing its UDN, friendly name and icon URL.
 * Property-change events it receives are re-fired to listeners registered on its own
 * PropertyChangeSupport. Identity rests on the wrapped device, since equals and hashCode delegate
 * to it. The no-argument constructor leaves the device null, and getId, getUDN, getFriendlyName,
 * equals and hashCode all read it.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.upnp.utils.DeviceUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;

public class ClientDevice implements PropertyChangeListener {
    private static final Logger log = Logger.getLogger(ClientDevice.class.getName());
    protected final RemoteDevice _remoteDevice;
    protected final PropertyChangeSupport _propertyChangeSupport;
    private String _iconURL;

    public ClientDevice() {
        _remoteDevice = null;
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public ClientDevice(RemoteDevice remoteDevice) {
        _remoteDevice = remoteDevice;
        _propertyChangeSupport = new PropertyChangeSupport(this);
        // The icon URL is computed once here. Later changes to the device's icons are not picked
        // up.
        _iconURL = DeviceUtils.getIconURL(remoteDevice);
    }

    public String getId() {
        return _remoteDevice.getIdentity().getUdn().getIdentifierString();
    }

    public Integer getVersion() {
        // Returns 0 for every instance of this class.
        return 0;
    }

    public RemoteDevice getRemoteDevice() {
        return _remoteDevice;
    }

    public String getIconURL() {
        return _iconURL;
    }

    public String getFriendlyName() {
        return _remoteDevice.getDetails().getFriendlyName();
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        log.fine(String.format("%s got property change name: %s, newValue: %s", getClass().getName(), evt.getPropertyName(), evt.getNewValue()));
        _propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a ClientDevice and a RendererClientDevice wrapping
        // the same device are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        ClientDevice that = (ClientDevice) o;

        if (!_remoteDevice.equals(that.getRemoteDevice())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return _remoteDevice.hashCode();
    }

    public String getUDN() {
        return getId();
    }
}
