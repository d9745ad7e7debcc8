/*
 * Service that only fetches the window manager when created; onBind returns null, so clients
 * cannot bind to it.
 */
package com.bravivan.vision;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

public class FloatingSubtitles extends Service {

    private WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
