package com.evvera.upnp.linn;

import com.evvera.upnp.playback.PlaybackListener;

/**
 * A service that reports playback to a listener; the one of the current source gets the events
 * of the services that have no listener of their own.
 */
public interface ListenerHolder {

	PlaybackListener getListener();
}
