package com.evvera.common.utils;

import java.nio.ByteBuffer;

// unsigned fields in the buffer's byte order: writeLong puts 32 bits, writeInt 16 bits (RIFF/WAV sizes)
public class ByteBufferUtils {

    public static void writeLong(ByteBuffer buffer, long value) {
        buffer.putInt((int) (value & 0xFFFFFFFFL));
    }

    public static void writeInt(ByteBuffer buffer, int value) {
        buffer.putShort((short) (value & 0xFFFF));
    }
}
