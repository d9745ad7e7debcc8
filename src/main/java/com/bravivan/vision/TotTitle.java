/*
 * Decodes a title packet. The type byte selects the channel, and four bytes of position,
 * alignment, colour index and flags follow. Unless the append-only flag is set, three
 * little-endian shorts describing a text diff come next. All remaining bytes become the diff's
 * insert text.
 */
package com.bravivan.vision;

import android.util.Log;

import java.util.Arrays;

public class TotTitle {
    public static final String TAG = "TotTitle";
    public static final byte TOTTITLE_FLAG_MUTE_TEXTONSTAGE =   0b01000000;
    public static final byte TOTTITLE_FLAG_CLEAR_TITLE =        0b00100000;
    public static final byte TOTTITLE_FLAG_LITERALTEXT_MODE =   0b00010000;
    public static final byte TOTTITLE_FLAG_HIDE_NONFULLSCREEN_TITLE = 0b00000100;
    public static final byte TOTTITLE_FLAG_RTTDIFF_MARKUPDATA = 0b00001000;
    public static final byte TOTTITLE_FLAG_IS_FINAL_TITLE = 0b00000001;
    public static final byte TOTTITLE_FLAG_RTTDIFF_APPENDONLY = 0x02;

    public byte m_ChannelNumber;

    public byte m_TotPacketType;
    public byte m_TextPosition;
    public byte m_TextAlignment;
    public byte m_TextColorIndex;
    public byte m_Flags;

    public RttDiff m_RttDiff;


    /**
     * Type 0 maps to channel 0 and types 50 to 99 map to 0 to 49, so 57 gives 7. Type bytes of 128
     * and above read negative and are refused.
     */
    boolean TotPacketType2ChannelNumber(byte totpackettype)
    {
        if (totpackettype == 0) {
            m_ChannelNumber = 0;
            return true;
        }
        else if (totpackettype >= 50 && totpackettype <= 99) {
            m_ChannelNumber = (byte)(totpackettype - 50);
            return true;
       }

       return false;
    }

    public int unpack(byte[] data, int dataLen) {
        if (dataLen >= 5) {
            if (!TotPacketType2ChannelNumber(data[0])) {
                return -2;  // wrong TotPacketType
            }

            m_TotPacketType = data[0];
            m_TextPosition =  data[1];
            m_TextAlignment =  data[2];
            m_TextColorIndex =  data[3];
            m_Flags =  data[4];

            // A fresh RttDiff is made for each parse. With append-only set, its three offset
            // fields are not assigned here.
            m_RttDiff = new RttDiff();
            boolean appendOnly = (m_Flags & TOTTITLE_FLAG_RTTDIFF_APPENDONLY) != 0;

            int headerLen = 5;
            if (!appendOnly)
            {
                // This -1 comes after the header fields and m_RttDiff have already been
                // overwritten.
                if (dataLen < 11) {
                    return -1;  // incomplete package
                }
                headerLen += 6;	//3*short

                // The casts to short make values above 32767 negative.
                m_RttDiff.m_DiffPosFromEnd = (short)((data[5] & 0xFF) | ((data[6] & 0xFF)<<8));
                m_RttDiff.m_DiffRemoveCount = (short)((data[7] & 0xFF) | ((data[8] & 0xFF)<<8));
                m_RttDiff.m_DiffChksumPosToEnd = (short)((data[9] & 0xFF) | ((data[10] & 0xFF)<<8));
            }

            // The text runs from the header end up to dataLen and is decoded with the platform
            // default charset.
            m_RttDiff.m_DiffInsertText = new String(Arrays.copyOfRange(data, headerLen, dataLen));
            //replace all SOFT HYPHEN (0x00AD) with WORD JOINER (0x2060)
            m_RttDiff.m_DiffInsertText = m_RttDiff.m_DiffInsertText.replace((char) 0x00AD, (char) 0x2060);
        }
        else {
            Log.d(TAG, "CTotTitle::UnPack: package is incomplete " + dataLen);
            return -1;
        }

        return 0;
    }
}
