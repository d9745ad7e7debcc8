/*
 * Service stub that accepts no binding, since onBind returns null.
 */
package com.bravivan.vision;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteHandlerService extends Service {
    public RemoteHandlerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
