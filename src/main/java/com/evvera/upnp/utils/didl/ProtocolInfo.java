package com.evvera.upnp.utils.didl;

/**
 * A UPnP protocolInfo string, protocol:network:contentFormat:additionalInfo (for example
 * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3"). The fourth field may itself hold colons.
 */
public class ProtocolInfo {

	private final String _mimeType;

	public ProtocolInfo(String protocolInfo) throws ProtocolInfoException {
		if (protocolInfo == null)
			throw new ProtocolInfoException("null protocolInfo");

		String[] fields = protocolInfo.trim().split(":", 4);
		if (fields.length != 4)
			throw new ProtocolInfoException("protocolInfo must have 4 fields: " + protocolInfo);

		_mimeType = fields[2];
	}

	/**
	 * The third field as given, parameters included (audio/L16;rate=44100;channels=2).
	 */
	public String getMimeType() {
		return _mimeType;
	}
}
