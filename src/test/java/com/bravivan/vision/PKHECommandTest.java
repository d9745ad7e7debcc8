/*
 * Robolectric tests of the PKHE frame layout of command, index, count and payload bytes, as packed
 * by the factory methods and checked by unpack.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PKHECommandTest {

    @Test
    public void commandsPackTheirValuesLowByteFirst() {
        // 0x1234 packs as 0x34 then 0x12 after the header 0x06, 0x03, 2; getUSAVar puts its
        // argument in the index byte and sends no payload.
        assertArrayEquals(new byte[] {0x06, 0x03, 2, 0x34, 0x12},
                PKHECommand.setChannelNumber((short) 0x1234).pack());
        assertArrayEquals(new byte[] {0x24, 0, 4, 0x78, 0x56, 0x34, 0x12},
                PKHECommand.setFrequency(0x12345678).pack());
        assertArrayEquals(new byte[] {0x05, 0x06, 0}, PKHECommand.getUSAVar((byte) 6).pack());
        assertArrayEquals(new byte[] {0x40, 0, 1, 2}, PKHECommand.setTOTReceiveMode().pack());
    }

    @Test
    public void unpackReadsAFrameUpToItsCount() {
        PKHECommand command = new PKHECommand();
        // Count 2 takes 0x01 and 0x2C and ignores the trailing 0x7F bytes; length is 3 header
        // bytes plus 2, and toInt reads the pair as 0x012C, which is 300.
        byte[] data = {0x05, 0x06, 2, 0x01, 0x2C, 0x7F, 0x7F};
        assertTrue(command.unpack(data, (byte) data.length));
        assertEquals(0x05, command.command);
        assertEquals(6, command.index);
        assertEquals(5, command.length());
        assertEquals(300, command.toInt());

        assertTrue(command.unpack(new byte[] {0x40, 0, 0}, (byte) 3));
        assertEquals(0, command.payload.length);
    }

    @Test
    public void unpackRejectsShortNegativeAndOverlongFrames() {
        PKHECommand command = new PKHECommand();
        assertFalse(command.unpack(new byte[] {0x00, 0}, (byte) 2));
        assertFalse(command.unpack(null, (byte) 0));

        // Count byte 0x80 is -128 as a signed byte, so the frame is refused, and count and payload
        // are reset to empty.
        assertFalse(command.unpack(new byte[] {(byte) 0xE1, 1, (byte) 0x80, 1, 2}, (byte) 5));
        assertEquals(0, command.count);
        assertEquals(0, command.payload.length);

        // Count 4 needs 7 bytes: 6 given is too few, and a claimed 60 does not help when the array
        // holds only 5.
        assertFalse(command.unpack(new byte[] {0x00, 0, 4, 1, 2, 3, 4}, (byte) 6));
        assertFalse(command.unpack(new byte[] {0x00, 0, 4, 1, 2}, (byte) 60));
    }
}
