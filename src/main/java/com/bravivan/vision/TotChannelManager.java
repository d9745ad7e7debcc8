/*
 * Parses a channel-info packet into a map from channel number to TotChannel, kept in ascending key
 * order, and can copy the active channels into a caller's map. A packet starts with the type byte
 * 0x0C. It is followed by records of one channel-number byte, one length byte and that many UTF-8
 * bytes. A ';' where a record would start ends the list. unpack replaces the stored channels, and
 * updateActiveLangList reads them afterwards.
 */
package com.bravivan.vision;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

public class TotChannelManager {
    public static final String TAG = "TotChannelManager";
    public static final byte TOTPACKET_TYPE_CHANNELINFO = 0x0C;
    public static final byte MAX_TOTCHANNEL_COUNT = 50;

    public static final int SUCCESS = 0;
    public static final int ERROR_PACKAGE_INCOMPLETE = -1;
    public static final int ERROR_WRONG_TOTPACKET_TYPE = -2;

    Map<Integer, TotChannel> channelData = new TreeMap<Integer, TotChannel>();

    public int unpack(byte[] data, int dataLen) {
        int currPos = 0;

        if(dataLen < 1) {
            Log.w(TAG, "Received package is incomplete, aborting unpack!" + dataLen);
            return ERROR_PACKAGE_INCOMPLETE;
        }

        if(data[0] != TOTPACKET_TYPE_CHANNELINFO) {
            Log.w(TAG, "Received package type != TOTPACKET_TYPE_CHANNELINFO, aborting unpack! "
                    + data[0] + "!=" + TOTPACKET_TYPE_CHANNELINFO);
            return ERROR_WRONG_TOTPACKET_TYPE;
        }
              
        // The map is cleared only after the type check passes, so a rejected header keeps the old
        // channels. An abort inside the loop keeps the records read so far.
        channelData.clear();
        currPos++;
        
        // A record is only started while at least four bytes remain. For dataLen 10 the last
        // possible start is position 6.
        while(currPos <= (dataLen - 4)) {
            if(data[currPos] == ';') {
                break;
            }
            
            byte channelNumber = data[currPos++];
            byte channelDataLength = data[currPos++];

            // The length byte is signed, so values above 127 read negative and are rejected. The
            // text must fit within both dataLen and the real array.
            if(channelDataLength < 0 || channelDataLength > dataLen - currPos
                    || channelDataLength > data.length - currPos) {
                Log.w(TAG, "Received channel data exceeds package, aborting unpack! " + channelDataLength);
                return ERROR_PACKAGE_INCOMPLETE;
            }

            String channelString = new String(data, currPos, channelDataLength, Charset.forName("UTF-8"));
            currPos += channelDataLength;

            // Records numbered 50 or above (128 and above read negative) are still consumed but
            // not stored.
            if(channelNumber >= 0 && channelNumber < MAX_TOTCHANNEL_COUNT) {
                setChannelData(channelNumber, channelString);
            }
        }
        
        return SUCCESS;
    }

    /**
     * An existing TotChannel for this number is reused and unpacked again rather than replaced.
     * The byte is widened to an int key.
     */
    public void setChannelData(byte channel, String channelInfo) {
        TotChannel chInfo;
        
        if(this.channelData.containsKey((int)channel)) {
            chInfo = this.channelData.get((int)channel);
        } else {
            chInfo = new TotChannel();
            channelData.put((int)channel, chInfo);
        }
        
        chInfo.unpack(channelInfo);
        chInfo.channelNumber = channel;
    }

    /**
     * Keys are walked in ascending order and active entries get consecutive indices from 0. For
     * example, active channels 3 and 7 become 0 and 1. The entries are the same objects held in
     * channelData.
     */
    public void updateActiveLangList(Map<Integer, TotChannel> activeLangList) {
        int index = 0;
        
        activeLangList.clear();
        for(int key : this.channelData.keySet()) {
            TotChannel chInfo = this.channelData.get(key);
            
            if(chInfo.active) {
                activeLangList.put(index, chInfo);
                index++;
            }
        }
    }
}
