package com.bravivan.vision;

public class RttDiff {
    public static final String TAG = "RttDiff";
    public boolean m_IsSame = true;                 // (m_IsSame==true) means no change in this message
    public int m_DiffPos = 0;                       // Position where the edit was detected
    public int m_DiffPosFromEnd = 0;                // Position where the edit was detected; measured from end(!) of current local text
    public short m_DiffChksumPosToEnd = 0;          // 16-bit checksum of remaining text from EditPos to end of text
    public int m_DiffRemoveCount = 0;               // number of characters to remove; 0=only append new string
    public String m_DiffInsertText = null;          //the new inserted text

    public RttDiff() {
        clear();
    }

    public void clear() {
        m_IsSame = true;
        m_DiffPos = 0;
        m_DiffPosFromEnd = 0;
        m_DiffChksumPosToEnd = 0;
        m_DiffRemoveCount = 0;
        m_DiffInsertText = null;
    }

    /**
     * Requires m_DiffInsertText to be non-null; clear() sets it to null.
     */
    boolean IsEmpty() {
        return m_DiffRemoveCount==0 && m_DiffInsertText.isEmpty();
    }

    boolean IsSimpleAppendDiff() {
        return m_DiffPosFromEnd==0;
    }

    /**
     * Returns -100 if the local text is incomplete, -3 for a negative position, -1 if the position
     * lies before the text start, and -2 on a checksum mismatch. On success it returns 0 for
     * append, 1 for insert, 2 for replace and 3 for delete.
     */
    public int ApplyDiff(StringBuilder tgtString, boolean localTextisComplete) {
        if (!localTextisComplete) {
            return -100;
        }

        if (m_DiffPosFromEnd < 0) {
            return -3;                      // invalid Diff
        }

        // For example, a text of length 10 with m_DiffPosFromEnd 3 gives an edit position of 7. An
        // append diff (0) edits at the end.
        int editPos = tgtString.length() - m_DiffPosFromEnd;
        if (editPos < 0) {
            return -1;          //RemoteString out of sync
        }

        // Compute checksum; if insert-diff, compare to received checksum
        if (m_DiffPosFromEnd > 0) // insert/replace diff
        {
            // The sum wraps at 16 bits. U+2029 counts as 0x0A and U+2060 as 0xAD. For the tail
            // "ab" the sum is 0x61 + 0x62 = 0xC3.
            short checksum = 0;
            int j;
            for(j=editPos; j<tgtString.length(); j++) {
                int curChar = tgtString.charAt(j);
                if (curChar == 0x2029) {
                    curChar = 0x0a;
                }
                if (curChar == 0x2060) {
                    curChar = 0xAD;
                }
                checksum += curChar;
            }
            if (checksum != m_DiffChksumPosToEnd)
                return -2;                                                // Remote <> Local inconsistency

            // remove the replaced characters, clamped to the end of the text
            int removePos=editPos + m_DiffRemoveCount;
            tgtString.delete(editPos, removePos > tgtString.length() ? tgtString.length() : removePos);
        }

        tgtString.insert(editPos, m_DiffInsertText);

        if (m_DiffPosFromEnd > 0) {
            if (m_DiffRemoveCount == 0) {
                return 1;          //insert-diff
            }
            else {
                if (m_DiffInsertText.isEmpty()) {
                    return 3;       //delete-diff
                }
                return 2;           //delete-insert-diff
            }
        }
        else
            return 0;               //append-diff

    }



}
