/*
 * End-to-end tests of subtitle text on a connected stick. Each test connects through
 * StickTest.startConnected, makes the stick send titles and diffs, and then uses shows to poll
 * mainTextView until it equals the expected string. The tests cover diffs and checksum rejection,
 * filtering by subchannel, wrapped packets and their copies, trimming and scrolling of long text,
 * the status timeout, and dropping broken fragmented messages.
 */
package com.bravivan.vision;

import static com.bravivan.vision.StickTest.startConnected;
import static com.bravivan.vision.StickTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ScrollView;

import com.bravivan.vision.host.Host;
import com.bravivan.vision.host.TotStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    final TotStick stick = new TotStick();

    /**
     * Returns whatever Host.waitFor returns, so a text that never matches fails the calling
     * assertTrue.
     */
    static boolean shows(TextOnTopActivity activity, String text) {
        return Host.waitFor(() -> text.equals(text(activity, R.id.mainTextView)));
    }

    @Test
    public void titlesAndTheirDiffsChangeTheSelectedChannelsText() throws Exception {
        TextOnTopActivity activity = startConnected(stick);

        stick.appendTitle(0, "Hello wrld\n");
        // Four from the end of "Hello wrld\n" is just before "rld\n", so inserting "o" gives
        // "Hello world\n".
        stick.editTitle(0, 4, 0, "o");
        assertTrue(shows(activity, "Hello world\n"));
        // Six from the end, removing five, turns "world" into "there". Channel 1's text is not
        // shown because channel 0 is selected.
        stick.editTitle(0, 6, 5, "there");
        stick.appendTitle(1, "another channel");
        // Seven from the end of "Hello there\n" is just before " there\n", so removing six
        // characters leaves "Hello\n".
        stick.editTitle(0, 7, 6, "");
        assertTrue(shows(activity, "Hello\n"));
        assertEquals("Connected on channel 1", text(activity, R.id.statusText1));
    }

    @Test
    public void aDiffWhoseChecksumDoesNotMatchIsLeftOut() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        stick.appendTitle(0, "abc");
        int checksum = TotStick.checksum("bc");

        // Both diffs target "bc" in "abc". The one whose checksum is off by one must be skipped,
        // so only Y replaces b, giving "aYc".
        stick.sendDiff(0, 2, 1, checksum + 1, "X");
        stick.sendDiff(0, 2, 1, checksum, "Y");
        assertTrue(shows(activity, "aYc"));
    }

    @Test
    public void onlyPacketsOfTheStickSubchannelAreShown() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        // Subchannel text is not shown while channel 0 is selected.
        stick.subchannel = true;
        stick.appendTitle(0, "sub ");
        stick.subchannel = false;
        stick.appendTitle(0, "main ");
        assertTrue(shows(activity, "main "));

        // After switching to channel 10, the main-channel text "again " is ignored and subchannel
        // text is appended to the text already shown, giving "main sub".
        activity.findViewById(10).performClick();
        assertTrue(Host.waitFor(() -> stick.channel == 10));
        stick.appendTitle(0, "again ");
        stick.subchannel = true;
        stick.appendTitle(0, "sub");
        assertTrue(shows(activity, "main sub"));
    }

    @Test
    public void wrappedPacketsAreUnwrappedAndTheirCopiesDropped() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        // Every packet after this is wrapped and repeated, and each word must appear only once.
        stick.wrapAs(7);
        stick.appendTitle(0, "one ");
        stick.repeatLast();
        stick.appendTitle(0, "two ");
        stick.repeatLast();
        stick.appendTitle(0, "three");
        assertTrue(shows(activity, "one two three"));
    }

    @Test
    public void theTextIsTrimmedAtALineBreakAndFollowedToTheEnd() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        // The first title has 51 + 4950 = 5001 characters, and the second adds 5050. The cut drops
        // only the 50 leading a's, at the first line break, and keeps that newline, leaving 10001
        // characters.
        stick.appendTitle(0, "a".repeat(50) + "\n" + "b\n".repeat(2475));
        stick.appendTitle(0, "c\n".repeat(2525));

        String expected = "\n" + "b\n".repeat(2475) + "c\n".repeat(2525);
        assertTrue(shows(activity, expected));
        // Within 100 ms of main-looper time, the scroll view must sit at its lowest position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScrollView scrollView = activity.findViewById(R.id.scrollView);
        int end = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
        assertTrue(end > 0);
        assertEquals(end, scrollView.getScrollY());
    }

    @Test
    public void statusTimesOutNineSecondsAfterTheLastReport() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        stick.appendTitle(0, "x");
        assertTrue(shows(activity, "x"));

        // The status must still read "Connected" at 8.9 seconds and change by 9.0 seconds after
        // the last text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertEquals("Connected on channel 1", text(activity, R.id.statusText1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Connected to ToT-stick, waiting for RF-data", text(activity, R.id.statusText1));
    }

    @Test
    public void aMessageWithAMissingOrOversizedFragmentIsDropped() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        byte e1 = (byte) 0xE1;
        // start of a three-fragment title whose middle fragment is lost
        stick.reply(e1, (byte) 0, new byte[] {0x41, 2, 7, 0, 50, 0, 0, 0, 2, 'X'});
        stick.reply(e1, (byte) 0, new byte[] {0x42, 0, 1, 'L'});
        // a fragment that claims more data than it has
        stick.reply(e1, (byte) 0, new byte[] {0x41, 0, 9, 0, 50, 0, 0, 0, 2, 'O'});
        // A title sent after the broken messages must appear on its own, so none of their
        // fragments reach the screen or join it.
        stick.appendTitle(0, "ok");
        assertTrue(shows(activity, "ok"));
    }
}
