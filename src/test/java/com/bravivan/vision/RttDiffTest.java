/*
 * Checks RttDiff.ApplyDiff on hand-built diffs: each test edits one StringBuilder in place and
 * asserts both the result code and the text. Positions count back from the end of the text, and
 * the checksum is the sum of the characters from that position to the end. In the first test the
 * codes 0, 1, 2 and 3 go with an append, an insert, a replace and a delete, in that order.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RttDiffTest {

    /**
     * The checksum is cast to short, so a sum above 32767 would wrap; every sum in these tests is
     * small.
     */
    static RttDiff diff(int posFromEnd, int removeCount, int checksum, String text) {
        RttDiff diff = new RttDiff();
        diff.m_DiffPosFromEnd = posFromEnd;
        diff.m_DiffRemoveCount = removeCount;
        diff.m_DiffChksumPosToEnd = (short) checksum;
        diff.m_DiffInsertText = text;
        return diff;
    }

    /**
     * Gives the checksum a matching diff needs, for example "ef" gives 101 + 102 = 203.
     */
    static int sum(String tail) {
        int sum = 0;
        for (char c : tail.toCharArray()) {
            sum += c;
        }
        return sum;
    }

    @Test
    public void appendsInsertsReplacesAndDeletes() {
        StringBuilder text = new StringBuilder("abcd");
        assertEquals(0, diff(0, 0, 0, "ef").ApplyDiff(text, true));
        assertEquals("abcdef", text.toString());
        // Two from the end of "abcdef" is just before "ef", so X lands there and the checksum
        // covers "ef".
        assertEquals(1, diff(2, 0, sum("ef"), "X").ApplyDiff(text, true));
        assertEquals("abcdXef", text.toString());
        // Three from the end of "abcdXef" is just before "Xef"; removing one character drops the X
        // and YZ takes its place.
        assertEquals(2, diff(3, 1, sum("Xef"), "YZ").ApplyDiff(text, true));
        assertEquals("abcdYZef", text.toString());
        // A position equal to the whole length of 8 starts at the front, so removing four
        // characters deletes "abcd".
        assertEquals(3, diff(8, 4, sum("abcdYZef"), "").ApplyDiff(text, true));
        assertEquals("YZef", text.toString());
    }

    @Test
    public void removalStopsAtTheEndAndSeparatorsCountAsLineFeeds() {
        StringBuilder text = new StringBuilder("ab\u2029c");
        assertEquals(2, diff(2, 5, 0x0A + 'c', "!").ApplyDiff(text, true));
        assertEquals("ab!", text.toString());
    }

    @Test
    public void mismatchesAndBadPositionsLeaveTheTextAlone() {
        StringBuilder text = new StringBuilder("abcd");
        // Codes: -2 for a checksum that is off by one, -1 for a position past the length of 4, -3
        // for a negative position, and -100 whenever the second argument is false.
        assertEquals(-2, diff(2, 1, sum("cd") + 1, "X").ApplyDiff(text, true));
        assertEquals(-1, diff(5, 0, 0, "X").ApplyDiff(text, true));
        assertEquals(-3, diff(-1, 0, 0, "X").ApplyDiff(text, true));
        assertEquals(-100, diff(0, 0, 0, "X").ApplyDiff(text, false));
        assertEquals("abcd", text.toString());
    }
}
