package com.evvera.upnp.polling;

/**
 * How the state of a remote renderer is followed: by GENA events, or by polling it every
 * pollingIntervalMs. The position (Time) is always polled while playing, at the same interval.
 */
public class PollingSettings {

	public static final int DEFAULT_TIME_POLLING_INTERVAL_MS = 1000;

	private volatile boolean useEventing = false;
	private volatile int pollingIntervalMs = DEFAULT_TIME_POLLING_INTERVAL_MS;

	public boolean isUseEventing() {
		return useEventing;
	}

	public void setUseEventing(boolean useEventing) {
		this.useEventing = useEventing;
	}

	public int getPollingIntervalMs() {
		return pollingIntervalMs;
	}

	public void setPollingIntervalMs(int pollingIntervalMs) {
		this.pollingIntervalMs = pollingIntervalMs > 0 ? pollingIntervalMs : DEFAULT_TIME_POLLING_INTERVAL_MS;
	}
}
