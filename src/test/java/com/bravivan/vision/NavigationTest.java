/*
 * Robolectric tests of the main activity's page switching. The side buttons show one page at a
 * time and highlight their own button, and options and fullscreen hide or show panels. Back, or
 * the exit button, leaves fullscreen for the page it was entered from. The about toast is checked
 * with and without a connected stick, along with the scroll-down control.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravivan.vision.host.Host;
import com.bravivan.vision.host.TotStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    final TextOnTopActivity activity = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs work posted by the click before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Only the named view is shown, and only its button is highlighted. */
    void showsOnly(int view, int button) {
        // The info page has no button in the highlight list, so callers pass 0, which matches none
        // and expects every button to be unhighlighted.
        int[] views = {R.id.textOnTopView, R.id.languagesView, R.id.settingsView, R.id.infoView};
        for (int v : views) {
            assertEquals(v == view ? View.VISIBLE : View.GONE, activity.findViewById(v).getVisibility());
        }
        int[] buttons = {R.id.btn_tot, R.id.btn_languages, R.id.btn_settings};
        for (int b : buttons) {
            // A highlighted button has background 0xFF1B8C76, and any other has colour 0.
            assertEquals(b == button ? 0xFF1B8C76 : 0, DisplayTest.background(activity.findViewById(b)));
        }
    }

    boolean fullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void buttonsShowTheirViewsAndFullscreenIsLeftWithBack() {
        click(R.id.btn_languages);
        showsOnly(R.id.languagesView, R.id.btn_languages);
        click(R.id.btn_settings);
        showsOnly(R.id.settingsView, R.id.btn_settings);
        click(R.id.btn_info);
        showsOnly(R.id.infoView, 0);
        WebView web = activity.findViewById(R.id.webView);
        // The page is loaded some time after the click, so the test polls until
        // loadDataWithBaseURL has been called.
        assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<html><head><style type=\"text/css\">"));
        assertTrue(html.contains("<h1>Text on Top Vision</h1>"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        click(R.id.btn_tot);
        showsOnly(R.id.textOnTopView, R.id.btn_tot);

        // The options button toggles the floating panel: off, then on again.
        click(R.id.btn_options);
        assertEquals(View.GONE, activity.findViewById(R.id.floatingOptions).getVisibility());
        click(R.id.btn_options);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingOptions).getVisibility());

        // Fullscreen sets the window flag and hides the left panel, status bar and options; back
        // undoes all of it and returns to the text page.
        click(R.id.btn_fullscreen);
        assertTrue(fullscreen());
        assertEquals(View.GONE, activity.findViewById(R.id.leftPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.statusBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.floatingOptions).getVisibility());
        activity.onBackPressed();
        assertFalse(fullscreen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusBar).getVisibility());
        showsOnly(R.id.textOnTopView, R.id.btn_tot);
    }

    @Test
    public void optionsOverAnotherViewFirstGoBackToTheText() {
        click(R.id.btn_settings);
        // Options pressed over another page first switch back to the text page and its button,
        // then show the panel.
        click(R.id.btn_options);
        showsOnly(R.id.textOnTopView, R.id.btn_tot);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingOptions).getVisibility());
    }

    @Test
    public void leavingFullscreenReturnsToTheViewItWasEnteredFrom() {
        click(R.id.btn_settings);
        // Fullscreen always shows the text page but remembers settings as the page to return to.
        click(R.id.btn_fullscreen);
        showsOnly(R.id.textOnTopView, R.id.btn_tot);
        click(R.id.btn_exit_fullscreen);
        assertFalse(fullscreen());
        showsOnly(R.id.settingsView, R.id.btn_settings);

        // A second exit while not in fullscreen leaves the page as it is.
        click(R.id.btn_exit_fullscreen);
        showsOnly(R.id.settingsView, R.id.btn_settings);
    }

    @Test
    public void aboutTellsTheVersionAndTheStick() throws Exception {
        click(R.id.btn_about);
        assertEquals("Version: 1.0.0, VersionCode: 1\nNot connected to ToT-stick", ShadowToast.getTextOfLatestToast());

        TotStick stick = new TotStick();
        // Hardware version 23 is printed as 2.3 in the toast.
        stick.hardwareVersion = 23;
        TextOnTopActivity connected = StickTest.startConnected(stick);
        connected.findViewById(R.id.btn_about).performClick();
        assertEquals("Version: 1.0.0, VersionCode: 1\nConnected to ToT-stick with hw-version: 2.3",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollDownGoesToTheEndOfTheText() {
        TextView text = activity.findViewById(R.id.mainTextView);
        text.setText("line\n".repeat(200));
        // 100 ms of looper time lets the text lay out before scroll positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScrollView scrollView = activity.findViewById(R.id.scrollView);
        assertEquals(0, scrollView.getScrollY());

        click(R.id.statusText2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tapping the second status text scrolls to the bottom: scrollY equals text height minus
        // viewport height, which must be above 0 for 200 lines.
        assertEquals(text.getHeight() - scrollView.getHeight(), scrollView.getScrollY());
        assertTrue(scrollView.getScrollY() > 0);
    }
}
