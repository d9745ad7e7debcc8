/*
 * Holds a version decoded from a packet of type 11 and compares it with a given version. The
 * major, minor and revision fields are 16-bit little-endian values, and the build is 32-bit. The
 * compatible revision defaults to the revision unless two more bytes follow.
 */
package com.bravivan.vision;

import android.util.Log;

public class TotInfo {
    public static final String TAG = "TotInfo";

    public int m_TotVersionMajor = 0;
    public int m_TotVersionMinor = 0;
    public int m_TotVersionRevision = 0;
    public long m_TotVersionBuild = 0;
    public int m_TotVersionCompatibleRevision = 0;


    /**
     * Compares field by field and returns -1, 0 or 1 for older, equal or newer. The flag skips
     * only the build comparison.
     */
    public int Compare(int major, int minor, int revision, long build, boolean skiprevision) {
        if (m_TotVersionMajor < major)
            return -1;
        if (m_TotVersionMajor > major)
            return 1;

        if (m_TotVersionMinor < minor)
            return -1;
        if (m_TotVersionMinor > minor)
            return 1;

        if (m_TotVersionRevision < revision)
            return -1;
        if (m_TotVersionRevision > revision)
            return 1;

        if (!skiprevision)	{
            if (m_TotVersionBuild < build)
                return -1;

            if (m_TotVersionBuild > build)
                return 1;
        }

        return 0;
    }

    /**
     * Only a newer own revision reaches the compatible-revision checks below. Take own revision 5
     * with compatible revision 3: a given 3 returns -3, a given 4 returns -2 and a given 2 returns
     * 2. With compatible revision 7, any older given revision returns 0.
     */
    int IsCompatible(int major, int minor, int revision) {
        if (m_TotVersionMajor < major)
            return -1;
        if (m_TotVersionMajor > major)
            return 1;

        if (m_TotVersionMinor < minor)
            return -1;
        if (m_TotVersionMinor > minor)
            return 1;

        if (m_TotVersionRevision < revision)
            return -1;
        if (m_TotVersionRevision == revision)
            return 0;

        //if we are here, then we have the same VersionMajor.VersionMinor but our revision is newer than the given one

        if (m_TotVersionRevision < m_TotVersionCompatibleRevision)
            return 0;

        if (revision == m_TotVersionCompatibleRevision)
            return -3;
        if (revision > m_TotVersionCompatibleRevision)
            return -2;

        return 2;
    }

    public int unpack(byte[] data, int dataLen) {
        if (dataLen >= 11) {
            if (data[0] != 11) {
                return -2;
            }

            m_TotVersionMajor = (data[1] & 0xFF) | ((data[2] & 0xFF)<<8);
            m_TotVersionMinor = (data[3] & 0xFF) | ((data[4] & 0xFF)<<8);
            m_TotVersionRevision = (data[5] & 0xFF) | ((data[6] & 0xFF)<<8);
            // The two 16-bit halves are combined in a long so the value stays non-negative. For
            // example, bytes 01 00 02 00 give 0x00020001, which is 131073.
            m_TotVersionBuild = ((long)(data[7] & 0xFF) | ((long)(data[8] & 0xFF)<<8)) |
                    (((long)(data[9] & 0xFF) | ((long)(data[10] & 0xFF)<<8)) << 16);

            m_TotVersionCompatibleRevision = m_TotVersionRevision;	//set it to revision
            // With only 11 bytes, the revision assigned just above stays as the compatible
            // revision.
            if (dataLen >= 13) {
                m_TotVersionCompatibleRevision = (data[11] & 0xFF) | ((data[12] & 0xFF)<<8);
            }

            Log.d(TAG, String.format("TotInfo: %d.%d.%d.%d (minrev=%d)", m_TotVersionMajor, m_TotVersionMinor,
                    m_TotVersionRevision, m_TotVersionBuild, m_TotVersionCompatibleRevision));
        } else {
            Log.d(TAG, "CTotInfo::UnPack: package is incomplete " + dataLen);
            return -1;
        }
        return 0;
    }
}
