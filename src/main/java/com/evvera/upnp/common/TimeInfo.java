package com.evvera.upnp.common;

/**
 * Time of the current track as an OpenHome Time service reports it.
 */
public class TimeInfo {

	/**
	 * Output of the Time action: TrackCount, Duration and Seconds, in that order.
	 */
	public static class Result {
		public static final String fieldNames[] = {"trackCount", "duration", "seconds"};

		public long trackCount;
		public long duration;
		public long seconds;

		@Override
		public String toString() {
			return String.format("trackCount: %d, duration: %d, seconds: %d", trackCount, duration, seconds);
		}
	}
}
