/*
 * Builds and parses binary command frames. Each frame is a three-byte header (command, index,
 * count) followed by count payload bytes. Static factories fill in the header and payload for
 * requests, pack turns a frame into bytes for sending, and unpack fills an instance from received
 * bytes. Received payloads are then read through toInt, toByte or parseRemoteMessage. Multi-byte
 * values written into payloads go low byte first.
 */
package com.bravivan.vision;

import android.util.Log;

import java.util.Arrays;

public class PKHECommand {
    /**
     * Header fields in wire order. pack copies exactly count payload bytes, so payload must hold
     * at least count bytes.
     */
    public byte command;
    public byte index;
    public byte count;

    public byte[] payload;

    //define command and parameter values
    public static byte PKHECMD_UNKNOWN_COMMAND = (byte)0xFF;
    public static byte PKHECMD_SYS_GETSYSINFO = (byte)0x00;
    public static byte PKHECMD_SYS_GETTIME = (byte)0x01;
    public static byte PKHECMD_SYS_SETTIME = (byte)0x02;
    public static byte PKHECMD_SYS_USA_LOAD_FACTORY_DEFAULTS = (byte)0x03;
    public static byte PKHECMD_SYS_USA_GET_VARINFO = (byte)0x04;
    public static byte PKHECMD_SYS_USA_GET_VAR = (byte)0x05;
    public static byte PKHECMD_SYS_USA_SET_VAR = (byte)0x06;
    public static byte PKHECMD_SYS_ECHO = (byte)0x1F;
    
    public static byte PKHECMD_RF_SETPOWER = (byte)0x23;
    public static byte PKHECMD_RF_SETFREQUENCY = (byte)0x24;
    
    public static byte PKHECMD_TOT_SETMODE = (byte)0x40;
    public static byte PKHECMD_TOT_SEND_DATA = (byte)0x41;
    public static byte PKHECMD_TOT_SEND_DATA_CONT = (byte)0x42;
    
    public static byte PKHECMD_ASYNC_EVENT = (byte)0xE0;
    public static byte PKHECMD_ASYNC_DEBUG = (byte)0xEF;
    public static byte PKHECMD_ASYNC_REMOTE = (byte)0xE1;
    
    public static byte TOT_MODE_NONE = (byte)0x00;
    public static byte TOT_MODE_PAIRING = (byte)0x01;
    public static byte TOT_MODE_RECEIVER = (byte)0x02;
    public static byte TOT_MODE_SENDER = (byte)0x03;
    
    public static byte FREQBAND_868 = (byte)0x00;
    public static byte FREQBAND_915 = (byte)0x01;

    public static byte USA_RF_CHANNEL_NUMBER = (byte)0x03;
    public static byte USA_RF_REGION = (byte)0x06;
    
    /**
     * Package-private, so code outside the package gets instances only from the static factories;
     * inside it an empty instance can be filled by unpack.
     */
    PKHECommand() {
    }
    
    public static PKHECommand getSysInfo() {
        PKHECommand command = new PKHECommand();
        //initialize this command
        command.command = PKHECMD_SYS_GETSYSINFO;
        command.index = 0;
        command.count = 0;
        command.payload = new byte[0];
        return command;
    }
    
    public static PKHECommand getUSAVar(byte index) {
        PKHECommand command = new PKHECommand();
        //initialize this command
        command.command = PKHECMD_SYS_USA_GET_VAR;
        command.index = index;
        command.count = 0;
        command.payload = new byte[0];
        return command;
    }

    /**
     * Writes the 16-bit value low byte first: 0x1234 becomes payload {0x34, 0x12}.
     */
    public static PKHECommand setUSAVar(byte index, short fixedInt) {
        PKHECommand command = new PKHECommand();
        //initialize this command
        command.command = PKHECMD_SYS_USA_SET_VAR;
        command.index = index;
        command.count = 2;
        
        command.payload = new byte[2];
        command.payload[0] = (byte)(fixedInt & 0xFF);
        command.payload[1] = (byte)((fixedInt >>> 8) & 0xFF);
        return command;
    }
    
    public static PKHECommand setChannelNumber(short channelNr) {
        return setUSAVar(USA_RF_CHANNEL_NUMBER, channelNr);
    }

    /**
     * The four-byte payload comes from intToByteArray: 0x01020304 becomes {0x04, 0x03, 0x02,
     * 0x01}.
     */
    public static PKHECommand setFrequency(int freq) {
        PKHECommand command = new PKHECommand();
        Log.i("COMM:", String.format("Setting frequency: %d", freq));
        //initialize this command
        command.command = PKHECMD_RF_SETFREQUENCY;
        command.index = 0;
        command.count = 4;
        
        command.payload = intToByteArray( freq);
        return command;
    }
    
    
    public static PKHECommand setTOTReceiveMode() {
        PKHECommand command = new PKHECommand();
        //initialize this command
        command.command = PKHECMD_TOT_SETMODE;
        command.index = 0;
        command.count = 1;
        command.payload = new byte[1];
        command.payload[0] = TOT_MODE_RECEIVER;
        return command;
    }
    
    /**
     * Text starts at payload offset 9, so the first nine bytes are skipped. The end is the smaller
     * of count and the payload size, and any end of 9 or less, including a negative count, gives
     * an empty string. Bytes are decoded with the platform default charset.
     */
    public String parseRemoteMessage() {
        String message = "";
        
        //The user text as raw string
        int end = Math.min(count, payload.length);
        if (end > 9) {
            message = new String( Arrays.copyOfRange(payload, 9, end));
        }
        
        return message;
    }
    
    public byte[] pack() {
        int i;
        // A payload shorter than count throws ArrayIndexOutOfBoundsException here.
        byte[] result = new byte[3 + count];
        result[0] = command;
        result[1] = index;
        result[2] = count;
        for (i=0; i<count; i++) {
            result[3+i] = payload[i];
        }
        return result;
    }

    /**
     * Null or fewer than three bytes returns false with the fields untouched. Past that check,
     * command and index are overwritten even if the frame is then rejected. A negative count, or
     * one whose payload would reach past length or the array, leaves count 0 and an empty payload.
     */
    public boolean unpack(byte[] data, byte length) {
        if (data == null || data.length < 3) {
            return false;
        }
        command = data[0];
        index = data[1];
        count = data[2];
        if (count==0) {
            payload = new byte[0];
        }
        else {
            if (count < 0 || 3 + count > length || 3 + count > data.length) {
                //something went wrong
                payload = new byte[0];
                count = 0;
                return false;
            }
            // Only the declared payload bytes are copied, so trailing bytes in data are ignored.
            payload = Arrays.copyOfRange(data, 3, 3 + count);
            if (3 + count > length) {
                //something went wrong
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reads payload[0] as the high byte and payload[1] as the low byte, so {0x01, 0x02} gives 258.
     * payload[0] is not masked, so {0xFF, 0x00} gives -256. The payload needs at least two bytes.
     */
    public int toInt() {
        int result = 0;
        result = payload[1] & 0xFF;
        result += (payload[0] << 8);
        return result;
    }

    /**
     * Needs a non-empty payload; the byte comes back signed.
     */
    public byte toByte() {
        Log.i("toint: ", "" + payload[0]);
        return payload[0];
    }
    
    /**
     * Matches the size pack produces whenever count equals payload.length.
     */
    public int length() {
        return 3 + payload.length;
    }
    
    /**
     * Two uppercase hex digits per packed byte, e.g. getSysInfo() gives "Message: 000000".
     */
    public String toDebugString() {
        byte[] data = pack();
        StringBuilder hexString = new StringBuilder();
        for (byte b : data) {
            hexString.append(String.format("%02X", b));
        }
        return String.format("Message: %s", hexString);
    }

    /**
     * Lowest byte first; the unsigned shifts take each byte from the raw bits regardless of sign.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)value,
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24)};
    }
}
