/*
 * Parses an xml device filter into vendor and product id pairs, then keeps each attached USB
 * device that equals any pair. The resource is read to the end, and its parser closed, before the
 * USB manager is asked for devices. A parse error therefore throws out before any device is
 * scanned.
 */
package com.bravivan.vision;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Matches the attached USB devices against the usb-device entries of an xml resource.
 */
public class UsbDeviceFilter {

    /**
     * Returns the attached devices whose vendor and product ids match an entry of the filter.
     */
    public static ArrayList<UsbDevice> getMatchingHostDevices(Context context, int resourceId)
            throws XmlPullParserException, IOException {
        ArrayList<int[]> ids = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // An entry without one of the attributes stores -1 for it, and matching below
                    // needs exact equality, so there is no wildcard.
                    ids.add(new int[] {parser.getAttributeIntValue(null, "vendor-id", -1),
                            parser.getAttributeIntValue(null, "product-id", -1)});
                }
            }
        } finally {
            parser.close();
        }

        ArrayList<UsbDevice> matches = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] id : ids) {
                if (device.getVendorId() == id[0] && device.getProductId() == id[1]) {
                    matches.add(device);
                    // Stopping at the first equal pair adds a device only once, even when several
                    // entries name it.
                    break;
                }
            }
        }
        return matches;
    }
}
