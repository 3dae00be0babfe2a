package com.evvera.upnp.utils;

import java.util.List;
import java.util.logging.Logger;

import org.jupnp.model.ValidationError;
import org.jupnp.model.meta.Device;

public class UpnpUtils {
    private static final Logger log = Logger.getLogger(UpnpUtils.class.getName());

    /**
     * Checks a discovered device (and its embedded devices) before it is used: what does not
     * validate is logged with the device's name, so that a faulty device can be told apart.
     */
    public static void normalizeDevice(Device device) {
        List<ValidationError> errors = device.validate();
        if (!errors.isEmpty()) {
            String name = device.getDetails() != null ? device.getDetails().getFriendlyName() : String.valueOf(device.getIdentity());
            for (ValidationError error : errors) {
                log.warning(String.format("%s: %s", name, error));
            }
        }
    }
}
