/*
 * Robolectric tests of the main activity's text display. Each test drives the controls of a
 * freshly set up activity and checks the style they give the main text view. It then pauses,
 * resumes or rebuilds the activity to see which settings come back. Colours are set through the
 * picker dialog, and font size is read back in sp units.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest {

    /**
     * JUnit runs field initialisers again for every test method, so each test gets its own
     * activity, already taken through setup().
     */
    final ActivityController<TextOnTopActivity> controller = Robolectric.buildActivity(TextOnTopActivity.class).setup();
    final TextOnTopActivity activity = controller.get();
    final TextView text = activity.findViewById(R.id.mainTextView);
    final SeekBar fontSize = activity.findViewById(R.id.seekBarFontSize);

    /**
     * Collects seek bars depth first in child order; pickColour relies on this giving the picker's
     * red, green and blue bars as indices 0, 1 and 2.
     */
    static void seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Opens a colour picker through its button, sets red, green and blue, and presses OK. */
    AlertDialog pickColour(int button, int red, int green, int blue) {
        activity.findViewById(button).performClick();
        // Runs the main looper's queued work so the dialog opened by the click exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        seekBars(dialog.getWindow().getDecorView(), bars);
        bars.get(0).setProgress(red);
        bars.get(1).setProgress(green);
        bars.get(2).setProgress(blue);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by OK finish before the caller checks colours.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Text size in pixels divided by the pixel size of one sp, so a 56 sp text reads as 56 at any
     * display density.
     */
    float points() {
        return text.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                activity.getResources().getDisplayMetrics());
    }

    @Test
    public void settingsChangeTheTextAndComeBackAfterAPause() {
        // Progress 20 means 16 + 2 × 20 = 56 points, as the label and size below check.
        fontSize.setProgress(20);
        activity.findViewById(R.id.toggleBold).performClick();
        activity.findViewById(R.id.btn_line_spacing_up).performClick();
        activity.findViewById(R.id.scrollLock).performClick();
        AlertDialog dialog = pickColour(R.id.textColorPicker, 0x33, 0x66, 0x99);
        assertEquals("Pick text color", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        pickColour(R.id.backgroundColorPicker, 0x10, 0x20, 0x30);

        assertEquals("56pt", ((TextView) activity.findViewById(R.id.fontSizePt)).getText().toString());
        assertEquals(56f, points(), 0.01f);
        assertTrue(text.getTypeface().isBold());
        assertEquals(1.1f, text.getLineSpacingMultiplier(), 0.001f);
        // The picked channels 0x33, 0x66 and 0x99 come back with a full alpha byte, as 0xFF336699.
        assertEquals(0xFF336699, text.getCurrentTextColor());
        assertEquals(0xFF336699, background(activity.findViewById(R.id.textColorPicker)));
        assertEquals(0xFF102030, background(activity.findViewById(R.id.scrollView)));
        assertEquals(0xFF102030, background(activity.findViewById(R.id.backgroundColorPicker)));

        // Pausing and resuming must keep every style; the scroll lock, checked on a new activity
        // (see the next test), stays unchecked after its one click.
        controller.pause().resume();
        assertEquals(56f, points(), 0.01f);
        assertEquals(20, fontSize.getProgress());
        assertTrue(text.getTypeface().isBold());
        assertEquals(1.1f, text.getLineSpacingMultiplier(), 0.001f);
        assertEquals(false, ((CheckBox) activity.findViewById(R.id.scrollLock)).isChecked());
        assertEquals(0xFF336699, text.getCurrentTextColor());
        assertEquals(0xFF102030, background(activity.findViewById(R.id.scrollView)));

        // The first clear empties the text; clearing an already empty text puts the default text
        // back.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", text.getText().toString());
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(activity.getString(R.string.default_text), text.getText().toString());
    }

    @Test
    public void aNewStartShowsTheDefaultTextInTheSavedStyle() {
        fontSize.setProgress(0);
        pickColour(R.id.textColorPicker, 0xFF, 0, 0);
        // Destroying and building a new activity leaves only what was stored, so the red colour
        // and progress 0 must come from the SETTINGS preferences.
        controller.pause().stop().destroy();

        TextOnTopActivity again = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();
        TextView newText = again.findViewById(R.id.mainTextView);
        assertEquals(again.getString(R.string.default_text), newText.getText().toString());
        assertEquals(0, ((SeekBar) again.findViewById(R.id.seekBarFontSize)).getProgress());
        assertEquals(Color.RED, newText.getCurrentTextColor());
        assertTrue(((CheckBox) again.findViewById(R.id.scrollLock)).isChecked());
        SharedPreferences settings = again.getSharedPreferences(TextOnTopActivity.SETTINGS, 0);
        // The colour is stored as a #AARRGGBB string.
        assertEquals("#FFFF0000", settings.getString(TextOnTopActivity.KEY_COLOR, null));
    }

    @Test
    public void theSeekBarGoesFrom16To72PointsInStepsOfTwo() {
        // Start progress 13 is 16 + 2 × 13 = 42 points, and max 28 is 16 + 2 × 28 = 72 points.
        assertEquals(13, fontSize.getProgress());
        assertEquals(28, fontSize.getMax());
        fontSize.setProgress(fontSize.getMax());
        assertEquals(72f, points(), 0.01f);
        // Progress 1 gives 18pt, which shows the step of two.
        fontSize.setProgress(1);
        assertEquals("18pt", ((TextView) activity.findViewById(R.id.fontSizePt)).getText().toString());
    }

    @Test
    public void lineSpacingStaysBetween09And21() {
        View down = activity.findViewById(R.id.btn_line_spacing_down);
        View up = activity.findViewById(R.id.btn_line_spacing_up);
        // Two presses down are expected to stop at the 0.9 floor.
        down.performClick();
        down.performClick();
        assertEquals(0.9f, text.getLineSpacingMultiplier(), 0.001f);
        // Fifteen presses are more than needed to reach the top, so the result shows that the 2.1
        // ceiling holds.
        for (int i = 0; i < 15; i++) {
            up.performClick();
        }
        assertEquals(2.1f, text.getLineSpacingMultiplier(), 0.001f);
    }

    @Test
    public void boldTogglesBackToNormal() {
        View bold = activity.findViewById(R.id.toggleBold);
        bold.performClick();
        bold.performClick();
        // Masking getStyle with BOLD yields NORMAL (zero) once the second click turns bold off,
        // and pausing and resuming keeps it off.
        assertEquals(Typeface.NORMAL, text.getTypeface().getStyle() & Typeface.BOLD);
        controller.pause().resume();
        assertEquals(Typeface.NORMAL, text.getTypeface().getStyle() & Typeface.BOLD);
    }
}
