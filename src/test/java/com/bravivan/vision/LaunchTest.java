/*
 * Robolectric test of start-up: the launcher intent opens the splash activity, which starts the
 * main activity only after 600 ms. That activity opens on its text page with the default text and
 * the not-connected status.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherSplashOpensTextOnTopActivityAfter600ms() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bravivan.vision");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Nothing may start before the main looper's clock has moved 600 ms.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TextOnTopActivity.class.getName(), next.getComponent().getClassName());

        // The main activity is built from the intent the splash started, as the system would
        // launch it.
        TextOnTopActivity main = Robolectric.buildActivity(TextOnTopActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.default_text),
                ((TextView) main.findViewById(R.id.mainTextView)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.floatingOptions).getVisibility());
        assertEquals(main.getString(R.string.tot_status_not_connected),
                ((TextView) main.findViewById(R.id.statusText1)).getText().toString());
        // isShown also needs every parent to be visible, so the whole text page must be on screen.
        assertTrue(main.findViewById(R.id.textOnTopView).isShown());
    }
}
