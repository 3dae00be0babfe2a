package com.evvera.upnp.linn.service;

import java.util.ArrayList;

/**
 * The OpenHome IdArray: the ids of a playlist's tracks in order, each a 32-bit unsigned big-endian
 * integer, sent base64-encoded (and so received as bytes).
 */
public class IdArray {

	/**
	 * The ids in array order. Trailing bytes that do not make up a whole id are ignored.
	 */
	public static ArrayList<Long> parse(byte[] idArray) {
		ArrayList<Long> ids = new ArrayList<Long>(idArray.length / 4);
		for (int i = 0; i + 4 <= idArray.length; i += 4) {
			ids.add(((idArray[i] & 0xffL) << 24) | ((idArray[i + 1] & 0xffL) << 16)
					| ((idArray[i + 2] & 0xffL) << 8) | (idArray[i + 3] & 0xffL));
		}
		return ids;
	}
}
