package com.evvera.common.utils;

import java.util.Locale;

public class AudioUtils {

	/**
	 * An audio/* type, parameters allowed (audio/L16;rate=44100). Case does not matter.
	 */
	public static boolean isAudioMimeType(String mimeType) {
		return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("audio/");
	}

	/**
	 * The codec name of an audio MIME type as OpenHome's Info service gives it (MP3, FLAC, WAV,
	 * AIFF, PCM, AAC, ALAC, Vorbis, WMA), null for another type.
	 */
	public static String getCodecName(String mimeType) {
		String type = baseType(mimeType);
		if (type == null)
			return null;
		switch (type) {
			case "audio/mpeg":
			case "audio/mp3":
			case "audio/x-mp3":
				return "MP3";
			case "audio/flac":
			case "audio/x-flac":
				return "FLAC";
			case "audio/wav":
			case "audio/x-wav":
			case "audio/wave":
				return "WAV";
			case "audio/aiff":
			case "audio/x-aiff":
				return "AIFF";
			case "audio/l16":
			case "audio/l24":
				return "PCM";
			case "audio/mp4":
			case "audio/x-m4a":
			case "audio/aac":
			case "audio/aacp":
				return "AAC";
			case "audio/x-alac":
			case "audio/alac":
				return "ALAC";
			case "audio/ogg":
			case "audio/x-ogg":
			case "application/ogg":
				return "Vorbis";
			case "audio/x-ms-wma":
				return "WMA";
			default:
				return null;
		}
	}

	/**
	 * True for the lossless codecs among those of getCodecName.
	 */
	public static boolean isLosslessMimeType(String mimeType) {
		String codec = getCodecName(mimeType);
		return "FLAC".equals(codec) || "WAV".equals(codec) || "AIFF".equals(codec) || "PCM".equals(codec) || "ALAC".equals(codec);
	}

	/**
	 * The type without its parameters, in lower case; null for null.
	 */
	private static String baseType(String mimeType) {
		if (mimeType == null)
			return null;
		int semicolon = mimeType.indexOf(';');
		if (semicolon != -1)
			mimeType = mimeType.substring(0, semicolon);
		return mimeType.trim().toLowerCase(Locale.ROOT);
	}
}
