/*
 * Robolectric tests of what a connected simulated stick sends the activity. The channel list fills
 * the languages page, and picking a channel limits the text to that channel. Commands clear the
 * text, change the RF status or show the tablet toast, and a newer stick version raises a limited
 * number of warnings.
 */
package com.bravivan.vision;

import static com.bravivan.vision.StickTest.startConnected;
import static com.bravivan.vision.StickTest.text;
import static com.bravivan.vision.SubtitlesTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravivan.vision.host.Host;
import com.bravivan.vision.host.TotStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteTest {

    /**
     * Pixel (0,0) of the German flag image, as shown in the list and on the languages button.
     */
    static final int GERMAN_FLAG = 0xFFF0C010;

    final TotStick stick = new TotStick();

    static int colour(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void channelListFillsTheLanguagesAndPickingOneShowsItsText() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        stick.addLanguageChannel(1, "eng", "gt");
        stick.addLanguageChannel(3, "deu", "gt");
        stick.sendChannelList();
        ListView list = activity.findViewById(R.id.languageListView);
        // The list fills some time after the stick sends, so the test polls until the adapter
        // holds both channels.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2));

        activity.findViewById(R.id.btn_languages).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Rows show the channel number, then the name LanguageManager gives the code.
        assertEquals("1) English", ((TextView) list.getChildAt(0).findViewById(R.id.firstLine)).getText().toString());
        assertEquals("3) German / Deutsch", ((TextView) list.getChildAt(1).findViewById(R.id.firstLine)).getText().toString());
        assertEquals(GERMAN_FLAG, colour(list.getChildAt(1).findViewById(R.id.flag)));

        // Item 1 is the German row; picking it puts its flag on the languages button and leaves
        // only channel 3's titles on screen.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GERMAN_FLAG, colour((ImageButton) activity.findViewById(R.id.btn_languages)));
        stick.appendTitle(1, "Good evening");
        stick.appendTitle(3, "Guten Abend");
        assertTrue(shows(activity, "Guten Abend"));
    }

    @Test
    public void commandsClearTheTextReportTheChannelAndAskForTheTablet() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        stick.appendTitle(0, "some text");
        assertTrue(shows(activity, "some text"));

        // Command 3 with 0, followed by a status report, empties the RF status line but keeps the
        // text; command 3 with 1 clears the text.
        stick.sendCommand(3, 0);
        stick.sendStatus();
        assertTrue(Host.waitFor(() -> text(activity, R.id.rfStatusText).isEmpty()));
        assertEquals("some text", text(activity, R.id.mainTextView));
        stick.sendCommand(3, 1);
        assertTrue(shows(activity, ""));

        stick.sendCommand(8, 0);
        assertTrue(Host.waitFor(() -> "Connected to ToT-stick, waiting for RF-data".equals(text(activity, R.id.rfStatusText))));

        stick.sendCommand(10, 1);
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please return this tablet"));
    }

    @Test
    public void aNewerStickWarnsThatTheAppIsOldTenTimesAtMost() throws Exception {
        startConnected(stick);
        // Eleven newer-version reports may warn ten times at most. The return-tablet toast is
        // waited for so that all earlier messages have been handled, and with it the count is 11.
        stick.sendVersionInfo(1, 0, 0, 0);
        for (int i = 0; i < 11; i++) {
            stick.sendVersionInfo(2, 0, 0, 0);
        }
        stick.sendCommand(10, 1);
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Please return")));
        assertEquals(11, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("\nWarning:\nThis Text on Top Vision app may be old!\n\nPlease check for updates\n"));
    }
}
