package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeControl;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.playlist.PlaylistItem;
import com.evvera.upnp.openhome.playlist.PlaylistManager;
import com.evvera.upnp.stream.StreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Playlist service on a PlaylistManager: tracks by id, the current track (Id), transport
 * state, repeat and shuffle. Playing a track loads it into the renderer through the
 * OpenHomeControl; when the renderer ends a track the next one of the playlist is played (after
 * the last one: the first one with repeat on, else playback stops). With shuffle on, Next,
 * Previous and the advance follow a random order of the tracks. Unknown ids fail with 800, an index
 * out of range or a full playlist with 801.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Playlist"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Playlist", version = 1))
public class PlaylistService extends OpenHomeService implements OpenHomeControl.TransportListener, PlaylistManager.PlaylistListener {

	public static final String PLAYING = "Playing";
	public static final String PAUSED = "Paused";
	public static final String STOPPED = "Stopped";
	public static final String BUFFERING = "Buffering";

	static final int TRACKS_MAX = 1000;

	@UpnpStateVariable(allowedValues = {PLAYING, PAUSED, STOPPED, BUFFERING})
	protected String transportState = STOPPED;
	@UpnpStateVariable
	protected boolean repeat = false;
	@UpnpStateVariable
	protected boolean shuffle = false;
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable(datatype = "bin.base64")
	protected byte[] idArray = new byte[0];
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes tracksMax = new UnsignedIntegerFourBytes(TRACKS_MAX);
	@UpnpStateVariable
	protected String protocolInfo = "http-get:*:*:*";

	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_Uri;
	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_Metadata;
	@UpnpStateVariable(sendEvents = false)
	protected UnsignedIntegerFourBytes A_ARG_TYPE_IdArrayToken;
	@UpnpStateVariable(sendEvents = false)
	protected boolean A_ARG_TYPE_IdArrayChanged;
	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_IdList;
	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_TrackList;
	@UpnpStateVariable(sendEvents = false, datatype = "i4")
	protected int A_ARG_TYPE_SecondsRelative;

	final PlaylistManager _playlist = new PlaylistManager();
	final OpenHomeDevice.CredentialsHandler _credentialsHandler;

	private long idArrayToken = 0;
	// the track last given to the renderer as the next one
	private PlaylistItem preparedNext;
	private List<Long> shuffleOrder = new ArrayList<Long>();
	private final Random random = new Random();

	public PlaylistService(ServiceManager serviceManager, OpenHomeControl player, OpenHomeDevice.CredentialsHandler credentialsHandler) {
		super(serviceManager, player);
		_credentialsHandler = credentialsHandler;
		_playlist.addListener(this);
		player.addTransportListener(this);
	}

	public PlaylistManager getPlaylistManager() {
		return _playlist;
	}

	// Saving, loading, track id (OpenHomeDevice)
	// -------------------------------------------

	public boolean load(String location, org.jupnp.registry.Registry registry) {
		boolean loaded = _playlist.loadPlaylist(location, registry);
		if (loaded) {
			PlaylistItem first = _playlist.getFirstItem();
			setId(first == null ? 0 : first.getId());
		}
		return loaded;
	}

	public boolean save(String location) {
		return _playlist.savePlaylist(location);
	}

	/**
	 * Makes the track the current one without playing it; an id not in the playlist is ignored.
	 */
	public void setTrackId(long trackId) {
		if (_playlist.getItemById(trackId) == null) {
			logw("setTrackId: unknown id: " + trackId);
			return;
		}
		setId(trackId);
	}

	/**
	 * The id that the current track will have when the saved playlist is loaded again (loading
	 * numbers the tracks from 1 in their order).
	 */
	public long getTrackId() {
		PlaylistItem item = currentItem();
		return item == null ? 0 : item.getIndex() + 1;
	}

	private void setId(long newId) {
		if (id.getValue() == newId)
			return;
		id = new UnsignedIntegerFourBytes(newId);
		firePropertyChange("Id");
	}

	private void setTransportState(String state) {
		if (transportState.equals(state))
			return;
		transportState = state;
		firePropertyChange("TransportState");
	}

	// Playing
	// -------

	private PlaylistItem currentItem() {
		return _playlist.getItemById(id.getValue());
	}

	/**
	 * Loads the item into the renderer (the handler may give it another URL and metadata) and starts it.
	 */
	private void playItem(PlaylistItem item) throws ActionException {
		setId(item.getId());
		StreamResource resource = streamResource(item);
		try {
			_player.setTrack(resource.getUrl(), resource.getMetadata());
			_player.play();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState(PLAYING);
		prepareNextTrack();
	}

	// the URL and metadata of the item that the renderer gets: the handler may give others
	private StreamResource streamResource(PlaylistItem item) {
		StreamResource resource = _credentialsHandler == null ? null : _credentialsHandler.getStreamResource(item.getUri(), item.getMetadata());
		return resource != null ? resource : new StreamResource(item.getUri(), item.getMetadata());
	}

	private void prepareNextTrack() {
		PlaylistItem next = nextItem(currentItem(), true);
		preparedNext = next == currentItem() ? null : next;
		if (preparedNext == null)
			_player.setNextTrack(null, null);
		else {
			StreamResource resource = streamResource(preparedNext);
			_player.setNextTrack(resource.getUrl(), resource.getMetadata());
		}
	}

	/**
	 * The item that follows (forward) or precedes the given one in play order, or null at the end
	 * of the list with repeat off.
	 */
	PlaylistItem nextItem(PlaylistItem item, boolean forward) {
		if (_playlist.size() == 0)
			return null;
		if (item == null)
			return shuffle ? _playlist.getItemById(shuffleOrder().get(0)) : _playlist.getFirstItem();

		int size = _playlist.size();
		List<Long> order = shuffle ? shuffleOrder() : null;
		int index = (order != null ? order.indexOf(item.getId()) : item.getIndex()) + (forward ? 1 : -1);
		if (index < 0 || index >= size) {
			if (!repeat)
				return null;
			index = (index + size) % size;
		}
		return order != null ? _playlist.getItemById(order.get(index)) : _playlist.getItemAt(index);
	}

	private List<Long> shuffleOrder() {
		if (shuffleOrder.size() != _playlist.size()) {
			shuffleOrder = new ArrayList<Long>();
			for (PlaylistItem item : _playlist.getItems())
				shuffleOrder.add(item.getId());
			Collections.shuffle(shuffleOrder, random);
			// the current track starts the order, so that the others all follow it
			PlaylistItem current = currentItem();
			if (current != null) {
				shuffleOrder.remove(current.getId());
				shuffleOrder.add(0, current.getId());
			}
		}
		return shuffleOrder;
	}

	@UpnpAction
	public void play() throws ActionException {
		PlaylistItem item = currentItem();
		if (PAUSED.equals(transportState) && item != null) {
			try {
				_player.setPaused(false);
			} catch (Exception e) {
				handlePlayerException(e);
			}
			setTransportState(PLAYING);
			return;
		}
		if (item == null)
			item = nextItem(null, true);
		if (item == null)
			return;
		playItem(item);
	}

	@UpnpAction
	public void pause() throws ActionException {
		if (!PLAYING.equals(transportState))
			return;
		try {
			_player.setPaused(true);
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState(PAUSED);
	}

	@UpnpAction
	public void stop() throws ActionException {
		try {
			_player.stop();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState(STOPPED);
	}

	@UpnpAction
	public void next() throws ActionException {
		skip(true);
	}

	@UpnpAction
	public void previous() throws ActionException {
		skip(false);
	}

	// plays the track after (forward) or before the current one; past the end with repeat off playback stops
	private void skip(boolean forward) throws ActionException {
		PlaylistItem item = nextItem(currentItem(), forward);
		if (item == null) {
			stop();
			return;
		}
		playItem(item);
	}

	@UpnpAction
	public void setRepeat(@UpnpInputArgument(name = "Value", stateVariable = "Repeat") boolean value) {
		repeat = value;
		firePropertyChange("Repeat");
		prepareNextTrack();
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Repeat"))
	public void repeat() {
	}

	@UpnpAction
	public void setShuffle(@UpnpInputArgument(name = "Value", stateVariable = "Shuffle") boolean value) {
		shuffle = value;
		shuffleOrder.clear();
		firePropertyChange("Shuffle");
		prepareNextTrack();
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Shuffle"))
	public void shuffle() {
	}

	@UpnpAction
	public void seekSecondAbsolute(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_IdArrayToken") UnsignedIntegerFourBytes value) throws ActionException {
		seek(value.getValue());
	}

	@UpnpAction
	public void seekSecondRelative(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_SecondsRelative") int value) throws ActionException {
		seek(Math.max(0, _player.getPlayingPosition() + value));
	}

	private void seek(long seconds) throws ActionException {
		if (currentItem() == null)
			throw new ActionException(800, "Id not found");
		try {
			_player.setPlayingPosition(seconds);
		} catch (Exception e) {
			handlePlayerException(e);
		}
	}

	@UpnpAction
	public void seekId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value) throws ActionException {
		PlaylistItem item = _playlist.getItemById(value.getValue());
		if (item == null)
			throw new ActionException(800, "Id not found");
		// a track chosen by hand starts a new shuffle order
		shuffleOrder.clear();
		playItem(item);
	}

	@UpnpAction
	public void seekIndex(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_IdArrayToken") UnsignedIntegerFourBytes value) throws ActionException {
		PlaylistItem item = _playlist.getItemAt(value.getValue().intValue());
		if (item == null)
			throw new ActionException(801, "Index out of range");
		shuffleOrder.clear();
		playItem(item);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
	public void transportState() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Id"))
	public void id() {
	}

	public static class Track {
		final PlaylistItem item;

		Track(PlaylistItem item) {
			this.item = item;
		}

		public String getUri() {
			return item.getUri();
		}

		public String getMetadata() {
			return item.getMetadata();
		}
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "A_ARG_TYPE_Uri", getterName = "getUri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "A_ARG_TYPE_Metadata", getterName = "getMetadata")})
	public Track read(@UpnpInputArgument(name = "Id", stateVariable = "Id") UnsignedIntegerFourBytes trackId) throws ActionException {
		PlaylistItem item = _playlist.getItemById(trackId.getValue());
		if (item == null)
			throw new ActionException(800, "Id not found");
		return new Track(item);
	}

	/**
	 * The tracks of the space separated ids, in that order; ids not in the playlist are left out.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "TrackList", stateVariable = "A_ARG_TYPE_TrackList"))
	public String readList(@UpnpInputArgument(name = "IdList", stateVariable = "A_ARG_TYPE_IdList") String idList) {
		StringBuilder sb = new StringBuilder("<TrackList>");
		if (idList != null) {
			for (String s : idList.trim().split("\\s+")) {
				if (s.isEmpty())
					continue;
				PlaylistItem item;
				try {
					item = _playlist.getItemById(Long.parseLong(s));
				} catch (NumberFormatException e) {
					continue;
				}
				if (item == null)
					continue;
				sb.append("<Entry><Id>").append(item.getId()).append("</Id><Uri>")
						.append(escape(item.getUri())).append("</Uri><Metadata>")
						.append(escape(item.getMetadata())).append("</Metadata></Entry>");
			}
		}
		return sb.append("</TrackList>").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeXml10(s);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "NewId", stateVariable = "Id"))
	public UnsignedIntegerFourBytes insert(
			@UpnpInputArgument(name = "AfterId", stateVariable = "Id") UnsignedIntegerFourBytes afterId,
			@UpnpInputArgument(name = "Uri", stateVariable = "A_ARG_TYPE_Uri") String uri,
			@UpnpInputArgument(name = "Metadata", stateVariable = "A_ARG_TYPE_Metadata") String metadata) throws ActionException {
		if (_playlist.size() >= TRACKS_MAX)
			throw new ActionException(801, "Playlist full");
		Long newId = _playlist.insertItem(afterId.getValue(), uri, metadata == null ? "" : metadata);
		if (newId == null)
			throw new ActionException(800, "Id not found");
		return new UnsignedIntegerFourBytes(newId);
	}

	@UpnpAction
	public void deleteId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value) throws ActionException {
		if (!_playlist.deleteItem(value.getValue()))
			throw new ActionException(800, "Id not found");
	}

	@UpnpAction
	public void deleteAll() {
		_playlist.clear();
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TracksMax"))
	public void tracksMax() {
	}

	public static class IdArrayResult {
		final long token;
		final byte[] array;

		IdArrayResult(long token, byte[] array) {
			this.token = token;
			this.array = array;
		}

		public UnsignedIntegerFourBytes getToken() {
			return new UnsignedIntegerFourBytes(token);
		}

		public byte[] getArray() {
			return array;
		}
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Token", stateVariable = "A_ARG_TYPE_IdArrayToken", getterName = "getToken"),
			@UpnpOutputArgument(name = "Array", stateVariable = "IdArray", getterName = "getArray")})
	public IdArrayResult idArray() {
		return new IdArrayResult(idArrayToken, idArray);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "A_ARG_TYPE_IdArrayChanged"))
	public boolean idArrayChanged(@UpnpInputArgument(name = "Token", stateVariable = "A_ARG_TYPE_IdArrayToken") UnsignedIntegerFourBytes token) {
		return token.getValue() != idArrayToken;
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
	public void protocolInfo() {
	}

	// The renderer
	// ------------

	@Override
	public void onPausedChanged(final boolean paused) {
		execute(new Runnable() {
			@Override
			public void run() {
				if (paused)
					setTransportState(PAUSED);
				else if (!STOPPED.equals(transportState) || currentItem() != null)
					setTransportState(PLAYING);
			}
		});
	}

	@Override
	public void onStoppedChanged(final boolean stopped) {
		execute(new Runnable() {
			@Override
			public void run() {
				setTransportState(stopped ? STOPPED : PLAYING);
			}
		});
	}

	/**
	 * The renderer has ended the current track: the next one of the playlist plays, unless the
	 * renderer already plays it (it plays on to the track given as the next one, gapless); after the
	 * last one playback stops.
	 */
	@Override
	public void onTrackAdvance() {
		execute(new Runnable() {
			@Override
			public void run() {
				PlaylistItem next = nextItem(currentItem(), true);
				if (next == null) {
					setTransportState(STOPPED);
					return;
				}
				if (next == preparedNext && _player.isPlaying()) {
					setId(next.getId());
					setTransportState(PLAYING);
					prepareNextTrack();
					return;
				}
				try {
					playItem(next);
				} catch (ActionException e) {
					logw("cannot play next track: " + e.getMessage());
				}
			}
		});
	}

	// The playlist
	// ------------

	private void idArrayChanged() {
		idArray = _playlist.getIdBytes();
		idArrayToken++;
		firePropertyChange("IdArray");
	}

	@Override
	public void onPlaylistCleared() {
		shuffleOrder.clear();
		if (id.getValue() != 0)
			clearCurrentTrack();
	}

	// no current track any more: the renderer stops
	private void clearCurrentTrack() {
		setId(0);
		try {
			_player.stop();
		} catch (Exception e) {
			logw("cannot stop: " + e);
		}
		setTransportState(STOPPED);
	}

	@Override
	public void onPlaylistChanged() {
		idArrayChanged();
	}

	/**
	 * Deleting the current track moves on to the track in its place: it plays if the deleted one
	 * was playing; with none left playback stops.
	 */
	@Override
	public void onPlaylistItemDeleted(PlaylistItem deletedItem, PlaylistItem nextItem) {
		shuffleOrder.remove(deletedItem.getId());
		if (deletedItem.getId() != id.getValue())
			return;
		boolean wasPlaying = PLAYING.equals(transportState);
		if (nextItem == null) {
			clearCurrentTrack();
			return;
		}
		if (wasPlaying) {
			try {
				playItem(nextItem);
			} catch (ActionException e) {
				logw("cannot play: " + e.getMessage());
			}
		} else {
			setId(nextItem.getId());
		}
	}

	@Override
	public void onPlaylistItemInserted(PlaylistItem insertedItem) {
		if (shuffle && !shuffleOrder.isEmpty())
			shuffleOrder.add(1 + random.nextInt(shuffleOrder.size()), insertedItem.getId());
	}
}
