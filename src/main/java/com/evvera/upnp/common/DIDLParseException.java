package com.evvera.upnp.common;

import org.jupnp.model.meta.Device;

/**
 * A device answered an action with DIDL-Lite that cannot be parsed. The message names the device
 * and the action and carries the cause and the DIDL text.
 */
public class DIDLParseException extends Exception {

	public DIDLParseException(Device device, Exception cause, String action, String didl) {
		super(String.format("%s: %s: cannot parse DIDL: %s: %s", device.getDetails().getFriendlyName(), action, cause, didl), cause);
	}
}
