/*
 * Mirrors the OpenHomeControl's volume and mute and sets them through it. It registers as a volume
 * listener, so changes made on the player arrive through onVolumeChanged and onMuteChanged. The
 * setter actions call the player and then pass the same value to those callbacks, so local and
 * remote changes share one update-and-event path. Balance and fade accept only 0, and their inc
 * and dec actions always fail.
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
 * OpenHome Volume service on the renderer's RenderingControl: volume 0..100 in steps of 1, mute.
 * The AV renderer has no balance or fade, so their maximum is 0 and only 0 is accepted.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Volume"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Volume", version = 1))
public class VolumeService extends OpenHomeService implements OpenHomeControl.VolumeListener {

	/**
	 * Used for VolumeMax, VolumeLimit, VolumeUnity and VolumeSteps, so one step is one volume
	 * unit.
	 */
	static final long VOLUME_MAX = 100;

	@UpnpStateVariable
	protected UnsignedIntegerFourBytes volume = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable
	protected boolean mute;
	@UpnpStateVariable(datatype = "i4")
	protected int balance = 0;
	@UpnpStateVariable(datatype = "i4")
	protected int fade = 0;
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes volumeLimit = new UnsignedIntegerFourBytes(VOLUME_MAX);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes volumeMax = new UnsignedIntegerFourBytes(VOLUME_MAX);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes volumeUnity = new UnsignedIntegerFourBytes(VOLUME_MAX);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes volumeSteps = new UnsignedIntegerFourBytes(VOLUME_MAX);
	/**
	 * 100 steps of 1024 milli-dB span 102400 milli-dB, about 102 dB from 0 to the maximum.
	 */
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes volumeMilliDbPerStep = new UnsignedIntegerFourBytes(1024);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes balanceMax = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes fadeMax = new UnsignedIntegerFourBytes(0);

	public VolumeService(ServiceManager serviceManager, OpenHomeControl player) {
		super(serviceManager, player);
		player.addVolumeListener(this);
	}

	@Override
	public void onVolumeChanged(long newVolume) {
		// Reports outside 0..100 are clamped, so 150 becomes 100 and -5 becomes 0; the equality
		// test compares the unclamped value, so such reports fire even when the stored value is
		// already at the bound.
		if (volume.getValue() == newVolume)
			return;
		volume = new UnsignedIntegerFourBytes(Math.min(Math.max(newVolume, 0), VOLUME_MAX));
		firePropertyChange("Volume");
	}

	@Override
	public void onMuteChanged(boolean newMuteValue) {
		if (mute == newMuteValue)
			return;
		mute = newMuteValue;
		firePropertyChange("Mute");
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "VolumeMax", stateVariable = "VolumeMax"),
			@UpnpOutputArgument(name = "VolumeUnity", stateVariable = "VolumeUnity"),
			@UpnpOutputArgument(name = "VolumeSteps", stateVariable = "VolumeSteps"),
			@UpnpOutputArgument(name = "VolumeMilliDbPerStep", stateVariable = "VolumeMilliDbPerStep"),
			@UpnpOutputArgument(name = "BalanceMax", stateVariable = "BalanceMax"),
			@UpnpOutputArgument(name = "FadeMax", stateVariable = "FadeMax")})
	public void characteristics() {
	}

	/**
	 * A volume above VolumeLimit fails with 702.
	 */
	@UpnpAction
	public void setVolume(@UpnpInputArgument(name = "Value", stateVariable = "Volume") UnsignedIntegerFourBytes value) throws ActionException {
		// getValue gives a long, so a value above volumeLimit, such as 101, reaches applyVolume
		// and fails there with 702.
		applyVolume(value.getValue());
	}

	/**
	 * Shared by setVolume, volumeInc and volumeDec. The player is set before the field; if a
	 * player callback has already stored the same value, the equality check in onVolumeChanged
	 * stops a second event.
	 */
	private void applyVolume(long newVolume) throws ActionException {
		if (newVolume < 0 || newVolume > volumeLimit.getValue())
			throw new ActionException(702, "Volume invalid");
		try {
			_player.setVolume(newVolume);
		} catch (Exception e) {
			handlePlayerException(e);
		}
		onVolumeChanged(newVolume);
	}

	@UpnpAction
	public void volumeInc() throws ActionException {
		// At the limit this does nothing instead of failing: at 100 it is a no-op, and at 40 it
		// sets 41.
		if (volume.getValue() < volumeLimit.getValue())
			applyVolume(volume.getValue() + 1);
	}

	@UpnpAction
	public void volumeDec() throws ActionException {
		// At 0 this does nothing, so the value never tries to go below 0.
		if (volume.getValue() > 0)
			applyVolume(volume.getValue() - 1);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Volume"))
	public void volume() {
	}

	/**
	 * Only 0, the one value allowed by BalanceMax 0, is accepted, and accepting it changes
	 * nothing.
	 */
	@UpnpAction
	public void setBalance(@UpnpInputArgument(name = "Value", stateVariable = "Balance") int value) throws ActionException {
		if (value != 0)
			throw new ActionException(703, "Balance invalid");
	}

	/**
	 * Always fails, because balance cannot move away from 0.
	 */
	@UpnpAction
	public void balanceInc() throws ActionException {
		throw new ActionException(703, "Balance invalid");
	}

	@UpnpAction
	public void balanceDec() throws ActionException {
		throw new ActionException(703, "Balance invalid");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Balance"))
	public void balance() {
	}

	/**
	 * Only 0 is accepted, matching FadeMax 0; any other value fails with 704.
	 */
	@UpnpAction
	public void setFade(@UpnpInputArgument(name = "Value", stateVariable = "Fade") int value) throws ActionException {
		if (value != 0)
			throw new ActionException(704, "Fade invalid");
	}

	/**
	 * Always fails, because fade cannot move away from 0.
	 */
	@UpnpAction
	public void fadeInc() throws ActionException {
		throw new ActionException(704, "Fade invalid");
	}

	@UpnpAction
	public void fadeDec() throws ActionException {
		throw new ActionException(704, "Fade invalid");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Fade"))
	public void fade() {
	}

	/**
	 * The player is called first; onMuteChanged then stores the value and fires only if it differs
	 * from the current one.
	 */
	@UpnpAction
	public void setMute(@UpnpInputArgument(name = "Value", stateVariable = "Mute") boolean value) throws ActionException {
		try {
			_player.setMuted(value);
		} catch (Exception e) {
			handlePlayerException(e);
		}
		onMuteChanged(value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Mute"))
	public void mute() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "VolumeLimit"))
	public void volumeLimit() {
	}
}
