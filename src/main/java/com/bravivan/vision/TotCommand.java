/*
 * Decodes a command packet whose first byte must be 1, followed by a command code and four
 * argument bytes. unpack returns 0 on success, -1 when fewer than six bytes are given and -2 on a
 * wrong first byte.
 */
package com.bravivan.vision;

import android.util.Log;

public class TotCommand {
    public static final String TAG = "TotCommand";

    public static final byte TOTCOMMAND_NONE = 0;
    public static final byte TOTCOMMAND_BLANKTITLE = 1;
    public static final byte TOTCOMMAND_BLANKTITLE_CLEARPENDING = 2;
    public static final byte TOTCOMMAND_BLANK_CLEARALL = 3;
    public static final byte TOTCOMMAND_MOVETITLE = 4;
    public static final byte TOTCOMMAND_ONLINE_STATECHANGE = 5;
    public static final byte TOTCOMMAND_EXIT_REMOTE_APPLICATION_DISPLAY = 6;
    public static final byte TOTCOMMAND_HIDE_NONFULLSCREEN_TITLE = 7;
    public static final byte TOTCOMMAND_RFCHANNEL_CHANGE = 8;
    public static final byte TOTCOMMAND_BLANK_CLEARPENDING = 9;
    public static final byte TOTCOMMAND_SHOW_RETURNME_MESSAGE = 10;
    public static final byte TOTCOMMAND_SHOW_WIFI_LICENSE_MESSAGE = 11;
    public static final byte TOTCOMMAND_FLUSH_DOSE_QUEUE = 12;

    public byte m_Command;
    public byte m_Arg0;
    public byte m_Arg1;
    public byte m_Arg2;
    public byte m_Arg3;

    public int unpack(byte[] data, int dataLen) {
        // Bytes past the sixth are ignored. On any failure the fields keep their previous values.
        if (dataLen >= 6)	{
            // The length is checked first, so a short packet with a wrong first byte returns -1,
            // not -2.
            if (data[0] != 1) {
                return -2;
            }

            m_Command =  data[1];
            m_Arg0 =  data[2];
            m_Arg1 =  data[3];
            m_Arg2 =  data[4];
            m_Arg3 =  data[5];
        } else {
            Log.d(TAG, "CTotCommand::UnPack: package is incomplete " + dataLen);
            return -1;
        }
        return 0;
    }
}
