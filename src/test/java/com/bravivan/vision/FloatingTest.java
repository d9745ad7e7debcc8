/*
 * Robolectric tests of the floating subtitle service, created once per test, whose window is its
 * text view's root. They check that back binds the activity to the service, and that titles, edits
 * and clears reach both views until resume unbinds it. They also check the overlay permission
 * request, dragging and double tap, the trimmed text buffer and the font size limits.
 */
package com.bravivan.vision;

import static com.bravivan.vision.SubtitlesTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bravivan.vision.host.Host;
import com.bravivan.vision.host.TotStick;
import com.bravivan.vision.host.UsbPermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<SubtitleService> serviceController = Robolectric.buildService(SubtitleService.class).create();
    final SubtitleService service = serviceController.get();
    final View window = service.textView.getRootView();

    /** The host sets the service up, so that the app's bindService reaches it. */
    void hostServesTheSubtitleService() {
        // Without this registration Robolectric has no binder to hand to the activity's
        // bindService, so the activity would not reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SubtitleService.class), service.onBind(new Intent()));
    }

    String floating() {
        return service.textView.getText().toString();
    }

    void touch(int action, float x, float y) {
        window.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void backShowsTheFloatingSubtitlesUntilTheAppResumes() throws Exception {
        TotStick stick = new TotStick();
        // The stick is plugged in before the activity starts and USB permission is granted after;
        // the test then waits for stick.mode to reach 2 before sending any title.
        stick.plugIn(app);
        ActivityController<TextOnTopActivity> controller = Robolectric.buildActivity(TextOnTopActivity.class).setup();
        TextOnTopActivity activity = controller.get();
        UsbPermissionDialog.allow(app);
        assertTrue(Host.waitFor(() -> stick.mode == 2));
        stick.appendTitle(0, "Good evening\nwelcome\n");
        assertTrue(shows(activity, "Good evening\nwelcome\n"));
        // The overlay permission and the binder must both be in place before back is pressed,
        // since back is what binds the service.
        ShadowSettings.setCanDrawOverlays(true);
        hostServesTheSubtitleService();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Good evening\nwelcome\n", floating());
        assertEquals(0xFFFFFFFF, service.textView.getCurrentTextColor());
        assertEquals(0xAF000000, ((ColorDrawable) window.getBackground()).getColor());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertTrue(window.isAttachedToWindow());

        // Position 8 counts back from the end: deleting 7 characters there removes "welcome", and
        // "all" goes in before the last newline.
        stick.editTitle(0, 8, 7, "all");
        assertTrue(shows(activity, "Good evening\nall\n"));
        assertEquals("Good evening\nall\n", floating());
        stick.sendCommand(3, 1);
        assertTrue(shows(activity, ""));
        assertEquals("", floating());

        // Resuming makes the activity unbind its single connection and stop the service; after
        // unbind and destroy, the service has stopped itself and removed its window.
        controller.pause().resume();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(SubtitleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        serviceController.unbind().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(window.isAttachedToWindow());
    }

    @Test
    public void withoutTheOverlayPermissionTheSettingsScreenIsAskedFor() {
        // With overlays refused, back opens the overlay permission screen for this package and
        // binds nothing.
        ShadowSettings.setCanDrawOverlays(false);
        TextOnTopActivity activity = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();

        activity.onBackPressed();

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.bravivan.vision", asked.getData().toString());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theWindowIsDraggedAndADoubleTapOpensTheApp() {
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 130, 460);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Moving 30 right and 40 up shifts the window by x 30 and y 40; y grows upward because the
        // window's gravity puts it at the bottom.
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        touch(MotionEvent.ACTION_UP, 130, 460);
        assertEquals(null, shadowOf(service).getNextStartedActivity());

        // A down and an up at one point right after count as the double tap; the intent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android needs when a service starts an activity.
        touch(MotionEvent.ACTION_DOWN, 130, 460);
        touch(MotionEvent.ACTION_UP, 130, 460);
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(TextOnTopActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theBufferKeepsTheEndOfTheText() {
        // The 852 characters given lose their first 300, leaving the 552 that start at the first
        // newline.
        service.initText("a".repeat(300) + "\n" + "b".repeat(100) + "\n" + "c".repeat(450));
        assertEquals("\n" + "b".repeat(100) + "\n" + "c".repeat(450), floating());
        // 652 characters still fit whole, but one more makes 653, which again drops the oldest 300
        // and leaves 353.
        service.sendText("d".repeat(100));
        assertEquals(652, floating().length());
        service.sendText("e");
        assertEquals("c".repeat(252) + "d".repeat(100) + "e", floating());

        // Positions count back from the end: position 5 with length 3 removes three of the d's
        // before the final e, and position 1 inserts before that e.
        service.deleteText(5, 3);
        assertEquals("c".repeat(252) + "d".repeat(97) + "e", floating());
        service.insertText(1, "X");
        assertTrue(floating().endsWith("dXe"));
        // A position beyond the start is held at index 0, so both edits act on the first
        // characters.
        service.deleteText(1000, 2);
        service.insertText(1000, "Y");
        assertTrue(floating().startsWith("Yccc"));

        // The first clear empties the view, the second puts the default text back, and sent text
        // then replaces that default rather than following it.
        service.clearText();
        assertEquals("", floating());
        service.clearText();
        assertEquals(app.getString(R.string.default_text), floating());
        service.sendText("new");
        assertEquals("new", floating());
    }

    @Test
    public void theFontSizeStaysBetween24And48() {
        float sp = app.getResources().getDisplayMetrics().scaledDensity;
        // Sizes 16 and 72 are clamped to 24 and 48 sp, which the view holds as sp times
        // scaledDensity pixels.
        service.setParams(0xFF000000, 0xFFFFFFFF, null, 16, false);
        assertEquals(24 * sp, service.textView.getTextSize(), 0.01f);
        assertEquals("Waiting for text...", floating());
        service.setParams(0xFF000000, 0xFFFFFFFF, null, 72, true);
        assertEquals(48 * sp, service.textView.getTextSize(), 0.01f);
    }
}
