package com.evvera.upnp.streaming;

import java.net.InetAddress;

/**
 * The request that asks for a stream: who asked, and with which user agent.
 */
public interface StreamRequest {

	InetAddress getRemoteAddress();

	String getUserAgent();
}
