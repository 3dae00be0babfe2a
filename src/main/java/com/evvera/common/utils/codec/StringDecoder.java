package com.evvera.common.utils.codec;

import com.evvera.common.utils.crypto.PasswordDeobfuscator;

/**
 * Another name of PasswordDeobfuscator.deobfuscate, as some callers name it.
 */
public class StringDecoder {

	public static String decode(byte[] encoded) {
		return PasswordDeobfuscator.deobfuscate(encoded);
	}
}
