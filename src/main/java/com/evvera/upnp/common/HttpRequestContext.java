package com.evvera.upnp.common;

import com.evvera.upnp.streaming.StreamRequest;

import java.net.InetAddress;

import org.jupnp.model.profile.RemoteClientInfo;

/**
 * The HTTP request of a control point's action: its remote address and user agent, from jUPnP's
 * RemoteClientInfo of the invocation (null for a local call).
 */
public class HttpRequestContext implements StreamRequest {

	private final RemoteClientInfo clientInfo;

	public HttpRequestContext(RemoteClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	@Override
	public InetAddress getRemoteAddress() {
		return clientInfo == null ? null : clientInfo.getRemoteAddress();
	}

	@Override
	public String getUserAgent() {
		return clientInfo == null ? null : clientInfo.getRequestUserAgent();
	}
}
