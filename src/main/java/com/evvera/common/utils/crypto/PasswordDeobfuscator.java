package com.evvera.common.utils.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The reversible encoding of the strings the settings file stores (user names of stored
 * credentials): UTF-8 bytes, each one XOR-ed with a position-dependent mask. deobfuscate undoes
 * obfuscate; it is not a decoder of the program's hidden constants.
 */
public class PasswordDeobfuscator {

	private static byte mask(int i) {
		return (byte) (0x5A + 31 * i);
	}

	public static byte[] obfuscate(String s) {
		if (s == null)
			return null;
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
			bytes[i] ^= mask(i);
		return bytes;
	}

	public static String deobfuscate(byte[] obfuscated) {
		if (obfuscated == null)
			return null;
		byte[] bytes = new byte[obfuscated.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (obfuscated[i] ^ mask(i));
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
