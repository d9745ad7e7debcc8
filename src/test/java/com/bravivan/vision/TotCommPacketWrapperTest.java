/*
 * Unit tests of TotCommPacketWrapper.Unwrap. Unwrap takes a wrapped packet in UnwrapArgs and
 * rewrites those args: it strips the header, sets the packet type, the lost-packet count and the
 * copy-lost flag, and returns a code. One wrapper serves the whole test instance, so the packet
 * numbering it tracks per reporter carries over from one call to the next within a test.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TotCommPacketWrapperTest {

    final TotCommPacketWrapper wrapper = new TotCommPacketWrapper();
    TotCommPacketWrapper.UnwrapArgs args;

    /** Unwraps a packet from reporter 5 with the given flags and number around a command. */
    byte unwrap(int flagsAndNumber) {
        return unwrap(5, flagsAndNumber);
    }

    /**
     * Builds the packet as 0x7F and 1, a four-byte little-endian reporter id, one byte of flags
     * and number, then the six-byte payload {1, 3, 1, 0, 0, 0}. The tests treat the 0x80 bit as
     * marking an original.
     */
    byte unwrap(int reporter, int flagsAndNumber) {
        args = wrapper.new UnwrapArgs();
        args.RemoteDataPacket = new byte[] {0x7F, 1, (byte) reporter, (byte) (reporter >> 8),
                (byte) (reporter >> 16), (byte) (reporter >> 24), (byte) flagsAndNumber, 1, 3, 1, 0, 0, 0};
        args.RemoteDataPacketCount = args.RemoteDataPacket.length;
        return wrapper.Unwrap(args);
    }

    @Test
    public void originalsAreUnwrappedAndNumbered() {
        // An original numbered 10 returns 1 and is cut down to its 6-byte payload. The same number
        // without 0x80 returns 5, and the next original, 11, returns 0 with nothing lost.
        assertEquals(1, unwrap(0x80 | 10));
        assertArrayEquals(new byte[] {1, 3, 1, 0, 0, 0}, args.RemoteDataPacket);
        assertEquals(6, args.RemoteDataPacketCount);
        assertEquals(1, args.PacketType);
        assertEquals(5, unwrap(10));
        assertEquals(0, unwrap(0x80 | 11));
        assertEquals(0, args.LostPacketCount);
        assertFalse(args.CopyOfPreviousPacketGotLost);
    }

    @Test
    public void gapsCopiesAndLostCopiesAreTold() {
        unwrap(0x80 | 1);
        // Going from 1 to 5 skips 2, 3 and 4, so three packets are lost.
        assertEquals(3, unwrap(0x80 | 5));
        assertEquals(3, args.LostPacketCount);
        assertFalse(args.CopyOfPreviousPacketGotLost);

        // Repeating original 5 returns 6 and leaves the packet whole at 13 bytes.
        assertEquals(6, unwrap(0x80 | 5));
        assertEquals(13, args.RemoteDataPacket.length);
        assertEquals(2, unwrap(6));
        assertFalse(args.CopyOfPreviousPacketGotLost);
        assertEquals(4, unwrap(9));
        assertTrue(args.CopyOfPreviousPacketGotLost);

        assertEquals(0, unwrap(0x80 | 0x40 | 10));
        assertTrue(args.CopyOfPreviousPacketGotLost);
        assertEquals(0, unwrap(0x80 | 11));
        assertFalse(args.CopyOfPreviousPacketGotLost);

        // Numbers wrap at 64: going from 62 to 2 skips 63, 0 and 1, so three are lost.
        unwrap(0x80 | 62);
        assertEquals(3, unwrap(0x80 | 2));
        assertEquals(3, args.LostPacketCount);
    }

    @Test
    public void reportersWithHighIdBytesAreKeptApart() {
        // Reporters 0x80 and 0xFF80 differ only in their higher bytes, yet each keeps its own
        // numbering.
        assertEquals(1, unwrap(0x80, 0x80 | 7));
        assertEquals(1, unwrap(0xFF80, 0x80 | 7));
        assertEquals(5, unwrap(0x80, 7));
    }

    @Test
    public void shortPacketsAreInvalid() {
        args = wrapper.new UnwrapArgs();
        // Seven bytes hold only the header and no payload, so Unwrap returns -1.
        args.RemoteDataPacket = new byte[] {0x7F, 1, 5, 0, 0, 0, (byte) 0x80};
        args.RemoteDataPacketCount = 7;
        assertEquals(-1, wrapper.Unwrap(args));
    }
}
