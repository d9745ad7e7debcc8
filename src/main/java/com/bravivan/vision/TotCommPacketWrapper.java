package com.bravivan.vision;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TotCommPacketWrapper {
    public static final String TAG = "TotCommPacketWrapper";


    /**
     * Results of Unwrap. Negative values mean the packet is unusable. Values 0 to 4 carry a
     * payload. Values 5 and 6 mean the caller should drop the packet.
     */
    public class packetwrapper_unwrap_result_t {
        //a valid inital data packet got received, no additional attention needed
        public static final byte ORIGINAL_PACKET = 0;
        //the first packet from an unknown reporter got received
        public static final byte NEW_RUID_PACKET = 1;
        //a copy got received while its original got lost
        public static final byte COPY_PACKET_ORIGINAL_LOST = 2;
        //an original packet got received, but packets before it got lost
        public static final byte ORIGINAL_PACKET__BUT_GAP_DETECTED = 3;
        //a copy got received while its original got lost, and packets before it got lost too
        public static final byte COPY_PACKET_ORIGINAL_LOST__BUT_GAP_DETECTED = 4;

        //handling of packet not applicable
        public static final byte NOT_APPLICABLE = -2;
        //invalid data packet got received
        public static final byte INVALID_PACKET = -1;
        //a copy of an already received packet got received ==> drop it
        public static final byte DROP_COPY_PACKET = 5;
        //a copy of an already received packet got received BUT has the original flag set
        public static final byte DROP_COPY_PACKET_WITH_ORIGINAL_FLAG = 6;

    };

    /**
     * In/out holder. The caller sets RemoteDataPacket and RemoteDataPacketCount, and Unwrap fills
     * the rest. On success the packet is replaced by its payload.
     */
    public class UnwrapArgs {
        byte[] RemoteDataPacket;
        int RemoteDataPacketCount;
        byte LostPacketCount;
        boolean CopyOfPreviousPacketGotLost;
        byte PacketType;
        String Msg;
    };


    /**
     * Byte 6 of a packet holds bit 7 = original, bit 6 = no copy expected, and bits 0..5 = packet
     * number (0..63).
     */
    public static final byte PACKETNUMBER_MASK = 0x3F;
    public static final byte ISORIGINAL_FLAG = (byte)0x80;
    public static final byte ISNOCOPY_FLAG = (byte)0x40;
    public static final byte MAX_PACKETNUMBER = 63;

    Map<Integer, wrapperdata_t> m_WrapperData = new HashMap<Integer, wrapperdata_t>();



    /**
     * Header layout: byte 1 is the packet type, bytes 2..5 the reporter id (little-endian), byte 6
     * the flags and number. The payload starts at byte 7, so at least 8 bytes are required.
     */
    public byte Unwrap(UnwrapArgs ret)
    {
        // Reset first so an early return never reports stale loss values.
        ret.LostPacketCount = 0;
        ret.CopyOfPreviousPacketGotLost = false;

        if (ret.RemoteDataPacketCount < 8 || ret.RemoteDataPacket == null
                || ret.RemoteDataPacket.length < 8)
        {
            return packetwrapper_unwrap_result_t.INVALID_PACKET;
        }

        int RUID = (ret.RemoteDataPacket[2] & 0xFF) | ((ret.RemoteDataPacket[3] & 0xFF) << 8) | ((ret.RemoteDataPacket[4] & 0xFF) << 16) | ((ret.RemoteDataPacket[5] & 0xFF) << 24);

        byte flagsAndNumber = ret.RemoteDataPacket[6];
        boolean isOriginal = ((flagsAndNumber & ISORIGINAL_FLAG) != 0);
        boolean isNoCopy = ((flagsAndNumber & ISNOCOPY_FLAG) != 0);
        byte packetnumber = (byte)(flagsAndNumber & PACKETNUMBER_MASK);
        wrapperdata_t wrapperData;
        int ret_val;

        if(!m_WrapperData.containsKey(RUID)) {  // not found
            //We know absolutely NOTHING about this RUID ==> add it without any check
            wrapperData = new wrapperdata_t();
            wrapperData.m_CleanupTimeoutTimer = 0;
            wrapperData.m_PacketNumber = packetnumber;
            wrapperData.m_IsOriginal = isOriginal;
            wrapperData.m_IsNoCopy = isNoCopy;
            // Starting above 0 means the next new packet from this reporter does not report a lost
            // copy of this first one.
            wrapperData.m_CopyCounter = 100;    // we ASSUME that we got a copy of the final packet of multi-packet transmissions (so it "implicitly" already made>0)
            m_WrapperData.put(RUID, wrapperData);
            ret.Msg = "We got a NEW packet from an UNKNOWN reporter " + RUID + " (packet number: " + packetnumber + ").";
            ret_val = packetwrapper_unwrap_result_t.NEW_RUID_PACKET;
        }
        else
        {
            byte lostpacketcount;

            // found
            wrapperData = m_WrapperData.get(RUID);

            // Any packet from a known reporter, even a copy, restarts its cleanup timer.
            wrapperData.m_CleanupTimeoutTimer = 0;

            //check PacketNumber
            if (packetnumber != wrapperData.m_PacketNumber)
            {
                //we got a new PAcketNumber from this ReporterID (RUID in this version)
                ret_val = (isOriginal ? packetwrapper_unwrap_result_t.ORIGINAL_PACKET : packetwrapper_unwrap_result_t.COPY_PACKET_ORIGINAL_LOST);
                ret.Msg = "We got a " + (isOriginal ? "NEW ORIGINAL" : "NEW") + " packet from " + RUID + " (old: " + wrapperData.m_PacketNumber + ", new: " + packetnumber + ").";

                //check PacketNumber for lost packet(s)
                lostpacketcount = (byte)(packetnumber - wrapperData.m_PacketNumber);
                if (lostpacketcount < 0)	//the packet number has been overflowed
                {
                    lostpacketcount += MAX_PACKETNUMBER + 1;
                }
                // A delta of 1 means consecutive packets. Otherwise delta - 1 are reported lost,
                // so old 5 and new 9 report 3.
                if (lostpacketcount > 1)
                {
                    //at least 1 packets got lost
                    ret.LostPacketCount = (byte)(lostpacketcount - 1);
                    ret.Msg += " WARNING: packets were lost (delta: " + lostpacketcount + ").";
                    ret_val =  (isOriginal ? packetwrapper_unwrap_result_t.ORIGINAL_PACKET__BUT_GAP_DETECTED : packetwrapper_unwrap_result_t.COPY_PACKET_ORIGINAL_LOST__BUT_GAP_DETECTED);
                }
                else
                {
                    //we missed only one (or 0) packet number, that will be handled by checking if we received the copy or not (as like before)
                    ret.Msg += " No packet got lost (or at least it was recovered).";
                }

                //check if a copy of the previous packet got lost

                //first see if the COPY counter changed anyway
                if (!wrapperData.m_IsNoCopy && (wrapperData.m_CopyCounter < 1))
                {
                    //we've already missed at least 1 copy

                    ret.Msg += " WARNING: a copy got lost of the PREVIOUS packet (old: " + wrapperData.m_PacketNumber + ", copy counter: " + wrapperData.m_CopyCounter + ").";

                    ret.CopyOfPreviousPacketGotLost = true;
                }

                //Since we at least found out we got a NEW PacketNumber, this packet must be processed,
                //BUT we also check if it is a new packet or a copy of it!

                wrapperData.m_PacketNumber = packetnumber;
                wrapperData.m_IsOriginal = isOriginal;
                wrapperData.m_IsNoCopy = isNoCopy;
                // Counts the copies seen for the new number. It is incremented on each repeat of
                // that number.
                wrapperData.m_CopyCounter = 0;
                m_WrapperData.put(RUID, wrapperData);
            }
            else
            {
                // A repeat of the current number is treated as a copy. It returns without
                // stripping the header, so RemoteDataPacket is left unchanged.
                wrapperData.m_CopyCounter++;
                m_WrapperData.put(RUID, wrapperData);
                //we got the same PacketNumber from this ReporterID (RUID in this version ==> this is a copy of the previous packet (which we already handled)
                ret.Msg = "We already got this packet from " + RUID + " (" + packetnumber + "). Drop it.";

                if (isOriginal)
                {
                    //the PacketNumber seems to be the same but we've already set another copy of this packet ==> this should be an error
                    ret.Msg += "The IsOriginal flag is set while we got this packet number earlier.... VERY STRANGE";
                }
                if (isNoCopy)
                {
                    //we've received a copy of a packet what shouldn't have a copy
                    ret.Msg += "The IsNoCopy flag is and still we received a copy.... VERY STRANGE";
                }

                return (isOriginal ? packetwrapper_unwrap_result_t.DROP_COPY_PACKET_WITH_ORIGINAL_FLAG : packetwrapper_unwrap_result_t.DROP_COPY_PACKET);
            }
        }

        // Strips the 7-byte header. Because at least 8 bytes were required, the payload has at
        // least one byte to read as PacketType.
        ret.RemoteDataPacket = Arrays.copyOfRange(ret.RemoteDataPacket, 7, ret.RemoteDataPacketCount);
        ret.RemoteDataPacketCount -= 7;
        ret.PacketType = ret.RemoteDataPacket[0];

        return (byte)ret_val;
    }

}
