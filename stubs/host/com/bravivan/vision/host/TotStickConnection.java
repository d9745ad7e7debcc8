/*
 * Host part: the connection to the ToT-Stick stand-in. Robolectric's own UsbDeviceConnection
 * shadow puts every bulk transfer into one pipe; this one hands OUT transfers to the stick that
 * was plugged in and answers IN transfers from what the stick sends.
 */
package com.bravivan.vision.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class TotStickConnection extends ShadowUsbDeviceConnection {

    private TotStick stick;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (stick == null) {
            stick = TotStick.current;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] frame = new byte[length];
            System.arraycopy(buffer, offset, frame, 0, length);
            // An OUT transfer always succeeds with its full length and never waits, whereas on a
            // device it may time out and return a negative value.
            stick.receive(frame, length);
            return length;
        }
        byte[] frame = new byte[length];
        int n = stick.transmit(frame, length, timeout);
        if (n > 0) {
            System.arraycopy(frame, 0, buffer, offset, n);
        }
        return n;
    }
}
