package com.evvera.upnp.utils.didl;

/**
 * Track numbers that titles carry in front, as in "01 - Intro", "2. Song" or "03_Song".
 */
public class TrackNumbers {

	/**
	 * The number of one to three leading digits followed by a space, '.', '-', '_' or ')'; null
	 * when the title does not start so (or is null).
	 */
	public static Integer fromTitle(String title) {
		if (title == null)
			return null;

		int digits = 0;
		while (digits < title.length() && Character.isDigit(title.charAt(digits)) && title.charAt(digits) < 128)
			digits++;

		if (digits == 0 || digits > 3 || digits == title.length())
			return null;

		if (" .-_)".indexOf(title.charAt(digits)) == -1)
			return null;

		return Integer.parseInt(title.substring(0, digits));
	}
}
