package com.evvera.common.utils;

import java.util.Locale;

public class FormatUtils {

	/**
	 * A grouping key: the letters and digits of s, in lower case, so that "The Wall " and "the
	 * wall" give the same key. Null gives "".
	 */
	public static String makeKey(String s) {
		if (s == null)
			return "";
		StringBuilder key = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c))
				key.append(Character.toLowerCase(c));
		}
		return key.toString();
	}

	/**
	 * Seconds as m:ss, or h:mm:ss from one hour on (205 gives 3:25, 3725 gives 1:02:05).
	 */
	public static String formatDuration(long seconds) {
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.ROOT, "%d:%02d", minutes, secs);
	}
}
