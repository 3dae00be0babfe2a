/*
 * Stores a sender URI and metadata from setSender and, on play, hands them to the OpenHomeControl
 * with setTrack followed by play. transportState moves only between Stopped and Playing. A change
 * is fired on every play and stop, even when the state is already the same. The protocol info
 * lists the OpenHome stream schemes the receiver claims to accept.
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

/**
 * OpenHome Receiver service: plays the stream of the sender set by SetSender through the
 * OpenHomeControl. Bound but not exposed by the device.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Receiver"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Receiver", version = 1))
public class ReceiverService extends OpenHomeService {

	@UpnpStateVariable
	protected String uri = "";
	@UpnpStateVariable
	protected String metadata = "";
	/**
	 * Waiting and Buffering are allowed values but are not assigned in this class.
	 */
	@UpnpStateVariable(allowedValues = {"Stopped", "Playing", "Waiting", "Buffering"})
	protected String transportState = "Stopped";
	@UpnpStateVariable
	protected String protocolInfo = "ohz:*:*:*,ohm:*:*:*,ohu:*.*.*";

	public ReceiverService(ServiceManager serviceManager, OpenHomeControl player) {
		super(serviceManager, player);
	}

	@UpnpAction
	public void play() throws ActionException {
		// Empty means no sender was stored, or one was stored with a null or empty uri.
		if (uri.isEmpty())
			throw new ActionException(800, "No sender");
		try {
			_player.setTrack(uri, metadata);
			_player.play();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		// Unlike RadioService, there is no equality check here, so a repeated play fires
		// TransportState again; the state changes only if handlePlayerException returns instead of
		// throwing.
		transportState = "Playing";
		firePropertyChange("TransportState");
	}

	@UpnpAction
	public void stop() throws ActionException {
		try {
			_player.stop();
		} catch (Exception e) {
			handlePlayerException(e);
		}
		transportState = "Stopped";
		firePropertyChange("TransportState");
	}

	@UpnpAction
	public void setSender(@UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri,
			@UpnpInputArgument(name = "Metadata", stateVariable = "Metadata") String metadata) {
		// Nulls become empty strings so play's emptiness check holds; storing a sender does not
		// start playback.
		this.uri = uri == null ? "" : uri;
		this.metadata = metadata == null ? "" : metadata;
		firePropertyChange("Uri,Metadata");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "Uri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata")})
	public void sender() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
	public void protocolInfo() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
	public void transportState() {
	}
}
