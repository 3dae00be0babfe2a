package com.evvera.common.utils;

import java.nio.ByteBuffer;

// unsigned fields in the buffer's byte order (RIFF/WAV sizes)
public class ByteBufferUtils {

    public static void writeUInt32(ByteBuffer buffer, long value) {
        buffer.putInt((int) (value & 0xFFFFFFFFL));
    }

    public static void writeUInt16(ByteBuffer buffer, int value) {
        buffer.putShort((short) (value & 0xFFFF));
    }
}
