/*
 * Keeps one eight-byte event record as raw bytes, taken out of a payload by index and handed back
 * as a copy.
 */
package com.bravivan.vision;

import java.util.Arrays;

/**
 * One event record of an async event report: a fixed number of bytes, several of which may stand
 * one after the other in a report's payload.
 */
public class ev_event_t {
    public static final int SIZE = 8;

    public byte[] data = new byte[SIZE];

    public int sizeOf() {
        return SIZE;
    }

    /**
     * Reads the index-th record of the given bytes.
     */
    public void unpack(byte[] bytes, int index) {
        // Index 2 copies bytes 16 to 23 into a new array that replaces data.
        data = Arrays.copyOfRange(bytes, index * SIZE, (index + 1) * SIZE);
    }

    public byte[] pack() {
        return Arrays.copyOf(data, SIZE);
    }
}
