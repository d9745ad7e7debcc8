/*
 * Robolectric tests of the USB link between the app and the stick. Each test sets fields on a
 * fresh TotStick (channel, band, region, firmware version), plugs it in and starts
 * TextOnTopActivity. It then allows the USB permission and uses Host.waitFor to poll the status
 * text until the connection shows up. Afterwards the tests check the status texts, the channel
 * toggle buttons, and the frequency, mode and commands read back from the stick. Other tests call
 * USBConnection and USBReceiver directly, exercise the reconnect button and handle an incompatible
 * stick.
 */
package com.bravivan.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravivan.vision.host.Host;
import com.bravivan.vision.host.TotStick;
import com.bravivan.vision.host.UsbPermissionDialog;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per method, so every test starts with its own stick.
     */
    final TotStick stick = new TotStick();

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String text(TextOnTopActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app with the stick plugged in, the user allowing it. */
    static TextOnTopActivity startConnected(TotStick stick) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The order matters: the stick is plugged in before the activity is set up so the activity
        // finds it there, and permission is granted only after the activity has asked for it.
        stick.plugIn(app);
        TextOnTopActivity activity = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();
        UsbPermissionDialog.allow(app);
        // The status changes only once the connection completes, so the test polls for it instead
        // of asserting at once.
        assertTrue(Host.waitFor(() -> text(activity, R.id.statusText1).startsWith("Connected on channel")));
        return activity;
    }

    @Test
    public void connectsAtStartAndShowsTheChannelButtons() throws Exception {
        stick.channel = 4;
        TextOnTopActivity activity = startConnected(stick);

        // The stick's channel counts from 0 and the screen counts from 1, so channel 4 reads
        // "channel 5".
        assertEquals("Connected on channel 5", text(activity, R.id.statusText1));
        assertEquals("Connected to ToT-stick, waiting for RF-data", text(activity, R.id.rfStatusText));
        // In the default band the frequency is 869045 + channel * 99, which is 869441 for channel
        // 4.
        assertEquals(869045 + 4 * 99, stick.frequency);
        assertEquals(2, stick.mode);
        // Four rows of five toggle buttons make 20 channel buttons. Each button's view id is its
        // channel number, as the checks on ids 4 and 3 show.
        int[] rows = {R.id.channelRow1, R.id.channelRow2, R.id.channelRow3, R.id.channelRow4};
        for (int row : rows) {
            assertEquals(5, ((LinearLayout) activity.findViewById(row)).getChildCount());
        }
        assertTrue(((ToggleButton) activity.findViewById(4)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(3)).isChecked());
    }

    @Test
    public void channelButtonSetsFrequencyThenChannel() throws Exception {
        TextOnTopActivity activity = startConnected(stick);
        // Clears the commands so that only those caused by the click are compared.
        stick.commands.clear();

        activity.findViewById(12).performClick();

        assertTrue(Host.waitFor(() -> stick.channel == 12));
        // Exactly two commands, 0x24 and then 0x06, must follow the click, in that order.
        assertEquals(Arrays.asList((byte) 0x24, (byte) 0x06), stick.commands);
        // Channel 12 gets the same frequency as channel 2: 869045 + 2 * 99 = 869243.
        assertEquals(869045 + 2 * 99, stick.frequency);
        assertEquals("Connected on channel 13", text(activity, R.id.statusText1));
        assertTrue(((ToggleButton) activity.findViewById(12)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(0)).isChecked());
    }

    @Test
    public void band915Region1TableWithTheOldFirmwareOffset() throws Exception {
        stick.band = 1;
        stick.region = 1;
        stick.firmwareVersion = 17;
        stick.channel = 15;
        startConnected(stick);
        // With band 1, region 1 and firmware 17, channel 15 must end up at 902045 + 16 * 1085 + 73
        // = 919478.
        assertEquals(902045 + 16 * 1085 + 73, stick.frequency);
    }

    @Test
    public void band915OtherRegionsUseTheWideGridWithoutSubchannels() throws Exception {
        stick.band = 1;
        stick.region = 3;
        stick.channel = 19;
        TextOnTopActivity activity = startConnected(stick);
        // In other regions channel 19 sits at 902045 + 19 * 1085 = 922660. Plain text sent on it
        // is still shown, so it is not handled as a subchannel.
        assertEquals(902045 + 19 * 1085, stick.frequency);
        stick.appendTitle(0, "not a subchannel");
        assertTrue(SubtitlesTest.shows(activity, "not a subchannel"));
    }

    @Test
    public void oldFirmwareOn868GetsItsOffset() throws Exception {
        stick.firmwareVersion = 17;
        stick.channel = 9;
        startConnected(stick);
        // Firmware 17 in the default band adds 100: 869045 + 9 * 99 + 100 = 870036.
        assertEquals(869045 + 9 * 99 + 100, stick.frequency);
    }

    @Test
    public void aReplyIsHandledOnlyForTheCommandThatWaitsForIt() throws Exception {
        // A stray 0x24 reply is queued before any command is sent. The connection must still
        // finish on channel 3 with the right frequency, so that reply is not taken as the answer
        // to a later command.
        stick.reply((byte) 0x24, (byte) 0, new byte[0]);
        stick.channel = 2;
        TextOnTopActivity activity = startConnected(stick);
        assertEquals("Connected on channel 3", text(activity, R.id.statusText1));
        assertEquals(869045 + 2 * 99, stick.frequency);
    }

    @Test
    public void attachIntentConnectsAndDetachDisablesTheButtons() throws Exception {
        ActivityController<TextOnTopActivity> controller = Robolectric.buildActivity(TextOnTopActivity.class).setup();
        TextOnTopActivity activity = controller.get();
        stick.plugIn(app);

        // Here the activity was built before the stick was plugged in, so only the attach intent
        // leads to the connection, which starts on channel 1.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, stick.device()));
        assertTrue(Host.waitFor(() -> "Connected on channel 1".equals(text(activity, R.id.statusText1))));

        stick.unplug(app);
        // The detach broadcast must reset both status texts and disable the channel buttons, here
        // the first (0) and the last (19).
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, stick.device()));
        assertTrue(Host.waitFor(() -> "Not connected".equals(text(activity, R.id.statusText1))));
        assertEquals("Not connected", text(activity, R.id.rfStatusText));
        assertFalse(activity.findViewById(0).isEnabled());
        assertFalse(activity.findViewById(19).isEnabled());
    }

    @Test
    public void aRepeatedPermissionRequestIsReceivedOnce() throws Exception {
        stick.plugIn(app);
        TextOnTopActivity activity = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();
        // Clicking reconnect while a permission request is pending must still leave exactly one
        // receiver for the permission action.
        activity.findViewById(R.id.btn_reconnect).performClick();
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new Intent("com.bravivan.vision.action.USB_PERMISSION")).size());
    }

    @Test
    public void anAttachWithoutPermissionAsksForItAndConnects() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // The same main-looper handler is passed for all three handlers, so all the work the
        // connection posts runs when the test idles the main looper.
        USBConnection connection = new USBConnection(app, handler, handler, handler);
        stick.plugIn(app);

        connection.onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, stick.device()));
        UsbPermissionDialog.allow(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(connection.isConnected());
        connection.disconnect();
    }

    @Test
    public void usbReceiverOpensAPermittedDevice() {
        stick.plugIn(app);
        new USBReceiver().onReceive(app, new Intent("com.bravivan.vision.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, stick.device())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The only outcome checked is the log line that ends the "log" entry in the
        // USBConnection.SETTINGS preferences.
        assertTrue(app.getSharedPreferences(USBConnection.SETTINGS, 0).getString("log", "")
                .endsWith("USBReceiver: Starting thread\n"));
    }

    @Test
    public void reconnectWithoutStickFailsAndShowsTheButtonAgain() {
        TextOnTopActivity activity = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();
        View reconnect = activity.findViewById(R.id.btn_reconnect);

        // With no stick, reconnecting hides the button and reports the failure; after one second
        // of main-looper time the button is visible again.
        reconnect.performClick();

        assertEquals(View.GONE, reconnect.getVisibility());
        assertEquals("Reconnecting failed!", text(activity, R.id.rfStatusText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, reconnect.getVisibility());
    }

    @Test
    public void stickWithoutInterfaceIsNotCompatible() throws Exception {
        stick.hasInterface = false;
        stick.plugIn(app);
        TextOnTopActivity activity = Robolectric.buildActivity(TextOnTopActivity.class).setup().get();
        // A thread-safe list, since the test polls it with waitFor until the report arrives.
        List<CrashReportData> reports = new CopyOnWriteArrayList<>();
        ACRA.getErrorReporter().setReportSender(reports::add);

        UsbPermissionDialog.allow(app);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device not compatible", shadowOf(dialog).getTitle().toString());
        assertEquals("Not connected", text(activity, R.id.statusText1));
        // An incompatible stick must get an error dialog and stay "Not connected". No command may
        // be sent, and exactly one ACRA report must follow.
        assertTrue(stick.commands.isEmpty());
        assertTrue(Host.waitFor(() -> reports.size() == 1));
    }
}
