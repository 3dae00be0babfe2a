/*
 * Checks that IdArray.parse reads a byte array as consecutive four-byte big-endian unsigned ids,
 * returned as longs in input order.
 */
package com.evvera.upnp.linn.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class IdArrayTest {

	@Test
	public void idsAreBigEndianUnsigned32BitIntegersInOrder() {
		// Worked bytes: 0,0,0,1 gives 1, 0,0,1,0 gives 256, and four 0xff bytes give 4294967295,
		// which only fits because the value is read as unsigned into a long.
		byte[] bytes = {0, 0, 0, 1, 0, 0, 1, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		assertEquals(Arrays.asList(1L, 256L, 4294967295L), IdArray.parse(bytes));
	}

	@Test
	public void evented_base64_value_is_parsed_after_decoding() {
		// "AAAAAgAAAAM=" is the base64 of ids 2 and 3
		assertEquals(Arrays.asList(2L, 3L), IdArray.parse(Base64.getDecoder().decode("AAAAAgAAAAM=")));
	}

	@Test
	public void emptyArrayAndTrailingBytes() {
		assertEquals(Arrays.asList(), IdArray.parse(new byte[0]));
		// Six bytes yield one id; the two bytes left over are ignored.
		assertEquals(Arrays.asList(5L), IdArray.parse(new byte[] {0, 0, 0, 5, 0, 0}));
	}
}
