/*
 * Robolectric tests of the app's screens. They check that the Info and Settings buttons open the
 * screens they name, that FullscreenActivity shows and then saves the text and style stored in
 * shared preferences, and that FloatTest sizes and dims its window. They also check that
 * TextOnTopActivity sends a close intent to FloatingSubtitlesWindow every time it resumes. Each
 * test builds its component through a Robolectric controller and drives it with clicks or
 * lifecycle calls. It then reads the activities and services that were started back from the
 * shadows.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Assumes the content view's first child is a ViewGroup whose children are the buttons in
     * screen order. Index 0 is the first button, so changing the layout root or the button order
     * breaks these tests.
     */
    static void clickButton(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(index).performClick();
    }

    /**
     * getNextStartedActivity consumes the entry it returns, so consecutive calls see the
     * activities in the order they were started.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void infoAndSettingsButtonsOpenTheScreensTheyName() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        clickButton(info, 0);
        assertEquals(TextOnTopActivity.class.getName(), started(info));
        clickButton(info, 1);
        assertEquals(SettingsActivity.class.getName(), started(info));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickButton(settings, 0);
        assertEquals(TextOnTopActivity.class.getName(), started(settings));
        clickButton(settings, 1);
        assertEquals(InfoActivity.class.getName(), started(settings));
        // The back button must both start TextOnTopActivity and finish the settings screen.
        settings.onBackPressed();
        assertEquals(TextOnTopActivity.class.getName(), started(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void fullscreenShowsTheSavedTextInTheSavedStyleAndSavesIt() {
        // The file name and keys must match the ones FullscreenActivity reads. commit writes
        // synchronously, so the values are there before the activity is built.
        SharedPreferences settings = app.getSharedPreferences("AppData", 0);
        settings.edit().putString("KEY_TOP_TEXT", "saved text").putInt("KEY_FONT_SIZE", 30)
                .putBoolean("KEY_BOLD", true).putString("KEY_COLOR", "#FFFFFF00").commit();
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        TextView text = controller.get().findViewById(R.id.mainTextView);
        assertEquals("saved text", text.getText().toString());
        // "#FFFFFF00" is an ARGB string, so it must come back as the same int, 0xFFFFFF00.
        assertEquals(0xFFFFFF00, text.getCurrentTextColor());
        assertTrue(text.getTypeface().isBold());

        text.setText("edited");
        // Pausing is what stores the edited text under KEY_TOP_TEXT, so the setText before it must
        // be persisted.
        controller.pause();
        assertEquals("edited", settings.getString("KEY_TOP_TEXT", null));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void floatTestDimsBehindAPortraitShareOfTheScreen() {
        FloatTest activity = Robolectric.buildActivity(FloatTest.class).setup().get();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals(0.5f, params.dimAmount, 0.001f);
        assertEquals((int) (size.x * 0.9), params.width);
        assertEquals((int) (size.y * 0.7), params.height);
        assertTrue(activity.findViewById(R.id.subtitleTextView) != null);
    }

    @Test
    public void everyResumeClosesTheFloatingWindows() {
        ActivityController<TextOnTopActivity> controller = Robolectric.buildActivity(TextOnTopActivity.class).setup();
        // Setting up TextOnTopActivity alone must already have started a service intent aimed at
        // FloatingSubtitlesWindow.
        Intent close = shadowOf(app).getNextStartedService();
        assertEquals(FloatingSubtitlesWindow.class.getName(), close.getComponent().getClassName());

        ServiceController<FloatingSubtitlesWindow> window = Robolectric.buildService(FloatingSubtitlesWindow.class, close);
        // Delivering that same intent to the service makes it stop itself, which is what marks the
        // intent as a close request.
        window.create().startCommand(0, 1);
        assertTrue(shadowOf(window.get()).isStoppedBySelf());

        // After a pause and a resume, another intent with the same action must follow.
        controller.pause().resume();
        assertEquals(close.getAction(), shadowOf(app).getNextStartedService().getAction());
    }
}
