package com.evvera.bubbleupnpserver.server.model;

import java.beans.PropertyChangeSupport;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Element;

/**
 * The settings of one device, saved by UDN in the settings file; a change of a setting is sent to
 * the property change listeners.
 */
public class DeviceOptions {
    @Element(required = false)
    private String udn;

    @Element(required = false)
    private String friendlyName;

    protected transient Device _device;
    private final transient PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

    public DeviceOptions() {
    }

    public DeviceOptions(Device device) {
        setDevice(device);
    }

    // the device that the settings belong to, set again when it is discovered after a start
    public void setDevice(Device device) {
        _device = device;
        udn = device.getIdentity().getUdn().getIdentifierString();
        friendlyName = device.getDetails().getFriendlyName();
    }

    public Device getDevice() {
        return _device;
    }

    public String getUdn() {
        return udn;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    protected void firePropertyChange(String propertyName, Object newValue) {
        _propertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }
}
