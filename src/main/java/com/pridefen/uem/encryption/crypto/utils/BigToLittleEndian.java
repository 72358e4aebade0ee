/*
 * Reverses the byte order of a short, int or long by writing it big-endian into a fresh ByteBuffer
 * and reading it back little-endian from index 0, so calls share no state; for example
 * toShort(0x0102) returns 0x0201.
 */
package com.pridefen.uem.encryption.crypto.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BigToLittleEndian {

    public static short toShort(short s) {
        // The buffer is larger than the value, but only its first bytes are written and read at
        // index 0, so the extra space never affects the result.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(s);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort(0);
    }

    public static int toInt(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(i);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(0);
    }

    public static long toLong(long l) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(l);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong(0);
    }
}
