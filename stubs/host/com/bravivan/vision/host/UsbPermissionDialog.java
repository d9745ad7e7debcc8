/*
 * Host part: the system's USB permission dialog. UsbManager.requestPermission shows nothing under
 * Robolectric; this keeps the app's request, and allow() does what the system does when the user
 * allows it: it sends the request's PendingIntent with the device and the grant.
 */
package com.bravivan.vision.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {

    private static UsbDevice askedDevice;
    private static PendingIntent askedIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // The system answers at once when permission is already held; here every request waits for
        // allow().
        askedDevice = device;
        askedIntent = pi;
    }

    /** True while a request waits for the user's answer. */
    public static boolean asked() {
        return askedIntent != null;
    }

    /** The user allows the request that was made last. */
    public static void allow(Context context) throws PendingIntent.CanceledException {
        Intent grant = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, askedDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        PendingIntent pi = askedIntent;
        askedIntent = null;
        pi.send(context, 0, grant);
    }
}
