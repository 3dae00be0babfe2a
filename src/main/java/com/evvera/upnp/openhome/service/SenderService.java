/*
 * Reports a fixed sender state: Disabled status, no audio, and an empty presentation URL, metadata
 * and attributes. Every action has an empty body and returns the field named by its stateVariable.
 * No method in this class changes any of these fields or calls the player.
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

/**
 * OpenHome Sender service. An AV renderer cannot send its audio to other receivers, so the sender
 * is reported disabled and without audio. Bound but not exposed by the device.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Sender"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Sender", version = 1))
public class SenderService extends OpenHomeService {

	@UpnpStateVariable
	protected String presentationUrl = "";
	@UpnpStateVariable
	protected String metadata = "";
	@UpnpStateVariable
	protected boolean audio = false;
	/**
	 * Enabled and Blocked are allowed values, but only Disabled is ever held in this class.
	 */
	@UpnpStateVariable(allowedValues = {"Enabled", "Disabled", "Blocked"})
	protected String status = "Disabled";
	@UpnpStateVariable
	protected String attributes = "";

	public SenderService(ServiceManager serviceManager, OpenHomeControl player) {
		super(serviceManager, player);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "PresentationUrl"))
	public void presentationUrl() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Metadata"))
	public void metadata() {
	}

	/**
	 * Stays false, consistent with the Disabled status.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Audio"))
	public void audio() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Status"))
	public void status() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Attributes"))
	public void attributes() {
	}
}
