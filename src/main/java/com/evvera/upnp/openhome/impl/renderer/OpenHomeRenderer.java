package com.evvera.upnp.openhome.impl.renderer;

import com.evvera.upnp.openhome.OpenHomeDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;

/**
 * The OpenHome device of a remote UPnP AV renderer: an OpenHomeDevice whose OpenHomeControl
 * (AVRendererControl) drives the renderer's AVTransport and RenderingControl and follows its state.
 * Its UDN is derived from the renderer's, so it stays the same from one start to the next.
 */
public class OpenHomeRenderer extends OpenHomeDevice {

	final AVRendererControl rendererControl;

	OpenHomeRenderer(UDN udn, DeviceDetails details, Icon[] icons, String room, String name,
			AVRendererControl rendererControl, CredentialsHandler credentialsHandler, CredentialsStore credentialsStore) throws ValidationException {
		super(udn, details, icons, room, name, rendererControl, credentialsHandler, credentialsStore);
		this.rendererControl = rendererControl;
		// each service listens to the control from its construction on: make them all now
		for (LocalService<?> service : device.getServices())
			service.getManager().getImplementation();
	}

	public static UDN makeUdn(RemoteDevice remoteDevice) {
		String remoteUdn = remoteDevice.getIdentity().getUdn().getIdentifierString();
		return new UDN(UUID.nameUUIDFromBytes(("OpenHome:" + remoteUdn).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Makes the OpenHome device of the renderer (not yet added to a registry) and starts following
	 * the renderer's state. Its friendly name is "room:name" (the renderer's own name where these
	 * are empty).
	 */
	public static OpenHomeRenderer create(ControlPoint controlPoint, RemoteDevice remoteDevice, String room, String name, String version,
			CredentialsHandler credentialsHandler, CredentialsStore credentialsStore) throws ValidationException {

		String remoteName = remoteDevice.getDetails().getFriendlyName();
		if (room == null || room.isEmpty())
			room = remoteName;
		if (name == null || name.isEmpty())
			name = remoteName;

		ManufacturerDetails manufacturer = remoteDevice.getDetails().getManufacturerDetails();
		DeviceDetails details = new DeviceDetails(
				room + ":" + name,
				manufacturer == null ? new ManufacturerDetails("OpenHome") : manufacturer,
				new ModelDetails("OpenHome renderer", "OpenHome renderer for " + remoteName, version));

		AVRendererControl control = new AVRendererControl(controlPoint, remoteDevice);
		OpenHomeRenderer renderer = new OpenHomeRenderer(makeUdn(remoteDevice), details, null, room, name,
				control, credentialsHandler, credentialsStore);
		control.start();
		return renderer;
	}

	public AVRendererControl getRendererControl() {
		return rendererControl;
	}

	public void setUseEventing(boolean useEventing) {
		rendererControl.setUseEventing(useEventing);
	}

	public void setPollingIntervalMs(int pollingIntervalMs) {
		rendererControl.setPollingIntervalMs(pollingIntervalMs);
	}

	public void setGapless(boolean gapless) {
		rendererControl.setGapless(gapless);
	}

	public boolean isGapless() {
		return rendererControl.isGapless();
	}
}
