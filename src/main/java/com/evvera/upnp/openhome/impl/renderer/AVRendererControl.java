/*
 * Keeps a local copy of a UPnP AV renderer's state, filled by polls on a single daemon scheduler
 * thread and by event callbacks, and turns changes in that state into listener calls. Every update
 * runs under this object's monitor and only queues Runnables; dispatch runs them after the monitor
 * is released, so listeners are called without the lock held. Commands set the local state after
 * their action succeeds, so a later poll or event that reports the same value raises no
 * notification. Nothing is followed until start, and refresh ends following until start is called
 * again.
 */
package com.evvera.upnp.openhome.impl.renderer;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.openhome.OpenHomeControl;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.polling.PollingSettings;
import com.evvera.upnp.stream.StreamResource;
import com.evvera.upnp.utils.action.ResultAction;
import com.evvera.upnp.utils.action.SingleResultAction;
import com.evvera.upnp.utils.action.VoidAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * The OpenHomeControl of a remote UPnP AV renderer: transport commands go to its AVTransport,
 * volume and mute to its RenderingControl. Its state is followed by polling GetTransportInfo and
 * GetPositionInfo (and GetVolume/GetMute) every polling interval, or, with eventing, from the
 * LastChange events of both services (the position is polled in both cases). A renderer that stops
 * after PLAYING without being told to has ended its track (onTrackAdvance), as has one whose
 * current track URI becomes the next track set for gapless playback.
 */
public class AVRendererControl implements OpenHomeControl {
	private static final Logger log = Logger.getLogger(AVRendererControl.class.getName());

	/**
	 * These are the transport state names reported by GetTransportInfo and by TransportState in
	 * LastChange.
	 */
	static final String PLAYING = "PLAYING";
	static final String PAUSED = "PAUSED_PLAYBACK";
	static final String STOPPED = "STOPPED";
	static final String TRANSITIONING = "TRANSITIONING";
	static final String NO_MEDIA = "NO_MEDIA_PRESENT";

	final ControlPoint controlPoint;
	final RemoteDevice device;
	final Service avTransport;
	final Service renderingControl;
	/**
	 * Its polling interval and eventing switch are read by start, schedulePolling, setUseEventing
	 * and poll.
	 */
	final PollingSettings pollingSettings = new PollingSettings();

	private final List<VolumeListener> volumeListeners = new CopyOnWriteArrayList<VolumeListener>();
	private final List<TransportListener> transportListeners = new CopyOnWriteArrayList<TransportListener>();
	private final List<PlayingPositionListener> positionListeners = new CopyOnWriteArrayList<PlayingPositionListener>();
	private final List<PlayingLengthListener> lengthListeners = new CopyOnWriteArrayList<PlayingLengthListener>();
	private final List<MetadataListener> metadataListeners = new CopyOnWriteArrayList<MetadataListener>();

	// renderer state, guarded by this
	private String transportState = STOPPED;
	private String transportStatus = "OK";
	private String uri;
	private String metadata;
	private String nextUri;
	private String nextMetadata;
	/**
	 * position and length are in seconds, as produced by parseTime; a length of 0 means unknown.
	 */
	private long position = 0;
	private long length = 0;
	private long volume = 0;
	private boolean muted = false;
	private boolean standby = false;
	private boolean gapless = false;
	/**
	 * nextSent becomes true only after SetNextAVTransportURI has succeeded for the current
	 * nextUri; updateTrack ignores nextUri otherwise.
	 */
	private boolean nextSent = false;
	private final Map<String, String> credentials = new HashMap<String, String>();
	private String room;
	private String name;

	private CredentialsService credentialsService;

	/**
	 * The scheduler is non-null only while the renderer is being followed: start creates it and
	 * refresh shuts it down. setUseEventing and setPollingIntervalMs act on the renderer only
	 * while it is set.
	 */
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> pollTask;
	private EventCallback avTransportCallback;
	private EventCallback renderingControlCallback;

	public AVRendererControl(ControlPoint controlPoint, RemoteDevice device) {
		this.controlPoint = controlPoint;
		this.device = device;
		this.avTransport = device.findService(new UDAServiceType("AVTransport"));
		this.renderingControl = device.findService(new UDAServiceType("RenderingControl"));
		// AVTransport is required. RenderingControl may be null and is checked before each use.
		if (avTransport == null)
			throw new IllegalArgumentException("no AVTransport service: " + device.getDetails().getFriendlyName());
	}

	// Start and end
	// -------------

	/**
	 * Reads the renderer's state once, then follows it (polling or eventing as set).
	 */
	public synchronized void start() {
		// A second start while already running does nothing.
		if (scheduler != null)
			return;
		scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "OpenHome renderer " + device.getDetails().getFriendlyName());
				// The thread is a daemon so that polling does not keep the JVM alive.
				t.setDaemon(true);
				return t;
			}
		});
		// The first poll runs at once (initial delay 0), which gives the initial read of the
		// renderer's state.
		schedulePolling();
		if (pollingSettings.isUseEventing())
			subscribe();
	}

	private void schedulePolling() {
		// A poll already in progress may finish; only further runs of the old task are dropped.
		if (pollTask != null)
			pollTask.cancel(false);
		// The fixed delay counts from the end of each poll, and because there is one thread, two
		// polls never overlap.
		pollTask = scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, 0, pollingSettings.getPollingIntervalMs(), TimeUnit.MILLISECONDS);
	}

	private void subscribe() {
		avTransportCallback = new EventCallback(avTransport, controlPoint) {
			@Override
			protected void onEventReceived(Map<String, StateVariableValue> variableMap) {
				onAVTransportEvent(variableMap);
			}
		};
		controlPoint.execute(avTransportCallback);
		// RenderingControl is optional; without it, only AVTransport events are followed.
		if (renderingControl != null) {
			renderingControlCallback = new EventCallback(renderingControl, controlPoint) {
				@Override
				protected void onEventReceived(Map<String, StateVariableValue> variableMap) {
					onRenderingControlEvent(variableMap);
				}
			};
			controlPoint.execute(renderingControlCallback);
		}
	}

	private void unsubscribe() {
		if (avTransportCallback != null)
			avTransportCallback.end();
		if (renderingControlCallback != null)
			renderingControlCallback.end();
		// Nulling the callbacks makes a repeated unsubscribe do nothing, and lets subscribe create
		// fresh callbacks.
		avTransportCallback = null;
		renderingControlCallback = null;
	}

	/**
	 * Lets the renderer go: polling and subscriptions end.
	 */
	@Override
	public synchronized void refresh() {
		unsubscribe();
		if (scheduler != null) {
			// shutdown lets a poll in progress finish and schedules no further polls. With the
			// scheduler null, start can begin again.
			scheduler.shutdown();
			scheduler = null;
			pollTask = null;
		}
	}

	public synchronized void setUseEventing(boolean useEventing) {
		if (pollingSettings.isUseEventing() == useEventing)
			return;
		pollingSettings.setUseEventing(useEventing);
		// Before start, only the setting changes, and start then subscribes if eventing is on.
		// Polling keeps running in both modes.
		if (scheduler != null) {
			if (useEventing)
				subscribe();
			else
				unsubscribe();
		}
	}

	public synchronized void setPollingIntervalMs(int ms) {
		pollingSettings.setPollingIntervalMs(ms);
		// Rescheduling replaces the task, so the new interval applies starting with an immediate
		// poll.
		if (scheduler != null)
			schedulePolling();
	}

	public synchronized void setGapless(boolean gapless) {
		this.gapless = gapless;
	}

	public synchronized boolean isGapless() {
		return gapless;
	}

	// Reading the renderer
	// --------------------

	public static class TransportInfo {
		public static final String[] fieldNames = {"currentTransportState", "currentTransportStatus", "currentSpeed"};
		public String currentTransportState;
		public String currentTransportStatus;
		public String currentSpeed;
	}

	public static class PositionInfo {
		public static final String[] fieldNames = {"track", "trackDuration", "trackMetaData", "trackURI", "relTime"};
		public long track;
		public String trackDuration;
		public String trackMetaData;
		public String trackURI;
		public String relTime;
	}

	/**
	 * Turns an H:MM:SS time into seconds, dropping any fraction: "0:03:25.500" becomes "0:03:25",
	 * which is 205. Null, empty, NOT_IMPLEMENTED or an unparsable value gives 0, which
	 * updatePosition treats as an unknown length.
	 */
	static long parseTime(String time) {
		if (time == null || time.isEmpty() || time.equals("NOT_IMPLEMENTED"))
			return 0;
		try {
			String t = time;
			int dot = t.indexOf('.');
			if (dot >= 0)
				t = t.substring(0, dot);
			return ModelUtil.fromTimeString(t);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * One poll: transport state and position (and volume and mute without eventing). Listeners are
	 * told after the state is updated, outside the lock.
	 */
	void poll() {
		// Notifications are collected here and dispatched after the lock is released. This happens
		// even when an action failed part way, so changes that were already applied are still
		// reported.
		List<Runnable> notifications = new ArrayList<Runnable>();
		try {
			// The lock is held across the network calls, so commands and events wait until a poll
			// finishes.
			synchronized (this) {
				ResultAction<TransportInfo> getTransportInfo = new ResultAction<TransportInfo>(controlPoint, avTransport, "GetTransportInfo", TransportInfo.class);
				getTransportInfo.setInput("InstanceID", "0");
				TransportInfo transportInfo = getTransportInfo.execute();
				transportStatus = transportInfo.currentTransportStatus;

				ResultAction<PositionInfo> getPositionInfo = new ResultAction<PositionInfo>(controlPoint, avTransport, "GetPositionInfo", PositionInfo.class);
				getPositionInfo.setInput("InstanceID", "0");
				PositionInfo positionInfo = getPositionInfo.execute();

				// The track is checked before the state, so the metadata and advance of a gapless
				// switch are queued ahead of any state notification from the same poll.
				updateTrack(positionInfo.trackURI, notifications);
				updateTransportState(transportInfo.currentTransportState, notifications);
				updatePosition(parseTime(positionInfo.relTime), parseTime(positionInfo.trackDuration), notifications);

				// With eventing on, volume and mute come from RenderingControl events instead.
				if (!pollingSettings.isUseEventing() && renderingControl != null) {
					SingleResultAction<Object> getVolume = new SingleResultAction<Object>(controlPoint, renderingControl, "GetVolume");
					getVolume.setInput("InstanceID", "0");
					getVolume.setInput("Channel", "Master");
					Object volumeValue = getVolume.execute();
					if (volumeValue != null)
						updateVolume(Long.parseLong(volumeValue.toString()), notifications);
					SingleResultAction<Object> getMute = new SingleResultAction<Object>(controlPoint, renderingControl, "GetMute");
					getMute.setInput("InstanceID", "0");
					getMute.setInput("Channel", "Master");
					Object muteValue = getMute.execute();
					if (muteValue != null)
						updateMute(Boolean.parseBoolean(muteValue.toString()) || "1".equals(muteValue.toString()), notifications);
				}
			}
		} catch (ActionException e) {
			// A failing poll is only logged, with the message for action failures and the whole
			// exception for other runtime errors such as a non-numeric volume. Because the failure
			// is caught, later polls still run.
			log.warning(String.format("%s: poll failed: %s", device.getDetails().getFriendlyName(), e.getMessage()));
		} catch (RuntimeException e) {
			log.warning(String.format("%s: poll failed: %s", device.getDetails().getFriendlyName(), e));
		}
		dispatch(notifications);
	}

	void onAVTransportEvent(Map<String, StateVariableValue> variableMap) {
		StateVariableValue lastChange = variableMap.get("LastChange");
		if (lastChange == null || lastChange.getValue() == null)
			return;
		List<Runnable> notifications = new ArrayList<Runnable>();
		try {
			// LastChange is parsed outside the lock. Only instance 0 is read, and events never
			// change the position.
			LastChange lc = new LastChange(avTransportParser(), lastChange.getValue().toString());
			synchronized (this) {
				AVTransportVariable.CurrentTrackURI trackUri = lc.getEventedValue(0, AVTransportVariable.CurrentTrackURI.class);
				if (trackUri != null && trackUri.getValue() != null)
					updateTrack(trackUri.getValue().toString(), notifications);
				AVTransportVariable.TransportState state = lc.getEventedValue(0, AVTransportVariable.TransportState.class);
				if (state != null && state.getValue() != null)
					updateTransportState(state.getValue().getValue(), notifications);
			}
		} catch (Exception e) {
			log.warning("cannot parse AVTransport LastChange: " + e);
		}
		dispatch(notifications);
	}

	void onRenderingControlEvent(Map<String, StateVariableValue> variableMap) {
		StateVariableValue lastChange = variableMap.get("LastChange");
		if (lastChange == null || lastChange.getValue() == null)
			return;
		List<Runnable> notifications = new ArrayList<Runnable>();
		try {
			LastChange lc = new LastChange(renderingControlParser(), lastChange.getValue().toString());
			synchronized (this) {
				RenderingControlVariable.Volume v = lc.getEventedValue(0, RenderingControlVariable.Volume.class);
				if (v != null && v.getValue() != null && v.getValue().getVolume() != null)
					updateVolume(v.getValue().getVolume(), notifications);
				RenderingControlVariable.Mute m = lc.getEventedValue(0, RenderingControlVariable.Mute.class);
				if (m != null && m.getValue() != null && m.getValue().getMute() != null)
					updateMute(m.getValue().getMute(), notifications);
			}
		} catch (Exception e) {
			log.warning("cannot parse RenderingControl LastChange: " + e);
		}
		dispatch(notifications);
	}

	private void dispatch(List<Runnable> notifications) {
		// Each listener call is guarded, so one failing listener does not stop the others from
		// being told.
		for (Runnable r : notifications) {
			try {
				r.run();
			} catch (RuntimeException e) {
				log.warning("listener failed: " + e);
			}
		}
	}

	/**
	 * The renderer plays the next track given for gapless playback: it is now the current one.
	 */
	private void updateTrack(String trackUri, List<Runnable> notifications) {
		// Only a track actually sent with SetNextAVTransportURI counts. The reported URI must
		// equal nextUri (kept by setNextTrack in its rewritten form) and differ from the current
		// uri. nextUri is cleared after the switch, so later reports of the same URI change
		// nothing.
		if (trackUri == null || nextUri == null || !nextSent || !trackUri.equals(nextUri) || trackUri.equals(uri))
			return;
		uri = nextUri;
		metadata = nextMetadata;
		nextUri = null;
		nextMetadata = null;
		nextSent = false;
		notifyMetadata(uri, metadata, notifications);
		notifyTrackAdvance(notifications);
	}

	private void updateTransportState(String newState, List<Runnable> notifications) {
		// TRANSITIONING is ignored, so PLAYING, then TRANSITIONING, then PLAYING gives no
		// notification, and an unchanged state gives none either.
		if (newState == null || newState.equals(transportState) || TRANSITIONING.equals(newState))
			return;
		String oldState = transportState;
		transportState = newState;
		if (PLAYING.equals(newState)) {
			// PLAYING after PAUSED reports unpaused; PLAYING after any other state reports no
			// longer stopped.
			if (PAUSED.equals(oldState))
				notifyPaused(false, notifications);
			else
				notifyStopped(false, notifications);
		} else if (PAUSED.equals(newState)) {
			notifyPaused(true, notifications);
		} else if (STOPPED.equals(newState) || NO_MEDIA.equals(newState)) {
			// Three seconds of slack are allowed: with length 240, position 238 counts as the end
			// (238 >= 237), while position 100 counts as a stop. An unknown length of 0 makes any
			// stop after PLAYING count as the end. A stop requested through stop() normally does
			// not get here, because stop() has already set STOPPED.
			if (PLAYING.equals(oldState) && (length == 0 || position >= length - 3)) {
				// not told to stop, at the end of the track: the track has ended
				notifyTrackAdvance(notifications);
			} else {
				notifyStopped(true, notifications);
			}
		}
	}

	private void updatePosition(final long newPosition, final long newLength, List<Runnable> notifications) {
		if (newPosition != position) {
			position = newPosition;
			notifications.add(new Runnable() {
				@Override
				public void run() {
					for (PlayingPositionListener l : positionListeners)
						l.onPlayingPositionChanged(newPosition);
				}
			});
		}
		// A length of 0, from an unknown or unparsable duration, keeps the last known length.
		if (newLength != length && newLength > 0) {
			length = newLength;
			notifications.add(new Runnable() {
				@Override
				public void run() {
					// Position listeners receive length changes too, in addition to the length
					// listeners.
					for (PlayingPositionListener l : positionListeners)
						l.onPlayingLengthChanged(newLength);
					for (PlayingLengthListener l : lengthListeners)
						l.onPlayingLengthChanged(newLength);
				}
			});
		}
	}

	private void updateVolume(final long newVolume, List<Runnable> notifications) {
		// An unchanged value, including one that setVolume already stored, raises no notification.
		if (newVolume == volume)
			return;
		volume = newVolume;
		notifications.add(new Runnable() {
			@Override
			public void run() {
				for (VolumeListener l : volumeListeners)
					l.onVolumeChanged(newVolume);
			}
		});
	}

	private void updateMute(final boolean newMute, List<Runnable> notifications) {
		if (newMute == muted)
			return;
		muted = newMute;
		notifications.add(new Runnable() {
			@Override
			public void run() {
				for (VolumeListener l : volumeListeners)
					l.onMuteChanged(newMute);
			}
		});
	}

	private void notifyPaused(final boolean paused, List<Runnable> notifications) {
		notifications.add(new Runnable() {
			@Override
			public void run() {
				for (TransportListener l : transportListeners)
					l.onPausedChanged(paused);
			}
		});
	}

	private void notifyStopped(final boolean stopped, List<Runnable> notifications) {
		notifications.add(new Runnable() {
			@Override
			public void run() {
				for (TransportListener l : transportListeners)
					l.onStoppedChanged(stopped);
			}
		});
	}

	private void notifyTrackAdvance(List<Runnable> notifications) {
		notifications.add(new Runnable() {
			@Override
			public void run() {
				for (TransportListener l : transportListeners)
					l.onTrackAdvance();
			}
		});
	}

	private void notifyMetadata(final String trackUri, final String trackMetadata, List<Runnable> notifications) {
		notifications.add(new Runnable() {
			@Override
			public void run() {
				for (MetadataListener l : metadataListeners)
					l.onMetadataChanged(trackUri, trackMetadata == null ? "" : trackMetadata);
			}
		});
	}

	// Commands
	// --------

	private VoidAction avTransportAction(String name) {
		VoidAction action = new VoidAction(controlPoint, avTransport, name);
		action.setInput("InstanceID", "0");
		return action;
	}

	/**
	 * The URI and metadata to send the renderer: a URI of a credentials provider's scheme is
	 * rewritten by the provider.
	 */
	private StreamResource rewrite(String trackUri, String trackMetadata) throws ActionException {
		// Only the field read is locked; when called from setTrack, the provider call runs without
		// the monitor held.
		CredentialsService cs;
		synchronized (this) {
			cs = credentialsService;
		}
		// When no provider is set, or the provider returns null, the URI and metadata go out
		// unchanged.
		StreamResource resource = cs == null ? null : cs.rewriteUrlMetadata(null, trackUri, trackMetadata);
		return resource != null ? resource : new StreamResource(trackUri, trackMetadata);
	}

	@Override
	public void setTrack(String trackUri, String trackMetadata) throws ActionException {
		List<Runnable> notifications = new ArrayList<Runnable>();
		// The rewrite happens before the lock is taken, so a slow provider does not hold up polls
		// and events.
		StreamResource resource = rewrite(trackUri, trackMetadata);
		synchronized (this) {
			VoidAction action = avTransportAction("SetAVTransportURI");
			action.setInput("CurrentURI", resource.getUrl());
			action.setInput("CurrentURIMetaData", resource.getMetadata() == null ? "" : resource.getMetadata());
			// If the action throws, none of the local state below changes.
			action.execute();
			// uri keeps the rewritten URL, the form the renderer reports back, so updateTrack
			// compares like with like. metadata keeps the original, and listeners get the original
			// URI.
			uri = resource.getUrl();
			metadata = trackMetadata;
			nextUri = null;
			nextMetadata = null;
			nextSent = false;
			// STOPPED and position 0 are set locally so that the renderer's next STOPPED report is
			// not taken as the end of a track.
			transportState = STOPPED;
			position = 0;
			notifyMetadata(trackUri, trackMetadata, notifications);
		}
		dispatch(notifications);
	}

	/**
	 * Sent to the renderer (SetNextAVTransportURI), rewritten as in setTrack, only with gapless on
	 * and when it has the action.
	 */
	@Override
	public synchronized void setNextTrack(String nextTrackUri, String nextTrackMetadata) {
		// The next track is recorded even when it is not sent, but while nextSent is false
		// updateTrack never acts on it.
		nextUri = nextTrackUri;
		nextMetadata = nextTrackMetadata;
		nextSent = false;
		if (!gapless || nextTrackUri == null || avTransport.getAction("SetNextAVTransportURI") == null)
			return;
		try {
			StreamResource resource = rewrite(nextTrackUri, nextTrackMetadata);
			// It is stored in rewritten form so that it matches the current track URI the renderer
			// reports.
			nextUri = resource.getUrl();
			VoidAction action = avTransportAction("SetNextAVTransportURI");
			action.setInput("NextURI", resource.getUrl());
			action.setInput("NextURIMetaData", resource.getMetadata() == null ? "" : resource.getMetadata());
			action.execute();
			// nextSent is set only after the action succeeds; a failure leaves it false and is
			// only logged.
			nextSent = true;
		} catch (ActionException e) {
			log.warning("SetNextAVTransportURI failed: " + e.getMessage());
		}
	}

	@Override
	public synchronized void play() throws ActionException {
		VoidAction action = avTransportAction("Play");
		action.setInput("Speed", "1");
		action.execute();
		// PLAYING is set locally so the poll that sees PLAYING raises no notification; playing
		// also ends standby.
		transportState = PLAYING;
		standby = false;
	}

	@Override
	public synchronized void stop() throws ActionException {
		avTransportAction("Stop").execute();
		// Setting STOPPED here keeps updateTransportState from treating a requested stop as the
		// end of a track.
		transportState = STOPPED;
	}

	@Override
	public synchronized void setPaused(boolean pause) throws ActionException {
		if (pause) {
			avTransportAction("Pause").execute();
			transportState = PAUSED;
		} else {
			// Unpausing is done with a Play action.
			play();
		}
	}

	@Override
	public synchronized void setPlayingPosition(long seconds) throws ActionException {
		VoidAction action = avTransportAction("Seek");
		action.setInput("Unit", "REL_TIME");
		action.setInput("Target", ModelUtil.toTimeString(seconds));
		// position is left for the next poll to update.
		action.execute();
	}

	@Override
	public synchronized long getPlayingPosition() {
		return position;
	}

	@Override
	public synchronized long getPlayingLength() {
		return length;
	}

	@Override
	public synchronized boolean isPlaying() {
		// This reflects the last reported or commanded state; it does not query the renderer.
		return PLAYING.equals(transportState);
	}

	@Override
	public synchronized String getStatus() {
		return transportStatus;
	}

	private VoidAction renderingControlAction(String name) throws ActionException {
		if (renderingControl == null)
			throw new ActionException(ErrorCode.OPTIONAL_ACTION, "no RenderingControl service");
		VoidAction action = new VoidAction(controlPoint, renderingControl, name);
		action.setInput("InstanceID", "0");
		action.setInput("Channel", "Master");
		return action;
	}

	@Override
	public synchronized void setVolume(long newVolume) throws ActionException {
		VoidAction action = renderingControlAction("SetVolume");
		action.setInput("DesiredVolume", String.valueOf(newVolume));
		action.execute();
		// The volume is stored so that an event or poll reporting the same value raises nothing.
		volume = newVolume;
	}

	@Override
	public synchronized long getVolume() {
		return volume;
	}

	@Override
	public synchronized void setMuted(boolean mute) throws ActionException {
		VoidAction action = renderingControlAction("SetMute");
		action.setInput("DesiredMute", mute ? "1" : "0");
		action.execute();
		muted = mute;
	}

	@Override
	public synchronized boolean isMuted() {
		return muted;
	}

	/**
	 * Going to standby stops the renderer.
	 */
	@Override
	public void setStandby(boolean standby) {
		// Only the flag is set under the lock, because stop takes the monitor itself.
		synchronized (this) {
			if (this.standby == standby)
				return;
			this.standby = standby;
		}
		// Leaving standby sends nothing to the renderer; the next play also clears the flag.
		if (standby) {
			try {
				stop();
				// stop() sets the state itself, so the polling sees no change: the listeners are told here
				List<Runnable> notifications = new ArrayList<Runnable>();
				notifyStopped(true, notifications);
				dispatch(notifications);
			} catch (ActionException e) {
				// The standby flag stays set even when the stop fails.
				log.warning("cannot stop for standby: " + e.getMessage());
			}
		}
	}

	@Override
	public synchronized boolean isStandby() {
		return standby;
	}

	@Override
	public synchronized void setCredentials(String provider, String password) {
		credentials.put(provider, password);
	}

	@Override
	public synchronized void setProductName(String room, String name) {
		this.room = room;
		this.name = name;
		log.info(String.format("%s: product room: %s, name: %s", device.getDetails().getFriendlyName(), room, name));
	}

	@Override
	public synchronized void setCredentialsService(CredentialsService impl) {
		credentialsService = impl;
	}

	@Override
	public void addVolumeListener(VolumeListener listener) {
		// The listener lists are copy-on-write, so dispatch can iterate over them while other
		// threads add listeners.
		volumeListeners.add(listener);
	}

	@Override
	public void addTransportListener(TransportListener transportListener) {
		transportListeners.add(transportListener);
	}

	@Override
	public void addPositionListener(PlayingPositionListener positionListener) {
		positionListeners.add(positionListener);
	}

	@Override
	public void addPlayingLengthListener(PlayingLengthListener playingLengthListener) {
		lengthListeners.add(playingLengthListener);
	}

	@Override
	public void addMetadataListener(MetadataListener metadataListener) {
		metadataListeners.add(metadataListener);
	}

	/**
	 * LastChange parsers without schema validation: jUPnP 2.7.1's support jar lacks the schema
	 * files that its parsers name.
	 */
	public static AVTransportLastChangeParser avTransportParser() {
		return new AVTransportLastChangeParser() {
			@Override
			protected javax.xml.transform.Source[] getSchemaSources() {
				return null;
			}
		};
	}

	public static RenderingControlLastChangeParser renderingControlParser() {
		return new RenderingControlLastChangeParser() {
			@Override
			protected javax.xml.transform.Source[] getSchemaSources() {
				return null;
			}
		};
	}
}
