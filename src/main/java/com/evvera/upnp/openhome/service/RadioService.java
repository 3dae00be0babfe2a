/*
 * Holds one channel URI and its metadata and drives the OpenHomeControl from the transport
 * actions, keeping transportState in step. setChannel and setId only store the channel. play hands
 * the channel to the player with setTrack and then play, so a channel must be set before it. The
 * preset variables keep fixed values: Id 0, an empty IdArray and ChannelsMax 0.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeControl;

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
 * OpenHome Radio service: one channel (URI and metadata) set by SetChannel and played through the
 * OpenHomeControl; no stored presets, so the id array is empty. Bound but not exposed by the device.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Radio"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Radio", version = 1))
public class RadioService extends OpenHomeService {

	@UpnpStateVariable
	protected String uri = "";
	@UpnpStateVariable
	protected String metadata = "";
	/**
	 * Only Playing, Paused and Stopped are assigned in this class; Buffering is allowed but never
	 * set here.
	 */
	@UpnpStateVariable(allowedValues = {"Playing", "Paused", "Stopped", "Buffering"})
	protected String transportState = "Stopped";
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
	/**
	 * Zero-length array, which base64 encodes as an empty string.
	 */
	@UpnpStateVariable(datatype = "bin.base64")
	protected byte[] idArray = new byte[0];
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes channelsMax = new UnsignedIntegerFourBytes(0);
	/**
	 * Advertises HTTP GET for any network, content format and extra info.
	 */
	@UpnpStateVariable
	protected String protocolInfo = "http-get:*:*:*";

	public RadioService(ServiceManager serviceManager, OpenHomeControl player) {
		super(serviceManager, player);
	}

	/**
	 * setTrack must come before play so the player starts the stored channel; the state becomes
	 * Playing only if handlePlayerException returns instead of throwing.
	 */
	@UpnpAction
	public void play() throws ActionException {
		// Empty means no channel was stored, or one was stored with a null or empty uri.
		if (uri.isEmpty())
			throw new ActionException(800, "No channel");
		try {
			_player.setTrack(uri, metadata);
			_player.play();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState("Playing");
	}

	@UpnpAction
	public void pause() throws ActionException {
		try {
			// Pause goes through setPaused(true); this class has no resume action other than play,
			// which sets the track again.
			_player.setPaused(true);
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState("Paused");
	}

	@UpnpAction
	public void stop() throws ActionException {
		try {
			_player.stop();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		setTransportState("Stopped");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "Uri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata")})
	public void channel() {
	}

	/**
	 * Null arguments are stored as empty strings so play's isEmpty check works; storing does not
	 * start playback, and both variable names are passed in one change call.
	 */
	@UpnpAction
	public void setChannel(@UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri,
			@UpnpInputArgument(name = "Metadata", stateVariable = "Metadata") String metadata) {
		this.uri = uri == null ? "" : uri;
		this.metadata = metadata == null ? "" : metadata;
		firePropertyChange("Uri,Metadata");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
	public void transportState() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Id"))
	public void id() {
	}

	/**
	 * There are no presets: every id but 0 (no preset) fails with 800.
	 */
	@UpnpAction
	public void setId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value,
			@UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri) throws ActionException {
		// For 0 the uri is stored with empty metadata, so setId(0, u) behaves like setChannel(u,
		// "").
		if (value.getValue() != 0)
			throw new ActionException(800, "Id not found");
		setChannel(uri, "");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "IdArray"))
	public void idArray() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ChannelsMax"))
	public void channelsMax() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
	public void protocolInfo() {
	}

	/**
	 * Skips the event when the state is unchanged; for example, stop while already Stopped fires
	 * nothing.
	 */
	private void setTransportState(String state) {
		if (transportState.equals(state))
			return;
		transportState = state;
		firePropertyChange("TransportState");
	}
}
