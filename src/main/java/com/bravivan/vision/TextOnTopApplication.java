/*
 * Application subclass whose onCreate hands itself to ACRA right after the base call, before any
 * activity of the process is created.
 */
package com.bravivan.vision;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, through which the app reports what goes wrong. No report server is named, so the
 * reports stay on the device.
 */
@ReportsCrashes(formKey = "")
public class TextOnTopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
