package com.evvera.common.utils.codec;

import com.evvera.common.utils.crypto.PasswordDeobfuscator;

import java.nio.charset.StandardCharsets;

/**
 * Strings to and from bytes: the settings encoding of PasswordDeobfuscator (decode), and plain
 * UTF-8 (bytesToString).
 */
public class StringCodec {

	public static String decode(byte[] encoded) {
		return PasswordDeobfuscator.deobfuscate(encoded);
	}

	public static String bytesToString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
