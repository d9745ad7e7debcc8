/*
 * Starts the app as a user does, under Robolectric, its host on these machines. The ToT-Stick
 * stand-in is plugged in; the launcher activity of the manifest starts, and its splash opens the
 * main screen; the user allows the stick; the stick transmits a channel list and, as live
 * subtitles on channel 0, the lines of the text file named first. It prints the main screen's
 * status lines and text and writes a PNG screenshot to the file named second.
 */
package com.bravivan.vision.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravivan.vision.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("startapp.text", args[0]);
        System.setProperty("startapp.screenshot", args.length > 1 ? args[1] : "target/screenshot.png");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static Class<? extends Activity> activityOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TotStick stick = new TotStick();
        stick.addLanguageChannel(0, "nld", "ri");
        stick.addLanguageChannel(1, "eng", "gt");
        stick.addLanguageChannel(2, "deu", "gt");
        stick.plugIn(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityOf(launch), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(activityOf(next), next).setup().get();

        if (UsbPermissionDialog.asked()) {
            UsbPermissionDialog.allow(app);
        }
        Host.waitFor(() -> text(main, R.id.statusText1).startsWith("Connected"));
        stick.sendChannelList();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("startapp.text")))) {
            stick.appendTitle(0, line + "\n");
        }
        Host.waitFor(() -> text(main, R.id.mainTextView).equals(stick.titleText(0)));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(text(main, R.id.statusText1));
        System.out.println(text(main, R.id.rfStatusText));
        System.out.println(text(main, R.id.statusText2));
        System.out.println();
        System.out.println(text(main, R.id.mainTextView));

        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream(System.getProperty("startapp.screenshot"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
