package com.evvera.upnp.openhome.playlist;

/**
 * One track of PlaylistManager's playlist: its id, its position (kept up to date by the manager),
 * the URI to play and the DIDL-Lite metadata a control point inserted with it.
 */
public class PlaylistItem {

	private final long id;
	private int index;
	private final String uri;
	private final String metadata;

	public PlaylistItem(long id, int index, String uri, String metadata) {
		this.id = id;
		this.index = index;
		this.uri = uri;
		this.metadata = metadata;
	}

	public long getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getUri() {
		return uri;
	}

	public String getMetadata() {
		return metadata;
	}
}
