package com.evvera.upnp.common.handler;

import com.evvera.upnp.stream.StreamResource;

import org.jupnp.model.meta.Device;

/**
 * Serves the streams of one remote device: turns a URL and its DIDL metadata into the resource that
 * the device is to play.
 */
public abstract class DeviceHandler {

	protected final Device remoteDevice;

	public DeviceHandler(Device remoteDevice) {
		this.remoteDevice = remoteDevice;
	}

	public Device getRemoteDevice() {
		return remoteDevice;
	}

	/**
	 * The URL and metadata to give the device for the given ones, or null when this handler does
	 * not rewrite them.
	 */
	public abstract StreamResource getStreamResource(String url, String didl);
}
