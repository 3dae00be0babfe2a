package com.evvera.common.utils;

import java.util.Locale;

public class ImageUtils {

	/**
	 * An image/* type, parameters allowed. Case does not matter.
	 */
	public static boolean isImageMimeType(String mimeType) {
		return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("image/");
	}
}
