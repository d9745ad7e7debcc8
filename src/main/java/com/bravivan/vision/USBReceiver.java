/*
 * Handles USB broadcasts without USBConnection's reader thread. When permission is granted it
 * opens the device, claims interface 0 and only marks readerState as OPENING. Attach and detach
 * intents are just compared against _productId and _vendorId. Each message goes through echo,
 * which logs it and appends it to the "log" entry in the same preferences file USBConnection uses.
 */
package com.bravivan.vision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class USBReceiver extends BroadcastReceiver {

    private static final String ACTION_USB_PERMISSION = "com.bravivan.vision.USB_PERMISSION";
    private static final String TAG = "USBReceiver";

    private UsbDeviceConnection _connection;
    private UsbInterface _intf;
    private UsbManager _usbManager;

    enum ReaderState {
        CLOSED, OPENING, OPENED, CLOSING
    }

    int _vendorId;
    int _productId;
    USBConnection usbConnection;

    private ReaderState readerState = ReaderState.CLOSED;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public USBReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Fetched on each broadcast, before the first echo, because echo needs sharedPreferences.
        sharedPreferences = context.getSharedPreferences(USBConnection.SETTINGS, Context.MODE_PRIVATE);
        _usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        echo(TAG, "mUsbReceiver received intent: " + action);

        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (action.equals(ACTION_USB_PERMISSION)) {
            synchronized(this) {
                boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (hasPermission) {

                    if (d != null) {
                        // Interface 0 is claimed with force=true; on failure the connection is
                        // closed and readerState stays unchanged.
                        _intf = d.getInterface(0);

                        _connection = _usbManager.openDevice(d);

                        if (_connection == null) {
                            echo(TAG, "Could not open connection");
                            return;
                        }

                        if (!_connection.claimInterface(_intf, true)) {
                            echo(TAG, "Couldn't open connection");
                            _connection.close();
                        } else {
                            echo(TAG, "Starting thread");

                            readerState = ReaderState.OPENING;

                        }

                    }
                }
                else {
                    echo(TAG, "permission denied for the device " + d);
                }
            }
        } else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            echo(TAG, "Searching for device" + d);
            if(d.getProductId() == _productId && d.getVendorId() == _vendorId) {
                echo(TAG, "Found device, requesting permission...");
                synchronized(this) {
                }
                Log.w(TAG, "REQUESTING PERMISSION");
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            if(d.getProductId() == _productId && d.getVendorId() == _vendorId) {
                // nothing to do on detach
            }
        }
    }


    /**
     * Appends "from: str" and a newline to the stored log, starting from "Starting new log
     * session." when none exists, and saves it with commit, which blocks until the write is
     * stored.
     */
    private void echo(String from, String str) {
        Log.w(from, str);
        editor = sharedPreferences.edit();
        String log = sharedPreferences.getString("log", "Starting new log session.\n");
        editor.putString("log", log + from + ": " + str + "\n");
        editor.commit();
    }

}
