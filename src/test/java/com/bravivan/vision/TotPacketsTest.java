package com.bravivan.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class TotPacketsTest {

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void titleTypesMapToChannelsAndCarryTheirDiff() {
        TotTitle title = new TotTitle();
        byte[] diff = {57, 1, 2, 3, 0, 0x2C, 0x01, 2, 0, (byte) 0xFE, (byte) 0xFF, 'h', 'i'};
        assertEquals(0, title.unpack(diff, diff.length));
        assertEquals(7, title.m_ChannelNumber);
        assertEquals(300, title.m_RttDiff.m_DiffPosFromEnd);
        assertEquals(2, title.m_RttDiff.m_DiffRemoveCount);
        assertEquals(-2, title.m_RttDiff.m_DiffChksumPosToEnd);
        assertEquals("hi", title.m_RttDiff.m_DiffInsertText);

        byte[] append = {0, 0, 0, 0, 2, 'a', (byte) 0xC2, (byte) 0xAD, 'b'};
        assertEquals(0, title.unpack(append, append.length));
        assertEquals(0, title.m_ChannelNumber);
        assertEquals(0, title.m_RttDiff.m_DiffPosFromEnd);
        assertEquals("a\u2060b", title.m_RttDiff.m_DiffInsertText);
    }

    @Test
    public void titlesOfOtherTypesOrTooShortAreRejected() {
        TotTitle title = new TotTitle();
        assertEquals(-2, title.unpack(new byte[] {49, 0, 0, 0, 2}, 5));
        assertEquals(-2, title.unpack(new byte[] {100, 0, 0, 0, 2}, 5));
        assertEquals(-1, title.unpack(new byte[] {50, 0, 0, 0}, 4));
        assertEquals(-1, title.unpack(new byte[] {50, 0, 0, 0, 0, 1, 0, 0, 0, 0}, 10));
    }

    @Test
    public void commandsNeedTypeOneAndSixBytes() {
        TotCommand command = new TotCommand();
        assertEquals(0, command.unpack(new byte[] {1, 10, 1, 2, 3, 4}, 6));
        assertEquals(10, command.m_Command);
        assertEquals(1, command.m_Arg0);
        assertEquals(4, command.m_Arg3);
        assertEquals(-2, command.unpack(new byte[] {2, 3, 1, 0, 0, 0}, 6));
        assertEquals(-1, command.unpack(new byte[] {1, 3, 1, 0, 0}, 5));
        assertEquals(10, command.m_Command);
    }

    @Test
    public void infoReadsItsVersionAndTheOptionalCompatibleRevision() {
        TotInfo info = new TotInfo();
        byte[] data = {11, 2, 0, 1, 1, 5, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 3, 0};
        assertEquals(0, info.unpack(data, 11));
        assertEquals(2, info.m_TotVersionMajor);
        assertEquals(257, info.m_TotVersionMinor);
        assertEquals(5, info.m_TotVersionRevision);
        assertEquals(0xFFFFFFFFL, info.m_TotVersionBuild);
        assertEquals(5, info.m_TotVersionCompatibleRevision);
        assertEquals(0, info.unpack(data, 13));
        assertEquals(3, info.m_TotVersionCompatibleRevision);
        assertEquals(-1, info.unpack(data, 10));
        data[0] = 12;
        assertEquals(-2, info.unpack(data, 13));
    }

    @Test
    public void isCompatibleComparesWithTheCompatibleRevision() {
        TotInfo info = new TotInfo();
        info.m_TotVersionMajor = 1;
        info.m_TotVersionMinor = 2;
        info.m_TotVersionRevision = 5;
        info.m_TotVersionCompatibleRevision = 3;
        assertEquals(1, info.IsCompatible(0, 9, 9));
        assertEquals(-1, info.IsCompatible(1, 3, 0));
        assertEquals(-1, info.IsCompatible(1, 2, 6));
        assertEquals(0, info.IsCompatible(1, 2, 5));
        assertEquals(-3, info.IsCompatible(1, 2, 3));
        assertEquals(-2, info.IsCompatible(1, 2, 4));
        assertEquals(2, info.IsCompatible(1, 2, 2));
        info.m_TotVersionCompatibleRevision = 6;
        assertEquals(0, info.IsCompatible(1, 2, 2));
    }

    @Test
    public void channelInfoRecordsFillTheActiveList() {
        TotChannelManager manager = new TotChannelManager();
        byte[] data = bytes("\u000c\u0003\u0008deu\n1\ngt\u0001\u0006eng\n0\n\u0032\u0003fra\u0002\u0006nld\n1\n;\u0009\u0003spa");
        assertEquals(TotChannelManager.SUCCESS, manager.unpack(data, data.length));
        assertEquals(3, manager.channelData.size());
        assertFalse(manager.channelData.get(1).active);
        assertEquals("gt", manager.channelData.get(3).sourceType);

        Map<Integer, TotChannel> active = new TreeMap<>();
        manager.updateActiveLangList(active);
        assertEquals(2, active.size());
        assertEquals("nld", active.get(0).langCode);
        assertEquals(2, active.get(0).channelNumber);
        assertEquals("deu", active.get(1).langCode);
        assertTrue(active.get(1).active);
    }

    @Test
    public void badChannelInfoIsRejected() {
        TotChannelManager manager = new TotChannelManager();
        byte[] good = bytes("\u000c\u0001\u0008eng\n1\ngt");
        manager.unpack(good, good.length);

        byte[] wrongType = bytes("\u000b\u0002\u0008deu\n1\ngt");
        assertEquals(TotChannelManager.ERROR_WRONG_TOTPACKET_TYPE, manager.unpack(wrongType, wrongType.length));
        assertEquals("eng", manager.channelData.get(1).langCode);

        assertEquals(TotChannelManager.ERROR_PACKAGE_INCOMPLETE, manager.unpack(good, 0));
        byte[] tooLong = bytes("\u000c\u0002\u0008deu\n1\ngt\u0003\u0020fra\n1\n");
        assertEquals(TotChannelManager.ERROR_PACKAGE_INCOMPLETE, manager.unpack(tooLong, tooLong.length));
        assertEquals(1, manager.channelData.size());
        assertEquals("deu", manager.channelData.get(2).langCode);
        byte[] negative = bytes("\u000c\u0002\u0090deu\n1\ngt");
        assertEquals(TotChannelManager.ERROR_PACKAGE_INCOMPLETE, manager.unpack(negative, negative.length));
    }
}
