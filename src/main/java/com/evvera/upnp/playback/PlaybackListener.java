package com.evvera.upnp.playback;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;

/**
 * Receives what a renderer's playback services report: transport state, current track and the
 * playlist.
 */
public interface PlaybackListener {

	enum State {
		Playing, Paused, Stopped, Transitioning, Unknown
	}

	void onStateChanged(State state);

	void onTrackIdChanged(long id);

	void onTrackChanged(DIDLItem item);

	void onItemsChanged(List<DIDLItem> items);

	void onPlaylistChanged(List<DIDLItem> items);
}
