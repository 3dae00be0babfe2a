package com.evvera.upnp.linn;

import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.playback.PlaybackListener;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The receiver of one OpenHome/Linn device's services: logs what they report, keeps the volume
 * and the selected source, and knows which service reports playback for that source (the
 * listener holder registered for the source's type). Subclasses act on the reports.
 */
public class LinnDS implements LinnReceiver {
	private static final Logger log = Logger.getLogger(LinnDS.class.getName());

	private final String name;
	private final Map<String, ListenerHolder> listenerHolders = new HashMap<String, ListenerHolder>();
	private ListenerHolder listenerHolder;
	private Source source;

	private long volume = -1;

	public LinnDS(String name) {
		this.name = name;
	}

	/**
	 * OpenHome transport states: Playing, Paused, Stopped, Buffering (reported as Transitioning);
	 * any other value is Unknown.
	 */
	public static PlaybackListener.State convertTransportState(String state) {
		if ("Playing".equals(state))
			return PlaybackListener.State.Playing;
		if ("Paused".equals(state))
			return PlaybackListener.State.Paused;
		if ("Stopped".equals(state))
			return PlaybackListener.State.Stopped;
		if ("Buffering".equals(state))
			return PlaybackListener.State.Transitioning;
		return PlaybackListener.State.Unknown;
	}

	/**
	 * Registers the service that reports playback while a source of this type is selected, e.g.
	 * the playlist service for "Playlist".
	 */
	public void addListenerHolder(String sourceType, ListenerHolder holder) {
		listenerHolders.put(sourceType, holder);
		if (source != null && source.getType().equals(sourceType))
			listenerHolder = holder;
	}

	/**
	 * The holder of the selected source; null until a source with a registered holder is
	 * selected. A source without one keeps the previous holder.
	 */
	public ListenerHolder getListenerHolder() {
		return listenerHolder;
	}

	public void onSourceChanged(Source source) {
		this.source = source;
		ListenerHolder holder = listenerHolders.get(source.getType());
		if (holder != null)
			listenerHolder = holder;
		log.info(String.format("%s: source changed: %s", name, source));
	}

	@Override
	public void onVolumeChanged(long volume) {
		this.volume = volume;
		log.info(String.format("%s: volume changed: %d", name, volume));
	}

	public long getVolume() {
		return volume;
	}

	@Override
	public void onMuteChanged(boolean mute) {
		log.info(String.format("%s: mute changed: %s", name, mute));
	}

	@Override
	public void onStandbyChanged(boolean standby) {
		log.info(String.format("%s: standby changed: %s", name, standby));
	}

	@Override
	public void onDetailsChanged(InfoService.Details details) {
		log.info(String.format("%s: details changed: codec %s, duration %d, bitrate %d, bitdepth %d, samplerate %d, lossless %s",
				name, details.codec, details.duration, details.bitrate, details.bitdepth, details.samplerate, details.lossless));
	}

	@Override
	public void onMetatextChanged(DIDLItem item) {
		log.info(String.format("%s: metatext changed: %s", name, item));
	}

	@Override
	public void onCredentialsChanged(String id, DavaarCredentialsService.Status status) {
		log.info(String.format("%s: credentials of %s changed: %s", name, id, status));
	}

	@Override
	public String toString() {
		return name;
	}
}
