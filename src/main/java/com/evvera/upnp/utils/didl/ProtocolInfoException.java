/*
 * Checked exception that ProtocolInfo throws for a null protocolInfo or one without four fields.
 */
package com.evvera.upnp.utils.didl;

public class ProtocolInfoException extends Exception {

	public ProtocolInfoException(String message) {
		super(message);
	}
}
