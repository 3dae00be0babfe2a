/*
 * Adds renderer behaviour to the client device. Construction fetches this renderer's stored
 * options and registers as their listener. Each option change is pushed to the attached OpenHome
 * renderer, then re-fired through the base class. The renderer is attached later through
 * setOpenHomeRenderer; until then, changes are only relayed.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.impl.renderer.OpenHomeRenderer;

import java.beans.PropertyChangeEvent;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;

public class RendererClientDevice extends ClientDevice {
    private static final Logger log = Logger.getLogger(RendererClientDevice.class.getName());

    public static RendererClientDevice findRendererClientDevice(String clientId) {
        // Looks the device up through the running application's bridge device discovery, keyed by
        // client id.
        return Main.getInstance().getBridge().getDeviceDiscovery().findRendererClientDevice(clientId);
    }

    private RendererDeviceOptions _options;
    private OpenHomeDevice _openHomeRenderer;
    private int _version;

    public RendererClientDevice(RemoteDevice remoteDevice) {
        super(remoteDevice);

        _options = Main.getInstance().getOptions().getRendererDeviceOptions(remoteDevice);
        // Registering here makes every option setter that fires an event reach propertyChange
        // below.
        _options.getPropertyChangeSupport().addPropertyChangeListener(this);
    }

    public RendererDeviceOptions getOptions() {
        return _options;
    }


    public void setOpenHomeRenderer(OpenHomeDevice openHomeRenderer) {
        _openHomeRenderer = openHomeRenderer;
    }

    public OpenHomeDevice getOpenHomeRenderer() {
        return _openHomeRenderer;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (_openHomeRenderer != null) {
            if (evt.getPropertyName().equals("OpenHomeRoom")) {
                _openHomeRenderer.setRoom((String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeName")) {
                _openHomeRenderer.setName((String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeEnableGapless")) {
                ((OpenHomeRenderer) _openHomeRenderer).setGapless((Boolean) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeQobuzAudioQuality")) {
                _openHomeRenderer.setAudioQuality("qobuz.com", (String) evt.getNewValue());
            } else if (evt.getPropertyName().equals("OpenHomeTidalAudioQuality")) {
                _openHomeRenderer.setAudioQuality("tidalhifi.com", (String) evt.getNewValue());
            }
        }
        // Runs whether or not a renderer is attached, so UI listeners still see every change.
        super.propertyChange(evt);
    }


    public boolean isGaplessSupported() {
        // Returns false with no renderer attached. Otherwise it asks the renderer, which must be
        // an OpenHomeRenderer.
        return _openHomeRenderer != null && ((OpenHomeRenderer) _openHomeRenderer).isGapless();
    }
}
