package com.evvera.upnp.stream;

/**
 * A stream to hand a renderer: its URL and the DIDL-Lite metadata that goes with it.
 */
public class StreamResource {

	private final String url;
	private final String metadata;

	public StreamResource(String url, String metadata) {
		this.url = url;
		this.metadata = metadata;
	}

	public String getUrl() {
		return url;
	}

	public String getMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return url;
	}
}
