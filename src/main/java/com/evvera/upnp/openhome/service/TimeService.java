/*
 * Tracks the track count, duration and position of the current track by listening to the
 * OpenHomeControl, which the constructor registers it with for position and metadata callbacks.
 * Position and length callbacks update seconds and duration. A metadata callback with a new URI
 * increments the track count and resets seconds. The time action has no body and returns the three
 * fields.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeControl;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Time service: the number of tracks started, and the duration and position (seconds) of
 * the current one, as the OpenHomeControl reports them.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Time"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Time", version = 1))
public class TimeService extends OpenHomeService implements OpenHomeControl.PlayingPositionListener, OpenHomeControl.MetadataListener {

	@UpnpStateVariable
	protected UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes duration = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes seconds = new UnsignedIntegerFourBytes(0);

	/**
	 * Last URI seen, so repeated metadata for the same track is not counted again; it starts null,
	 * so the first non-null URI counts as track 1.
	 */
	private String uri;

	public TimeService(ServiceManager serviceManager, OpenHomeControl player) {
		super(serviceManager, player);
		player.addPositionListener(this);
		player.addMetadataListener(this);
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "TrackCount", stateVariable = "TrackCount"),
			@UpnpOutputArgument(name = "Duration", stateVariable = "Duration"),
			@UpnpOutputArgument(name = "Seconds", stateVariable = "Seconds")})
	public void time() {
	}

	@Override
	public void onPlayingPositionChanged(long position) {
		// Negative values are ignored because the unsigned type cannot hold them; an unchanged
		// value fires nothing.
		if (position < 0 || seconds.getValue() == position)
			return;
		seconds = new UnsignedIntegerFourBytes(position);
		firePropertyChange("Seconds");
	}

	@Override
	public void onPlayingLengthChanged(long length) {
		// Same rule as the position: negative lengths are dropped and an unchanged length fires no
		// event.
		if (length < 0 || duration.getValue() == length)
			return;
		duration = new UnsignedIntegerFourBytes(length);
		firePropertyChange("Duration");
	}

	/**
	 * A new track URI counts one more track and starts at second 0.
	 */
	@Override
	public void onMetadataChanged(String uri, String metadata) {
		if (uri == null || uri.equals(this.uri))
			return;
		this.uri = uri;
		// Increments in place; true makes the counter roll over to 1 rather than 0 past the
		// unsigned 32-bit maximum.
		trackCount.increment(true);
		seconds = new UnsignedIntegerFourBytes(0);
		// Seconds is reported even when it was already 0, together with TrackCount in one call.
		firePropertyChange("TrackCount,Seconds");
	}
}
