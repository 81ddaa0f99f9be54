package com.dataeye.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads a record written by Account.toBytes. Reading past the end throws
 * java.nio.BufferUnderflowException.
 */
public class ByteReader {
    private final ByteBuffer buffer;

    public ByteReader(byte[] bytes) {
        buffer = ByteBuffer.wrap(bytes);
    }

    public int readInt() {
        return buffer.getInt();
    }

    public boolean readBoolean() {
        return buffer.get() != 0;
    }

    /** A UTF-8 string after its length; a length of -1 stands for null. */
    public String readString() {
        int length = buffer.getInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
