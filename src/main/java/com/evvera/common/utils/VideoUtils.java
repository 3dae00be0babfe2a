package com.evvera.common.utils;

import java.util.Locale;

public class VideoUtils {

	/**
	 * A video/* type, parameters allowed. Case does not matter.
	 */
	public static boolean isVideoMimeType(String mimeType) {
		return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("video/");
	}
}
