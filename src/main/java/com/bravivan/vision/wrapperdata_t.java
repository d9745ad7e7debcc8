/*
 * Mutable holder with public fields and no methods; its user reads and writes them directly.
 */
package com.bravivan.vision;

/**
 * What TotCommPacketWrapper knows of one reporter: the last packet number seen, its flags, how
 * many copies of it came, and its cleanup timer.
 */
public class wrapperdata_t {
    public int m_CleanupTimeoutTimer;
    public byte m_PacketNumber;
    public boolean m_IsOriginal;
    public boolean m_IsNoCopy;
    public int m_CopyCounter;
}
