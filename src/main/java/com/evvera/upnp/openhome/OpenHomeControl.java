package com.evvera.upnp.openhome;

import com.evvera.upnp.openhome.service.CredentialsService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Backend the OpenHome services call to read and drive playback, volume, standby and credentials.
 */
public interface OpenHomeControl {
	public interface VolumeListener {
		public void onVolumeChanged(long newVolume);
		public void onMuteChanged(boolean newMuteValue);
	}

	public interface TransportListener {
		public void onPausedChanged(boolean paused);
		public void onStoppedChanged(boolean stopped);
		
		public void onTrackAdvance();
	}
	
	/**
	 * Position listeners also receive length changes; PlayingLengthListener is the length-only
	 * variant.
	 */
	public interface PlayingPositionListener {
		public void onPlayingPositionChanged(long seconds);
		public void onPlayingLengthChanged(long seconds);
	}
	
	public interface PlayingLengthListener {
		public void onPlayingLengthChanged(long seconds);
	}
	
	public interface MetadataListener {
		public void onMetadataChanged(String uri, String metadata);
	}
	
	public abstract void refresh();

	public long getPlayingPosition();
	
	public long getPlayingLength();

	/**
	 * Position and length are in seconds, matching the listener callbacks.
	 */
	public void setPlayingPosition(long seconds) throws org.jupnp.model.action.ActionException;
	
	public boolean isPlaying();
	
	public void setMuted(boolean mute) throws org.jupnp.model.action.ActionException;
	
	public String getStatus();
	
	/**
	 * Unlike the other transport commands, pausing also declares IOException and
	 * XmlPullParserException.
	 */
	public void setPaused(boolean pause) throws IOException, org.jupnp.model.action.ActionException, XmlPullParserException;

	public void play() throws org.jupnp.model.action.ActionException;
	
	public void stop() throws org.jupnp.model.action.ActionException;

	public void setVolume(long newVolume) throws org.jupnp.model.action.ActionException;

	public void setCredentials(String provider, String password);

	public void setProductName(String room, String name);

	/**
	 * Add a volume listener.<br>
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public void addVolumeListener(VolumeListener listener);

	public void addTransportListener(TransportListener transportListener);
	
	public void addPositionListener(PlayingPositionListener positionListener);
	
	public void addPlayingLengthListener(PlayingLengthListener playingLengthListener);
	
	public void addMetadataListener(MetadataListener metadataListener);


	public void setStandby(boolean standby);
	
	public boolean isStandby();

	public void setCredentialsService(CredentialsService impl);

	/**
	 * Loads a track (its URI and DIDL-Lite metadata) into the renderer; play() starts it.
	 */
	public void setTrack(String uri, String metadata) throws org.jupnp.model.action.ActionException;

	/**
	 * The track that is to follow the current one without a gap, where the renderer can (null:
	 * none). The renderer then moves on by itself and onTrackAdvance tells it.
	 */
	public void setNextTrack(String uri, String metadata);

	public long getVolume();

	public boolean isMuted();
	
}
